// Replacement for the Cobub analytics SDK's helper, which no registry serves: the device id.
package com.wbtech.ums.common;

import android.content.Context;
import android.provider.Settings;

public class CommonUtil {
	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
