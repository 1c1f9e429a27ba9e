/*
 * Callers add fields and then execute the task once. doInBackground builds the body, talks to the
 * server and records whether the status was 2xx in a field that onPostExecute reads afterwards to
 * choose the handler method. The string passed on is the response body, the error body, or the
 * IOException's text.
 */
package jp.co.quarovo.Kujira;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * POSTs the collected fields form-encoded off the main thread. A 2xx answer's body goes to
 * onPostCompleted; any other status, or an IOException, to onPostFailed.
 */
public class HttpPostTask extends AsyncTask<Void, Void, String> {
	private final String url;
	private final HttpPostHandler handler;
	private final List<String[]> postParams = new ArrayList<String[]>();
	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground finishes; it stays false when an IOException is caught, so that text goes to
	 * onPostFailed.
	 */
	private boolean completed = false;

	public HttpPostTask(String url, HttpPostHandler handler) {
		this.url = url;
		this.handler = handler;
	}

	/** Fields go out in the order they were added; a null value goes out empty. */
	public void addPostParam(String name, String value) {
		// Fields have to be added before execute, because the background thread reads this list.
		postParams.add(new String[] { name, value });
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			StringBuilder body = new StringBuilder();
			for (String[] param : postParams) {
				// A separator goes before every field except the first: fields a=1 and b=null give
				// "a=1&b=".
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(param[0], "UTF-8")).append('=');
				if (param[1] != null) body.append(URLEncoder.encode(param[1], "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();

				int status = connection.getResponseCode();
				// Anything outside 200 to 299, for example 302, 404 or 500, leaves completed
				// false.
				completed = status >= 200 && status <= 299;
				// getErrorStream may be null when the server sent no body, and the null check then
				// yields an empty result.
				InputStream in = completed ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				if (in != null) {
					byte[] buffer = new byte[1024];
					for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
						result.write(buffer, 0, n);
					}
					in.close();
				}
				return result.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Returning the exception text instead of throwing lets onPostExecute still run and
			// report it as a failure.
			return e.toString();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (completed) {
			handler.onPostCompleted(result);
		} else {
			handler.onPostFailed(result);
		}
	}
}
