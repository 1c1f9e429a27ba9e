/*
 * Tests Kujira's conversion, ad click and uid calls by pointing the JVM's HTTP proxy at a
 * StandInServer, or at a FixedAnswerServer for a chosen reply. Each test resets the static
 * m_nRequest, and afterwards it stops the server and clears both proxy properties. The checks
 * cover the exact form fields that reach the server, the uid kept after the first answer, and that
 * a 500 reply does not stop later calls from sending.
 */
package jp.co.quarovo.Kujira;

import static com.quanemex.monstertakt.UnityHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanemex.monstertakt.UnityHost.FixedAnswerServer;
import com.quanemex.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Kujira's fixed host is reached through the JVM's proxy setting, pointed at a server here. */
@RunWith(RobolectricTestRunner.class)
public class KujiraTest {
	private final Kujira kujira = new Kujira();
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer().start();
		// Only the http.* properties are set, so only plain-HTTP connections are routed to the
		// local server.
		proxyTo(server.port());
		// This is a static field, so a value left by an earlier test would carry over without this
		// reset.
		ReflectionHelpers.setStaticField(Kujira.class, "m_nRequest", 0);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// Both properties are cleared so later tests in the same JVM connect without the proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void conversionStoresTheUidOnceAndGetUIdReadsIt() throws Exception {
		// The first two calls must return false; the waitFor condition below calls Conversion
		// itself, so each check is another call.
		assertFalse(kujira.Conversion("monstertakt", "install"));
		assertFalse(kujira.Conversion("monstertakt", "install"));
		waitFor(() -> kujira.Conversion("monstertakt", "install"));

		// StandInServer puts "request" first, cut from the path: for ".../register/", the search
		// for '/' starts before the trailing slash and yields "register". The form fields follow
		// in the order sent. Here uid is empty, so the server answers with a new "kujira-" uid.
		assertEquals("{request=register, uid=, eventId=install, appId=monstertakt}", server.adRequests().get(0).toString());
		String uid = kujira.GetUId();
		// StandInServer builds this value as "kujira-" plus eight hex digits whenever the
		// request's uid is empty.
		assertTrue(uid.startsWith("kujira-"));

		// This server is built with status 200 and a body whose uid is "other", to see whether a
		// later answer replaces the stored uid.
		FixedAnswerServer otherUid = new FixedAnswerServer(200, "{\"uid\": \"other\"}");
		proxyTo(otherUid.port());
		waitFor(() -> kujira.Conversion("monstertakt", "install"));
		otherUid.stop();
		// Exactly one request reached the second server, and GetUId still returns the first uid,
		// so the answer "other" was not adopted.
		assertEquals(1, otherUid.requests.get());
		assertEquals(uid, kujira.GetUId());
	}

	@Test
	public void adClickSendsBothAppIds() throws Exception {
		waitFor(() -> kujira.AdClick("monstertakt", "othergame", "banner"));

		assertEquals("{request=adclick, uid=, eventId=banner, fromAppId=monstertakt, toAppId=othergame}",
				server.adRequests().get(0).toString());
	}

	@Test
	public void failedPostLetsTheNextCallSendAgain() throws Exception {
		// This server is built with status 500 and an empty body, so every post to it fails.
		FixedAnswerServer failing = new FixedAnswerServer(500, "");
		proxyTo(failing.port());

		// The condition holds only once a call returns false after at least two requests have
		// reached the failing server. That shows a failed post did not block the next send.
		waitFor(() -> !kujira.Conversion("monstertakt", "install") && failing.requests.get() >= 2);
		waitFor(() -> (Integer) ReflectionHelpers.getStaticField(Kujira.class, "m_nRequest") != 1);
		failing.stop();
	}

	/**
	 * This is called again in the middle of a test to point later connections at a different
	 * server.
	 */
	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}
}
