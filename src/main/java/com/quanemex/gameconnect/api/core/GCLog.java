package com.quanemex.gameconnect.api.core;

import android.util.Log;

/**
 * SDK logging: debug and info lines print only while logging is on (the "debuggable" option),
 * errors always.
 */
public class GCLog {
	private static boolean logging = false;

	public static void setLogging(boolean enabled) {
		logging = enabled;
	}

	public static void d(String tag, String msg) {
		if (logging) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (logging) Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
