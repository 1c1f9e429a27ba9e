package com.quanemex.gameconnect.api.auth;

import static com.quanemex.monstertakt.UnityHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quanemex.gameconnect.api.GCPlatform;
import com.quanemex.gameconnect.api.core.GCArchive;
import com.quanemex.gameconnect.api.core.GCErrorHandler;
import com.quanemex.gameconnect.api.http.GCHttpRequest;
import com.quanemex.monstertakt.UnityHost.FixedAnswerServer;
import com.quanemex.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The rules that GameConnect's jobs rest on: error maps, callback dispatch, HTTP, settings, auth answers. */
@RunWith(RobolectricTestRunner.class)
public class GameConnectRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void serverErrorCodesMapToSdkErrors() {
		// Each server code maps to a fixed SDK number; mismatching_code is lower case, and an
		// unknown code falls back to 1.
		assertEquals(1, GCErrorHandler.handleServerFailure("EMAIL_SEND_FAIL"));
		assertEquals(10, GCErrorHandler.handleServerFailure("API_INVALID_CONSUMER"));
		assertEquals(13, GCErrorHandler.handleServerFailure("API_INVALID_USER"));
		assertEquals(11, GCErrorHandler.handleServerFailure("MISSING_EMAIL"));
		assertEquals(14, GCErrorHandler.handleServerFailure("EMAIL_ALREADY_REGISTERED"));
		assertEquals(15, GCErrorHandler.handleServerFailure("VERIFICATION_TIME_OVER"));
		assertEquals(16, GCErrorHandler.handleServerFailure("EMAIL_NOT_REGISTERED"));
		assertEquals(17, GCErrorHandler.handleServerFailure("mismatching_code"));
		assertEquals(18, GCErrorHandler.handleServerFailure("INCORRECT_PASSWORD"));
		assertEquals(19, GCErrorHandler.handleServerFailure("EMAIL_ADDRESS_TAKEN"));
		assertEquals(1, GCErrorHandler.handleServerFailure("SOMETHING_NEW"));
	}

	@Test
	public void httpStatusesMapToSdkErrorsAndMessages() {
		// Pairs of HTTP status and SDK error; 418 has no mapping and comes back unchanged.
		int[][] statusToError = { { 400, 3 }, { 404, 2 }, { 409, 14 }, { 500, 1 }, { 501, 3 }, { 502, 4 }, { 503, 2 }, { 418, 418 } };
		for (int[] pair : statusToError) {
			assertEquals(pair[1], GCErrorHandler.handleClientFailure(pair[0]));
		}
		assertEquals("1", GCErrorHandler.handleMessageFailure(1));
		// The number comes back as text for 1 but as "default" for 17.
		assertEquals("default", GCErrorHandler.handleMessageFailure(17));
	}

	@Test
	public void handlerOnALooperThreadDispatchesByShapeOnceTheLooperRuns() {
		Recorder recorder = new Recorder();
		Map<String, String> headers = Collections.singletonMap("x-gameconnect-error-code", "E");

		recorder.sendSuccessMessage();
		recorder.sendSuccessMessage(Boolean.TRUE);
		recorder.sendSuccessMessage("player@example.com");
		recorder.sendSuccessMessage("text/plain", "body".getBytes());
		recorder.sendSuccessMessage(headers, "text/plain", "body".getBytes());
		recorder.sendFailureMessage(3, "reason");
		recorder.sendFailureMessage(headers, 401, "");
		// The Recorder was built on the main looper's thread, so the sends were only queued and
		// the list stays empty until the looper is idled.
		assertTrue(recorder.calls.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();

		// Each send shape reaches its matching overload in the order sent; the header forms pass
		// the header map through, shown here by the error code E.
		assertEquals(Arrays.asList("success", "success true", "success player@example.com", "success text/plain body",
				"success E text/plain", "failure 3 reason", "failure E 401"), recorder.calls);
	}

	@Test
	public void handlerWithoutALooperDeliversAtOnce() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// A plain thread has no Looper, so a Recorder built there has to deliver inside
		// sendFailureMessage itself, before the thread ends.
		Thread noLooper = new Thread(() -> {
			Recorder recorder = new Recorder();
			recorder.sendFailureMessage(5, "down");
			calls.addAll(recorder.calls);
		});
		noLooper.start();
		noLooper.join();

		assertEquals(Arrays.asList("failure 5 down"), calls);
	}

	@Test
	public void requestAnsweredOutside2xxFailsWithTheHeaders() throws Exception {
		StandInServer server = new StandInServer().start();
		initialize("http://127.0.0.1:" + server.port());
		Recorder recorder = new Recorder();

		new GCHttpRequest().request("POST", "{}", null, "/api/auth/login", null, null, recorder);

		waitFor(() -> !recorder.calls.isEmpty());
		assertEquals(Arrays.asList("failure API_INVALID_USER 401"), recorder.calls);
		server.stop();
	}

	@Test
	public void unreachableHostFailsWith404() throws Exception {
		// Binding to port 0 and closing again yields a port with no listener, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		initialize("http://127.0.0.1:" + closed.getLocalPort());
		Recorder recorder = new Recorder();

		new GCHttpRequest().request("POST", "{}", null, "/api/auth/login", null, null, recorder);

		waitFor(() -> !recorder.calls.isEmpty());
		// A refused connection is reported as 404 followed by some text, so only the prefix is
		// checked.
		assertTrue(recorder.calls.toString(), recorder.calls.get(0).startsWith("failure 404 "));
	}

	@Test
	public void unsupportedMethodThrows() {
		initialize("http://127.0.0.1:1");

		// PATCH is not among the accepted methods and throws an Error at once instead of reporting
		// through the handler.
		Error e = assertThrows(Error.class, () -> new GCHttpRequest().request("PATCH", "{}", null, "/api", null, null, new Recorder()));
		assertEquals("Unsupported HTTP METHOD", e.getMessage());
	}

	@Test
	public void userSettingsOverrideTheDefaultsAndAccountDefaultsStay() {
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("GameConnectBaseURL", "http://127.0.0.1:1/api");
		settings.put("GCAccountType", "other.type");

		GCArchive.initialize(context, settings);

		assertEquals("http://127.0.0.1:1/api", GCArchive.get("GameConnectBaseURL"));
		assertEquals("false", GCArchive.get("debuggable"));
		// GCAccountType keeps its default although the settings try to replace it, while the base
		// URL is replaced and debuggable keeps its default of "false".
		assertEquals("com.quanemex.monstertakt", GCArchive.get("GCAccountType"));
	}

	@Test
	public void createAnswerThatIsNotJsonOrLacksACredentialFailsWithCode0() throws Exception {
		// A body that is not JSON and a body without mobileAccessTokenSecret both end in onFailure
		// with code 0 and an empty body.
		assertEquals("failure 0 ", authenticateAgainst("not json"));
		assertEquals("failure 0 ", authenticateAgainst("{\"userId\": \"u1\", \"mobileAccessToken\": \"t\"}"));
	}

	@Test
	public void loginStatusOtherThan200FailsWithCode0() throws Exception {
		// All three credentials are present and HTTP returned 200, yet a status of 403 inside the
		// JSON still fails.
		assertEquals("failure 0 ", authenticateAgainst(
				"{\"userId\": \"u1\", \"mobileAccessToken\": \"t\", \"mobileAccessTokenSecret\": \"s\", \"status\": 403}"));
	}

	private String authenticateAgainst(String answer) throws Exception {
		// Every request gets HTTP 200 with this body, so only the JSON content decides the
		// outcome.
		FixedAnswerServer server = new FixedAnswerServer(200, answer);
		initialize("http://127.0.0.1:" + server.port());
		Recorder recorder = new Recorder();

		new GCPlatform().authenticate(recorder);

		waitFor(() -> !recorder.calls.isEmpty());
		server.stop();
		// Only the first recorded callback is returned.
		return recorder.calls.get(0);
	}

	private void initialize(String baseUrl) {
		GCArchive.getParams().clear();
		// Only the base URL is set, so every other option keeps its default.
		TreeMap<String, Object> options = new TreeMap<String, Object>();
		options.put("GameConnectBaseURL", baseUrl);
		new GCPlatform().initialize("key", "secret", options, context);
	}

	private static class Recorder extends GCAuthRequestHandler {
		/**
		 * Synchronized so that appending and reading stay consistent if callbacks land on a
		 * different thread from the reader.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		public void onSuccess() {
			calls.add("success");
		}

		public void onSuccess(Boolean serverSuccess) {
			calls.add("success " + serverSuccess);
		}

		public void onSuccess(String result) {
			calls.add("success " + result);
		}

		public void onSuccess(String contentType, byte[] data) {
			calls.add("success " + contentType + " " + new String(data));
		}

		public void onSuccess(Map<String, String> headers, String contentType, byte[] data) {
			calls.add("success " + headers.get("x-gameconnect-error-code") + " " + contentType);
		}

		public void onFailure(int code, String body) {
			calls.add("failure " + code + " " + body);
		}

		public void onFailure(Map<String, String> headers, int code, String body) {
			calls.add("failure " + headers.get("x-gameconnect-error-code") + " " + code);
		}
	}
}
