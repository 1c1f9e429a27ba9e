package com.quanemex.monstertakt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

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
		ShadowLog.stream = System.out;
		StandInServer server = new StandInServer().start();
		String host = "http://127.0.0.1:" + server.port();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));

		// Android launches the plug-in, which starts the Unity player; the device has the push service.
		MyPlayerProxyActivity launcher = Robolectric.buildActivity(MyPlayerProxyActivity.class).setup().get();
		Intent player = shadowOf(launcher).getNextStartedActivity();
		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivityWrapper.class, player).setup().get();
		PackageInfo pushService = new PackageInfo();
		pushService.packageName = "com.google.android.gsf";
		shadowOf(game.getPackageManager()).installPackage(pushService);

		MyPlayerProxyActivity gameConnect = MyPlayerProxyActivity.instance();
		gameConnect.initialize("monstertakt-key", "monstertakt-secret", host + "/api", false, game);
		gameConnect.authenticate();
		waitForUnity("OnSupported", 1);
		System.out.println("friend code: " + GCPlatform.getFriendCode());
		gameConnect.requestRegister(EMAIL);
		waitForUnity("OnRequestRegister", 1);
		gameConnect.verifyRegister(EMAIL, server.mailedCode(EMAIL));
		waitForUnity("OnVerifyRegister", 1);
		gameConnect.requestRestore(EMAIL);
		waitForUnity("OnRequestRestore", 1);
		gameConnect.verifyRestore(EMAIL, server.mailedCode(EMAIL));
		waitForUnity("OnVerifyRestore", 1);
		gameConnect.authenticate();
		waitForUnity("OnSupported", 2);

		gameConnect.registPushNotification(game);
		System.out.println("push service asked: " + shadowOf(game).getNextStartedService());
		game.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "APA91-device").commit();
		gameConnect.registPushNotification(game);
		gameConnect.unregistPushNotification(game);
		waitFor(() -> shadowOf(game).peekNextStartedService() != null);
		System.out.println("push service asked: " + shadowOf(game).getNextStartedService());
		gameConnect.sharePost("I beat stage 3!");

		CobubUnityProxyActivity.getInstance().initialize(game, host + "/cobub");
		CobubUnityProxyActivity.getInstance().onEvent("stage_clear");
		Robolectric.buildActivity(CobubUnityProxyActivity.class).setup().pause();
		waitFor(() -> server.reports().size() >= 6);

		Kujira kujira = new Kujira();
		waitFor(() -> kujira.Conversion("monstertakt", "install"));
		System.out.println("Kujira uid: " + kujira.GetUId());
		waitFor(() -> kujira.AdClick("monstertakt", "othergame", "banner"));

		AdvSmaadController.redirectScheme(game, "app-1", "com.example.other", "MainActivity", "from=monstertakt", false, true);
		AdvSmaadController.redirectUrl(game, "ad-2", "com.example.other", "https://example.com/store", true, false);
		AdvSmaadController.convNetwork(game, false, false);
		AdvSmaadController.reportLTV1(game);
		AdvSmaadController.reportLTV2(game);
		AdvSmaadController.reportWithdrawal(game);
		server.stop();
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	private static void waitForUnity(String method, int count) throws Exception {
		waitFor(() -> ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.contains("." + method)).count() >= count);
	}

	/** Pumps the main looper until the condition holds, as the game's frames would. */
	private static void waitFor(Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer in time");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
