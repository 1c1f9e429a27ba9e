/*
 * Checks the Android-facing side of the Unity bridge in Robolectric: how the launcher activity
 * chooses and starts a Unity player by API level, how push registration depends on a stored id and
 * on the push service package, and how sharing reaches the player activity and reports back to
 * Unity. Outcomes are read from the intents Robolectric records as started and from the Unity
 * messages captured in the log. Tests that change static state, the bridge instance or
 * Build.VERSION.SDK_INT, do so inside the test itself.
 */
package com.quanemex.monstertakt;

import static com.quanemex.monstertakt.UnityHost.unityMessages;
import static com.quanemex.monstertakt.UnityHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyPlayerProxyActivityTest {

	@Test
	public void launchStartsTheNativePlayerAndFinishes() {
		ActivityController<MyPlayerProxyActivity> launch = Robolectric.buildActivity(MyPlayerProxyActivity.class).setup();
		MyPlayerProxyActivity proxy = launch.get();

		Intent started = shadowOf(proxy).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivityWrapper.class.getName(), started.getComponent().getClassName());
		// The launcher finishes itself after starting the player, so only the player remains.
		assertTrue(proxy.isFinishing());
		launch.destroy();
		assertTrue(proxy.isDestroyed());
	}

	@Test
	public void launchBelowApi9StartsThePlainPlayer() {
		int sdk = Build.VERSION.SDK_INT;
		// Lowering SDK_INT to 8 makes the launcher choose the plain player; the finally restores
		// the real value because the static field is shared with later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
		try {
			MyPlayerProxyActivity proxy = Robolectric.buildActivity(MyPlayerProxyActivity.class).setup().get();
			Intent started = shadowOf(proxy).getNextStartedActivity();
			assertEquals(UnityPlayerActivityWrapper.class.getName(), started.getComponent().getClassName());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void pushRegistersUnlessAnIdIsStoredAndUnregisters() throws Exception {
		Activity game = UnityHost.launch();
		MyPlayerProxyActivity bridge = MyPlayerProxyActivity.instance();

		bridge.registPushNotification(game);
		Intent register = shadowOf(game).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		// The register intent goes to the push service package with the bridge's sender id, and no
		// OnRegistered arrives until a registration id exists.
		assertEquals(MyPlayerProxyActivity.SENDER_ID, register.getStringExtra("sender"));
		assertTrue(unityMessages("OnRegistered").isEmpty());

		game.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "APA91-device").commit();
		bridge.registPushNotification(game);
		// With a stored id, the bridge reports it to Unity straight away and starts no service.
		assertEquals(Arrays.asList("APA91-device"), unityMessages("OnRegistered"));
		assertNull(shadowOf(game).peekNextStartedService());

		bridge.unregistPushNotification(game);
		waitFor(() -> shadowOf(game).peekNextStartedService() != null);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(game).getNextStartedService().getAction());
		// Unregistering also removes the stored id.
		assertFalse(game.getSharedPreferences("com.google.android.gcm", 0).contains("regId"));
	}

	@Test(expected = UnsupportedOperationException.class)
	public void pushNeedsThePushService() {
		// A bare Activity lacks the push service package that UnityHost.launch installs, so
		// registering throws.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		MyPlayerProxyActivity.instance().registPushNotification(game);
	}

	@Test
	public void sharePostSendsTheTextFromTheGame() {
		Activity game = UnityHost.launch();

		MyPlayerProxyActivity.instance().sharePost("I beat stage 3!");

		Intent send = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("I beat stage 3!", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Arrays.asList("I beat stage 3!"), unityMessages("OnSharePosted"));
	}

	@Test
	public void sharePostWhenAndroidRestoredThePlayerWithoutTheLauncher() {
		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivityWrapper.class).setup().get();
		// Clearing m_instance mimics a launcher that never ran; sharePost must still find the
		// restored player and send without reporting OnNotSharePost.
		ReflectionHelpers.setStaticField(MyPlayerProxyActivity.class, "m_instance", null);

		MyPlayerProxyActivity.instance().sharePost("I beat stage 3!");

		assertEquals(Intent.ACTION_SEND, shadowOf(game).getNextStartedActivity().getAction());
		assertTrue(unityMessages("OnNotSharePost").isEmpty());
	}

	@Test
	public void sharePostWithNoAppToShareReportsNotPosted() {
		UnityHost.launch();
		// With checkActivities on, starting an activity that no installed app handles fails, and
		// the bridge reports that as "Unknown Error." through OnNotSharePost.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		MyPlayerProxyActivity.instance().sharePost("I beat stage 3!");

		assertEquals(Arrays.asList("Unknown Error."), unityMessages("OnNotSharePost"));
		assertTrue(unityMessages("OnSharePosted").isEmpty());
	}
}
