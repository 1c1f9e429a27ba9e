package com.quanemex.monstertakt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPlayerProxyActivityTest {

	@Test
	public void launchStartsTheNativePlayerAndFinishes() {
		MyPlayerProxyActivity proxy = Robolectric.buildActivity(MyPlayerProxyActivity.class).setup().get();

		Intent started = shadowOf(proxy).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivityWrapper.class.getName(), started.getComponent().getClassName());
		assertTrue(proxy.isFinishing());
	}
}
