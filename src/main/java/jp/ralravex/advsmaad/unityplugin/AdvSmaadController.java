/*
 * Static entry points that take an Activity and forward to the AdvSmaad library. Each conversion
 * method builds a fresh AdvSmaad for that activity and copies the two boolean options into its
 * checkMobileIdentity and checkNaturalInflow fields. The redirect methods then set a target. The
 * options are therefore in place before doConv or doConvNetwork runs. The report methods hold no
 * state and call AdvSmaad's static methods directly.
 */
package jp.ralravex.advsmaad.unityplugin;

import android.app.Activity;

import jp.ralravex.smaad.AdvSmaad;

public class AdvSmaadController  {
	public static void redirectScheme(
			Activity activity, 
			String app_id,
			String package_name,
			String activity_name,
			String param, 
			boolean isEnableIMEI, 
			boolean isEnablePreLaunch) {
		
		AdvSmaad adSmaad = new AdvSmaad(activity);
		adSmaad.checkMobileIdentity = isEnableIMEI;
		adSmaad.checkNaturalInflow = isEnablePreLaunch;
		adSmaad.setRedirectScheme(app_id, package_name, activity_name, param);
		adSmaad.doConv();
	}
	
	public static void redirectUrl(
			Activity activity, 
			String id,
			String package_name,
			String url, 
			boolean isEnableIMEI, 
			boolean isEnablePreLaunch) {
		
		AdvSmaad adSmaad = new AdvSmaad(activity);
		adSmaad.checkMobileIdentity = isEnableIMEI;
		adSmaad.checkNaturalInflow = isEnablePreLaunch;
		adSmaad.setRedirectUrl(id, package_name, url);
		adSmaad.doConv();
	}
	
	
	public static void convNetwork(
			Activity activity, 
			boolean isEnableIMEI,
			boolean isEnablePreLaunch) {
		
		AdvSmaad adSmaad = new AdvSmaad(activity);
		adSmaad.checkMobileIdentity = isEnableIMEI;
		adSmaad.checkNaturalInflow = isEnablePreLaunch;
		// This path sets no redirect target, unlike the two methods above.
		adSmaad.doConvNetwork();
	}
	
	
	public static void reportLTV1(Activity activity) {
		AdvSmaad.reportLTV1(activity);
	}

	public static void reportLTV2(Activity activity) {
		AdvSmaad.reportLTV2(activity);

	}
	public static void reportWithdrawal(Activity activity) {
		AdvSmaad.reportWithdrawal(activity);
	}
}
