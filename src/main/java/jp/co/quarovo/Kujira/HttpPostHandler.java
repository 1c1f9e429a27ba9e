package jp.co.quarovo.Kujira;

/**
 * Outcome of an {@link HttpPostTask}, delivered on the main thread.
 */
public interface HttpPostHandler {
	void onPostCompleted(String result);
	void onPostFailed(String result);
}
