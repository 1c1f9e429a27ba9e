package com.quanemex.gameconnect.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quanemex.gameconnect.api.auth.GCAuth;
import com.quanemex.gameconnect.api.auth.GCAuthRequestHandler;
import com.quanemex.gameconnect.api.core.GCArchive;
import com.quanemex.gameconnect.api.core.GCErrorHandler;
import com.quanemex.gameconnect.api.core.GCLog;

import java.util.TreeMap;

/**
 * Main interface to Quanemex GameConnect SDK
 */
public class GCPlatform extends Activity {

  /**
   * Shared by all instances; each initialize call replaces it, and every later GCAuth is built
   * from the latest value.
   */
  public static Context mContext       = null;
  /**
   * Set only when checkInitialization succeeds; the guard on the API methods reads the archive,
   * not this flag.
   */
  public static Boolean initialized    = false;

  private static String TAG            = "GameConnect";
  private static String GC_VERSION     = "1.0.0";

  /**
   * Initialize the SDK
   *
   * @param applicationId
   * @param consumerKey
   * @param consumerSecret
   * @param context
   * @throws Error missing required data exception
   */
  public void initialize(String applicationId, String consumerKey, String consumerSecret, Context context) {
    // Set before validation so checkInitialization can report a missing context; the static keeps
    // this value even if validation then throws.
    mContext = context;
    // A TreeMap keeps the keys sorted, so the logged settings appear in key order.
    TreeMap<String, Object> params = new TreeMap<String, Object>();
    params.put("consumerKey", consumerKey);
    params.put("consumerSecret", consumerSecret);
    params.put("applicationId", applicationId);
    this.checkInitialization(params);
  }

  /**
   * Initialize the SDK
   *
   * @param consumerKey
   * @param consumerSecret
   * @param context
   * @throws Error missing required data exception
   */
  public void initialize(String consumerKey, String consumerSecret, Context context) {
    mContext = context;
    TreeMap<String, Object> params = new TreeMap<String, Object>();
    params.put("consumerKey", consumerKey);
    params.put("consumerSecret", consumerSecret);
    this.checkInitialization(params);
  }

  /**
   * Initialize the SDK
   *
   * @param consumerKey
   * @param consumerSecret
   * @param options Optional settings, e.g. debuggable
   * @param context
   * @throws Error missing required data exception
   */
  public void initialize(String consumerKey, String consumerSecret, TreeMap<String, Object> options, Context context) {
    mContext = context;
    // A null options map is allowed and treated as no extra settings.
    if (options == null) {
      options = new TreeMap<String, Object>();
    }
    // The caller's map is changed in place, and these two entries replace any keys of the same
    // name it already held.
    options.put("consumerKey", consumerKey);
    options.put("consumerSecret", consumerSecret);
    this.checkInitialization(options);
  }

  /**
   * Authenticate with the GameConnect service
   *
   * @param userId social media user id (email)
   * @param password
   * @param responseHandler response handler (callback)
   */
  public void authenticate(String userId, String password, GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    authRequest.authenticate(userId, password, responseHandler);
  }

  /**
   * Authenticate with the GameConnect service
   *
   * @param responseHandler response handler (callback)
   */
  public void authenticate(GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    authRequest.authenticate(responseHandler);
  }

  /**
   * Check if a local user exists.
   *
   * @return Boolean of user existence
   */
  public Boolean userExists() {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    return authRequest.userExists();
  }

  /**
   * Request to register with GameConnect
   *
   * @param userId  Social Media User Id
   * @param responseHandler response handler (callback)
   */
  public void requestRegister(String userId, GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    authRequest.requestRegister(userId, responseHandler);
  }

  /**
   * Verify registration
   *
   * @param verificationCode code verification code
   * @param responseHandler response handler (callback)
   */
  public void verifyRegister(String verificationCode, GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    authRequest.verifyRegister(verificationCode, responseHandler);
  }

  /**
   * Verify registration
   *
   * @param verificationCode code verification code
   * @param email email
   * @param responseHandler response handler (callback)
   */
  public void verifyRegister(String email, String verificationCode, GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    authRequest.verifyRegister(email, verificationCode, responseHandler);
  }

  /**
   * Request to Restore an account
   *
   * @param email  User email
   * @param password  User password
   * @param responseHandler response handler (callback)
   */
  public void requestRestore(String email, String password, GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    authRequest.requestRestore(email, password, responseHandler);
  }

  /**
   * Request to Restore an account
   *
   * @param email  User email
   * @param responseHandler response handler (callback)
   */
  public void requestRestore(String email, GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    // The target overload runs the same check again and gets a null password.
    this.requestRestore(email, null, responseHandler);
  }

  /**
   * Verify restore request
   *
   * @param verificationCode code verification code
   * @param email email
   * @param responseHandler response handler (callback)
   */
  public void verifyRestore(String email, String verificationCode, GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    authRequest.verifyRestore(email, verificationCode, responseHandler);
  }

  /**
   * Set a new password
   *
   * @param newPassword new password
   * @param currentPassword current password
   * @param responseHandler response handler callback
   */
  public void setNewPassword(String newPassword, String currentPassword, GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    authRequest.setPassword(newPassword, currentPassword, responseHandler);
  }

  /**
   * Reset the password
   *
   * @param email
   * @param responseHandler response handler callback
   */
  public void resetPassword(String email, GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    authRequest.resetPassword(email, responseHandler);
  }

  /**
   * Check if the social media profile set the password
   *
   * @param userId  Social Media User Id
   * @param responseHandler response handler callback
   */
  public void hasPassword(String userId, GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    authRequest.hasPassword(userId, responseHandler);
  }

  /**
   * Find the GameConnect ID
   *
   * @param userId GameConnect Friend Code
   * @param responseHandler response handler callback
   */
  public void getIdByFriendCode(String userId, GCAuthRequestHandler responseHandler) {
    this.isInitialized();
    GCAuth authRequest = new GCAuth(mContext);
    authRequest.getIdByFriendCode(userId, responseHandler);
  }

  /**
   * Get the SDK Version
   *
   * @return string
   */
  public static String getSdkVersion() {
    return GC_VERSION;
  }

  /**
   * Get the local user's friend code
   *
   * @return string
   */
  public static String getFriendCode() {
    GCLog.d(TAG, "Local user has friend code: " + GCArchive.get("localFriendCode"));
    return GCArchive.get("localFriendCode");
  }

  /**
   * Check if Initialized has been called or not
   *
   * @return Boolean
   */
  public static Boolean initialized() {
    // Reports the static flag, which stays false until an initialize call passes validation.
    return initialized;
  }

  /**
   * Check if the required values are defined properly
   * and if not then throws an error
   *
   * @param options merged user defined settings with defaults
   */
  private void checkInitialization(TreeMap<String, Object> options) {
    String errorMessage = null;
    // Checks run in this order and only the first missing item is reported; applicationId is never
    // checked.
    if (mContext == null) {
      errorMessage = "Missing context";
    } else if (options.get("consumerKey") == null) {
      errorMessage = "Missing Consumer Key";
    } else if (options.get("consumerSecret") == null) {
      errorMessage = "Missing Consumer Secret";
    }

    if (errorMessage != null) {
      // An Error, not an Exception, so callers catching Exception will not stop it.
      Log.e(TAG, "[initialize] " + errorMessage);
      throw new Error(errorMessage);
    } else {
        // Order matters: the archive is initialized before anything is stored in it, and logging
        // is set last because it reads "debuggable" back from the archive.
        GCErrorHandler.initialize(mContext);
        // Logged before setLogging runs, so whether this prints depends on the logging state left
        // from earlier.
        GCLog.d(TAG, "User defined settings: " + options.toString());
        initialized = true;
        GCArchive.initialize(mContext, options);
        GCArchive.put("isInitialized", true);
        // Boolean.valueOf(String) is true only for "true" in any case, so a missing or other
        // "debuggable" value turns logging off.
        GCLog.setLogging(Boolean.valueOf(GCArchive.get("debuggable")));
    }
  }

  /**
   * Check if the SDK was initialized
   *
   * @throws Error if SDK was not initialized
   */
  private void isInitialized() {
    // Before the first initialize the archive holds no value, which counts as "false".
    String strIsInitialized = GCArchive.get("isInitialized", "false");
    if ("false".equalsIgnoreCase(strIsInitialized)) {
      Error e = new Error("GameConnect SDK must be initialized before we can call any methods");
      Log.e(TAG, "[authenticate] Initiate not called. Initialize GameConnect first before calling APIs", e);
      throw e;
    }
  }
}
