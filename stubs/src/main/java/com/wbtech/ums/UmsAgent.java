// Replacement for the Cobub analytics SDK, which no registry serves: each report is POSTed as a
// small JSON object naming its type to the base URL, off the main thread.
package com.wbtech.ums;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UmsAgent {
	private static final String TAG = "UmsAgent";

	private static String baseURL;
	private static String userIdentifier = "";
	private static long resumedAt;

	public static void setBaseURL(String url) {
		baseURL = url;
	}

	public static void bindUserIdentifier(Context context, String identifier) {
		userIdentifier = identifier;
		post(report(context, "userid"));
	}

	public static void update(Context context) {
		post(report(context, "update").put("version", versionName(context)));
	}

	public static void onError(final Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable error) {
				post(report(context, "error").put("stacktrace", Log.getStackTraceString(error)));
				if (previous != null) {
					previous.uncaughtException(thread, error);
				}
			}
		});
	}

	/** Policy 1, the one the bridge sets, sends each report at once: the only one kept here. */
	public static void setDefaultReportPolicy(Context context, int policy) {
		Log.i(TAG, "report policy " + policy);
	}

	public static void postClientData(Context context) {
		post(report(context, "clientdata").put("model", Build.MODEL).put("os_version", Build.VERSION.RELEASE)
				.put("package", context.getPackageName()).put("version", versionName(context)));
	}

	public static void postTags(Context context, String tags) {
		post(report(context, "tags").put("tags", tags));
	}

	public static void onEvent(Context context, String eventName) {
		post(report(context, "event").put("event_identifier", eventName));
	}

	public static void onResume(Context context) {
		resumedAt = SystemClock.elapsedRealtime();
	}

	public static void onPause(Context context) {
		post(report(context, "activity").put("duration", SystemClock.elapsedRealtime() - resumedAt));
	}

	private static Report report(Context context, String type) {
		return new Report().put("type", type).put("appkey", context.getPackageName()).put("userid", userIdentifier);
	}

	private static String versionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private static void post(final Report report) {
		final String url = baseURL;
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					OutputStream out = connection.getOutputStream();
					out.write(report.json.toString().getBytes(StandardCharsets.UTF_8));
					out.close();
					Log.i(TAG, "sent " + report.json + ": " + connection.getResponseCode());
					connection.disconnect();
				} catch (IOException e) {
					Log.e(TAG, "could not send " + report.json + ": " + e);
				}
			}
		}).start();
	}

	private static class Report {
		final JSONObject json = new JSONObject();

		Report put(String name, Object value) {
			try {
				json.put(name, value);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			return this;
		}
	}
}
