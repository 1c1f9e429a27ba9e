// Stand-in for the ad SDK (an ad service, not rebuilt): each call logs what it would report,
// with its values, under the tag "AdvSmaad".
package jp.ralravex.smaad;

import android.app.Activity;
import android.util.Log;

public class AdvSmaad {
	private static final String TAG = "AdvSmaad";

	public boolean checkMobileIdentity;
	public boolean checkNaturalInflow;

	private final Activity activity;
	private String redirect = "none";

	public AdvSmaad(Activity activity) {
		this.activity = activity;
	}

	public void setRedirectScheme(String appId, String packageName, String activityName, String param) {
		redirect = "scheme app=" + appId + " package=" + packageName + " activity=" + activityName + " param=" + param;
	}

	public void setRedirectUrl(String id, String packageName, String url) {
		redirect = "url id=" + id + " package=" + packageName + " url=" + url;
	}

	public void doConv() {
		Log.i(TAG, "conversion from " + activity.getPackageName() + ", redirect " + redirect + flags());
	}

	public void doConvNetwork() {
		Log.i(TAG, "network conversion from " + activity.getPackageName() + flags());
	}

	public static void reportLTV1(Activity activity) {
		Log.i(TAG, "LTV1 from " + activity.getPackageName());
	}

	public static void reportLTV2(Activity activity) {
		Log.i(TAG, "LTV2 from " + activity.getPackageName());
	}

	public static void reportWithdrawal(Activity activity) {
		Log.i(TAG, "withdrawal from " + activity.getPackageName());
	}

	private String flags() {
		return ", mobileIdentity=" + checkMobileIdentity + ", naturalInflow=" + checkNaturalInflow;
	}
}
