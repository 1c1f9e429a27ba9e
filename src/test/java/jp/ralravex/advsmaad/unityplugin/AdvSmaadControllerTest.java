/*
 * One Robolectric test drives all six static AdvSmaadController calls with distinct values and
 * reads the ad SDK's "AdvSmaad" log lines back in call order. It checks that the ids, package,
 * activity, parameter, URL and both boolean flags arrive unchanged, and that the LTV and
 * withdrawal calls each log once.
 */
package jp.ralravex.advsmaad.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvSmaadControllerTest {

	@Test
	public void eachCallReachesTheAdSdkWithItsValues() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();

		// The last two booleans must show up as mobileIdentity=false, naturalInflow=true, so a
		// swapped pair of flags would fail the first assertion.
		AdvSmaadController.redirectScheme(game, "app-1", "com.example.other", "MainActivity", "p=1", false, true);
		AdvSmaadController.redirectUrl(game, "ad-2", "com.example.other", "https://example.com/store", true, false);
		AdvSmaadController.convNetwork(game, true, true);
		AdvSmaadController.reportLTV1(game);
		AdvSmaadController.reportLTV2(game);
		AdvSmaadController.reportWithdrawal(game);

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdvSmaad");
		// Exactly six entries means one per call; a call that logged twice or not at all would
		// shift every index below.
		assertEquals(6, logs.size());
		assertTrue(logs.get(0).msg.contains("app=app-1 package=com.example.other activity=MainActivity param=p=1, mobileIdentity=false, naturalInflow=true"));
		assertTrue(logs.get(1).msg.contains("id=ad-2 package=com.example.other url=https://example.com/store, mobileIdentity=true, naturalInflow=false"));
		// The package in this line comes from the activity, which under Robolectric belongs to the
		// app under test.
		assertTrue(logs.get(2).msg.contains("network conversion from com.quanemex.monstertakt, mobileIdentity=true, naturalInflow=true"));
		assertTrue(logs.get(3).msg.startsWith("LTV1"));
		assertTrue(logs.get(4).msg.startsWith("LTV2"));
		assertTrue(logs.get(5).msg.startsWith("withdrawal"));
	}
}
