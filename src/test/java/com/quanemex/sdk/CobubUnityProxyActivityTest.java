/*
 * Runs the Cobub proxy under Robolectric against a StandInServer that each test starts on a free
 * loopback port and stops afterwards. The tests pass the server's URL to initialize and read back
 * the analytics bodies it collected through reports(). They check which report types initialize
 * sends, that a missing context or URL sends nothing and only logs errors, and that an event and
 * an activity pause add two more reports. The static cobubURL is reset before each test because
 * static state outlives a single test.
 */
package com.quanemex.sdk;

import static com.quanemex.monstertakt.UnityHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanemex.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CobubUnityProxyActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer().start();
		// The path "/cobub" neither contains "/auth/" nor ends in "/register/" or "/adclick/", so
		// StandInServer stores every body posted here in reports() and answers 200.
		url = "http://127.0.0.1:" + server.port() + "/cobub";
		ReflectionHelpers.setStaticField(CobubUnityProxyActivity.class, "cobubURL", "");
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void initializeReportsTheClientToTheServer() throws Exception {
		CobubUnityProxyActivity.getInstance().initialize(context, url);

		// Four reports are expected, and nothing here fixes the order in which they arrive. So the
		// test waits on the count, then checks only that each type appears somewhere in the joined
		// list.
		waitFor(() -> server.reports().size() >= 4);
		String reports = server.reports().toString();
		for (String type : new String[] { "userid", "update", "clientdata", "tags" }) {
			assertTrue(reports, reports.contains("\"type\":\"" + type + "\""));
		}
		// The tags report must carry the value "cobub.initialize", and not just have the type
		// "tags".
		assertTrue(reports.contains("\"tags\":\"cobub.initialize\""));
	}

	@Test
	public void withoutContextOrUrlInitializeOnlyLogs() throws Exception {
		CobubUnityProxyActivity.getInstance().initialize(null, url);
		CobubUnityProxyActivity.getInstance().initialize(context, "");
		// A report that should never arrive can only be ruled out by waiting, so a fixed 300 ms
		// window is used instead of a condition.
		Thread.sleep(300);

		assertEquals(0, server.reports().size());
		// Both error messages are read from ShadowLog under the proxy's own tag, so the test
		// proves they were logged and not thrown.
		String errors = ShadowLog.getLogsForTag("CobubUnityProxyActivity").toString();
		assertTrue(errors.contains("must pass context"));
		assertTrue(errors.contains("must pass URL"));
	}

	@Test
	public void eventsAndTheActivitysPauseAreReported() throws Exception {
		CobubUnityProxyActivity.getInstance().initialize(context, url);
		waitFor(() -> server.reports().size() >= 4);

		CobubUnityProxyActivity.getInstance().onEvent("stage_clear");
		// setup() takes the activity through create, start and resume before pause(), and that
		// pause is what must produce the "activity" report.
		Robolectric.buildActivity(CobubUnityProxyActivity.class).setup().pause();

		// The four reports from initialize, plus one for the event and one for the pause, make
		// six.
		waitFor(() -> server.reports().size() >= 6);
		String reports = server.reports().toString();
		assertTrue(reports.contains("\"event_identifier\":\"stage_clear\""));
		assertTrue(reports.contains("\"type\":\"activity\""));
	}
}
