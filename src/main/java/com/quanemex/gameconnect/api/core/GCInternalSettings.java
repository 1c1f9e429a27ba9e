/*
 * Names the keys under which settings and credentials are stored. Many of them match the literal
 * keys used in GCArchive, in the account user data and in the shared preferences file.
 */
package com.quanemex.gameconnect.api.core;

public class GCInternalSettings {
	
	/**
	 * Name of the private preferences file that backupCredentials writes to.
	 */
	public static final String GCSharedPreferences = "GCSharedPreferences";
	public static final String GCAccountType = "GCAccountType";
	public static final String GCAccountUser = "GCAccountUser";
	public static final String GCAuthTokenType = "GCAuthTokenType";
	
	public static final String MobileAccessToken = "mobileAccessToken";
	public static final String LocalUserId = "localUserId";
	public static final String IsInitialized = "isInitialized";
	public static final String IsRegistered = "isRegistered";
	
	public static final String ConsumerKey = "consumerKey";
	public static final String ConsumerSecret = "consumerSecret";
	public static final String GameConnectBaseURL = "GameConnectBaseURL";
	public static final String ApplicationId = "applicationId";
	public static final String Debuggable = "debuggable";
}
