/*
 * Holds process-wide settings in one static map that other classes read by key, such as the
 * account type and user that GCAuthAuthenticator uses. initialize layers values in a fixed order:
 * built-in defaults, then the caller's parameters, then account defaults, then optional developer
 * overrides from an asset file. Each later layer overwrites equal keys. Values loaded this way are
 * stored as strings, while put(String, boolean) stores a Boolean that get turns back into text.
 */
package com.quanemex.gameconnect.api.core;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class GCArchive {
	
	private static Map<String, Object> data = new HashMap<String, Object>();

	public static void initialize(Context context, Map<String, Object> userParams) {

		if (context == null) {throw new IllegalArgumentException("Null context when initializing GCArchive");}
		if (userParams == null) {throw new IllegalArgumentException("Null Params when initializing GCArchive");}


		/* ########################## */
		/* SET DEFAULTS AND OVERRIDES */
		/* ########################## */

		// prepare default values in a map
		Map<String, String> defaultSettings = new HashMap<String, String>();

		defaultSettings.put("GameConnectBaseURL", "http://172.20.20.222/api");
		defaultSettings.put("isInitialized", "false");
		defaultSettings.put("debuggable", "false");

		
		// load default settings into data
		loadSettings(defaultSettings);
		// Cleared so these first defaults are not loaded again later, where they would overwrite
		// the caller's values.
		defaultSettings.clear();
		
		// override default settings with given user settings 
		loadSettings(userParams);

		// other default values
		defaultSettings.put("GCAccountType", "com.quanemex.monstertakt");
		defaultSettings.put("GCAccountUser", "com.quanemex.monstertakt");
		defaultSettings.put("GCAuthTokenType", "com.quanemex.monstertakt");
		defaultSettings.put("isRegistered", "false");
		loadSettings(defaultSettings);
		
		// setup developer mode
		Properties props =  new Properties();
		try {
			InputStream is = context.getAssets().open("developer.properties"); 
			props.load(is);
			is.close();

			String developerConsumerKey = props.getProperty("developerConsumerKey");
			String developerConsumerSecret = props.getProperty("developerConsumerSecret");
			String developerBaseURL = props.getProperty("developerBaseURL");

			// All three properties must be present; if any is missing, nothing is overridden. The
			// map still holds the account defaults, which are simply written again with the same
			// values.
			if (developerConsumerKey != null && developerConsumerSecret != null && developerBaseURL != null) {
				Log.i("GameConnect", "******* DEVELOPER MODE *******");
				Log.i("GameConnect", "developerConsumerKey " + developerConsumerKey);
				Log.i("GameConnect", "developerConsumerSecret set");
				Log.i("GameConnect", "developerBaseURL " + developerBaseURL);
	
				// override again with developer value(s)
				defaultSettings.put("consumerKey", developerConsumerKey);
				defaultSettings.put("consumerSecret", developerConsumerSecret);
				defaultSettings.put("GameConnectBaseURL", developerBaseURL);
				
				loadSettings(defaultSettings);
			}

		} catch (Exception e) {
			// Any exception, including a missing asset or an unreadable file, is logged and leaves
			// the earlier layers in place.
			Log.i("GameConnect", "No developer properties found.");
		}

		
	}

	public static boolean containsKey(String key){
		return data.containsKey(key);
	}
	
	/**
	 * Returns the live map, so changes made through it affect every later get.
	 */
	public static Map<String, Object> getParams() {
		return data;
	}

	/**
	 * Returns null for absent keys. Present values come back through toString, so a Boolean stored
	 * by put becomes "true" or "false".
	 */
	public static String get(String key) {
		String ret = null;
		if (data.containsKey(key))
		ret = data.get(key).toString();
		return ret;
	}
	public static String get(String key, String alternative) {
		if (data.containsKey(key)){
			return data.get(key).toString();
		}
		return alternative;
	}

	public static Map<String, Object> put(String key, String value) {

		data.put(key, value);

		return data;
	}
	public static void put(String key, boolean value) {
		data.put(key, value);
	}
	/**
	 * Entries with null values are skipped, so they never erase an existing setting; other values
	 * are stored as their toString.
	 */
	private static void loadSettings(Map<String, ?> settings) {
		String key = null;
		String value = null;
		
		if (settings == null) {
			return;
		}
		Set<String> keySet = settings.keySet();
		if (keySet == null) {
			return;
		}
		Iterator<String> keyIter = keySet.iterator();
		while (keyIter.hasNext()) {
			key = keyIter.next();
			value = settings.get(key) != null ? settings.get(key).toString() : null;
			if (value != null) {
				data.put(key, value);
			}
		}

	}
}
