package com.quanemex.monstertakt;

import static com.quanemex.monstertakt.UnityHost.waitFor;
import static com.quanemex.monstertakt.UnityHost.waitForUnity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.quanemex.gameconnect.api.GCPlatform;
import com.quanemex.sdk.CobubUnityProxyActivity;
import com.quanemex.stubs.StandInServer;

import jp.co.quarovo.Kujira.Kujira;
import jp.ralravex.advsmaad.unityplugin.AdvSmaadController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part against the stand-in server: Android launches the plug-in, then the
 * game calls the bridges as its C# scripts do. Everything that comes back is printed.
 * Run: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	private static final String EMAIL = "player@example.com";

	@Test
	public void playTheGame() throws Exception {
		// Sending Robolectric's log to stdout makes the Unity messages and SDK log lines part of
		// the printed run.
		ShadowLog.stream = System.out;
		StandInServer server = new StandInServer().start();
		String host = "http://127.0.0.1:" + server.port();
		// The JVM-wide HTTP proxy sends plain-HTTP traffic from code whose host is not configured
		// here, such as the Kujira and ad calls, to the same local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));

		// Android launches the plug-in, which starts the Unity player; the device has the push service.
		Activity game = UnityHost.launch();

		MyPlayerProxyActivity gameConnect = MyPlayerProxyActivity.instance();
		gameConnect.initialize("monstertakt-key", "monstertakt-secret", host + "/api", false, game);
		gameConnect.authenticate();
		// The count is cumulative for that callback name, so the second authenticate below waits
		// for the second OnSupported, not the first again.
		waitForUnity("OnSupported", 1);
		System.out.println("friend code: " + GCPlatform.getFriendCode());
		gameConnect.requestRegister(EMAIL);
		waitForUnity("OnRequestRegisterSuccess", 1);
		// The verification code is read back from what the server recorded as mailed to that
		// address.
		gameConnect.verifyRegister(EMAIL, server.mailedCode(EMAIL));
		waitForUnity("OnVerifyRegisterSuccess", 1);
		gameConnect.requestRestore(EMAIL);
		waitForUnity("OnRequestRestoreSuccess", 1);
		gameConnect.verifyRestore(EMAIL, server.mailedCode(EMAIL));
		waitForUnity("OnVerifyRestoreSuccess", 1);
		// Authenticating again after the restore logs in with the restored credentials and
		// produces the second OnSupported.
		gameConnect.authenticate();
		waitForUnity("OnSupported", 2);

		// No registration id is stored yet, so this call only asks the push service to register,
		// which appears as a started service.
		gameConnect.registPushNotification(game);
		System.out.println("push service asked: " + shadowOf(game).getNextStartedService());
		// Storing an id under regId makes the next register call report that id to Unity instead
		// of starting the service again.
		game.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "APA91-device").commit();
		gameConnect.registPushNotification(game);
		gameConnect.unregistPushNotification(game);
		// The unregister request is started asynchronously, so the loop pumps until the service
		// intent shows up.
		waitFor(() -> shadowOf(game).peekNextStartedService() != null);
		System.out.println("push service asked: " + shadowOf(game).getNextStartedService());
		gameConnect.sharePost("I beat stage 3!");

		CobubUnityProxyActivity.getInstance().initialize(game, host + "/cobub");
		CobubUnityProxyActivity.getInstance().onEvent("stage_clear");
		// Building and pausing the activity drives its lifecycle callbacks; the wait below needs
		// at least six reports to have reached the server.
		Robolectric.buildActivity(CobubUnityProxyActivity.class).setup().pause();
		waitFor(() -> server.reports().size() >= 6);

		Kujira kujira = new Kujira();
		// Conversion serves as the wait condition, so it is called repeatedly until it returns
		// true.
		waitFor(() -> kujira.Conversion("monstertakt", "install"));
		System.out.println("Kujira uid: " + kujira.GetUId());
		waitFor(() -> kujira.AdClick("monstertakt", "othergame", "banner"));

		AdvSmaadController.redirectScheme(game, "app-1", "com.example.other", "MainActivity", "from=monstertakt", false, true);
		AdvSmaadController.redirectUrl(game, "ad-2", "com.example.other", "https://example.com/store", true, false);
		AdvSmaadController.convNetwork(game, false, false);
		AdvSmaadController.reportLTV1(game);
		AdvSmaadController.reportLTV2(game);
		AdvSmaadController.reportWithdrawal(game);
		// The ad calls are not awaited; the server is stopped only after all of them have been
		// issued.
		server.stop();
	}
}
