/*
 * Starts the Unity player activity and then finishes itself, and also acts as the object Unity
 * calls for GameConnect account steps, GCM push registration and text sharing. Each account method
 * passes a GCAuthRequestHandler to GCPlatform. Its callbacks, or an exception thrown while
 * starting the call, become UnitySendMessage calls to the "GCEventListener" object, and the method
 * name sent tells success from failure. The static instance() and onCreate share m_instance. Push
 * unregistration runs on an AsyncTask kept in mUnregisterTask so that onDestroy can cancel it.
 */
package com.quanemex.monstertakt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.quanemex.gameconnect.api.GCPlatform;
import com.quanemex.gameconnect.api.auth.GCAuthRequestHandler;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

public class MyPlayerProxyActivity extends Activity {
	private static final String TAG = "MyPlayerProxyActivity";
	
	/**
	 * Class names loaded by reflection in onCreate: index 0 is the plain Unity activity and index
	 * 1 is the native one.
	 */
	private String ACTIVITY = "com.quanemex.monstertakt.UnityPlayerActivityWrapper"; 
	private	String NATIVE_ACTIVITY = "com.quanemex.monstertakt.UnityPlayerNativeActivityWrapper";
	/**
	 * Passed to GCMRegistrar.register only when the device has no stored registration id.
	 */
	public static String SENDER_ID = "000000000000";
	/**
	 * Name of the Unity game object that gets the account and share callbacks; push registration
	 * reports to "GCMEventListener" instead.
	 */
	public static String EVENT_LISTENER = "GCEventListener";
	
	/**
	 * Each instance makes its own GCPlatform in the constructor, so callers that all go through
	 * instance() share one platform object.
	 */
	private GCPlatform gcp = null;
	/**
	 * Non-null while an unregister task is pending: onPostExecute clears it and onDestroy cancels
	 * it.
	 */
	private AsyncTask<Void, Void, Void> mUnregisterTask;
	private static MyPlayerProxyActivity m_instance;
	
	/**
	 * Returns the launched proxy; before the launch, creates one shared instance on the first call
	 * and returns that same instance afterwards.
	 */
	public static MyPlayerProxyActivity instance()
    {    
        if (m_instance == null)
        {
            m_instance = new MyPlayerProxyActivity();
        }
        return m_instance;
    }
	
	public MyPlayerProxyActivity(){
		gcp = new GCPlatform();
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launched proxy is the one Android attached, so it is the one handed to Unity.
        m_instance = this;
        
        // The order must match the index chosen below: 0 is plain and 1 is native.
        String strList[] =  { ACTIVITY, NATIVE_ACTIVITY };
        
        try {
			// API level 9 (Gingerbread) and up picks the native wrapper; for example SDK_INT 8
			// gives index 0, which is UnityPlayerActivityWrapper.
			boolean nativeMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
			Class<?> actClass = Class.forName(strList[nativeMode ? 1:0]);
			Intent i = new Intent(this, actClass);
			// Without an animation the switch from this proxy to the game activity shows no
			// transition.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	startActivity(i);
        } catch(ClassNotFoundException e) { 
        	Log.i(TAG, "NotFoundClass");
        	Log.e(TAG, e.toString());
    	} finally {
			// In finally, so the proxy closes even when the class is missing, and in that case no
			// game activity is started.
			finish();
		}
    }
	
	@Override
	public void onDestroy() {
		// A pending unregister is cancelled before GCMRegistrar is torn down.
		if (mUnregisterTask != null) {
			mUnregisterTask.cancel(true);
		}
		GCMRegistrar.onDestroy(getApplicationContext());
		super.onDestroy();
	}
	
	public void initialize(String _consumerKey, String _consumerSecret, String _baseUrl, boolean _debuggable, Context _context){
		// The keys are names GCPlatform reads from its options map, so their spelling must stay as
		// it is.
		TreeMap<String, Object> options = new TreeMap<String, Object>();
		options.put("GameConnectBaseURL", _baseUrl);
		options.put("debuggable", _debuggable);
		
		gcp.initialize(_consumerKey, _consumerSecret, options, _context);
		Log.i(TAG, "Launched GameConnect");
	}
	
	public void authenticate(){
		try {
			// Both overloads of each callback are overridden, and the header-carrying ones drop
			// the headers and delegate, so the logging and the Unity message happen in one place.
			gcp.authenticate(new GCAuthRequestHandler() {
				
				@Override
				public void onSuccess(String contentType, byte[] response) {
					String data = "";
					try {
						// If decoding fails, the method returns without a message, so Unity gets
						// neither OnSupported nor OnNotSupported.
						data = new String(response, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "Encoding error while trying to handle the response message from GameConnect", e);
						return;
					}
					
					Log.i(TAG, "Authentication success; contentType: " + contentType + ", response: " + data);
					UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnSupported", data);
					
				}

				@Override
				public void onFailure(int errorCode, String response) {
					Log.e(TAG, "Authentication failed; error code: " + errorCode + ", response " + response);
	        		UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnNotSupported", response);
				}

				@Override
				public void onSuccess(Map<String, String> headers, String contentType,
						byte[] response) {
					Log.i(TAG, "GCauthenticate on Success");
					onSuccess(contentType, response);
				}

				@Override
				public void onFailure(Map<String, String> headers,
						int responseCode, String response) {
					onFailure(responseCode, response);
				}
				
			});
		} catch (Exception e) {
			Log.e(TAG, "ERROR! : " + e);
			// Reached only when authenticate throws before any callback runs; Unity then sees the
			// fixed text "Unknown Error.".
			UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnNotSupported", "Unknown Error.");
		}
	}
	
	public void requestRegister(String _email) {
		try {
			// Success here is the no-argument onSuccess, and failures send the numeric code as
			// text, not the message; for example errCode 404 sends "404".
			gcp.requestRegister(_email, new GCAuthRequestHandler() {
				@Override
				public void onSuccess() {
					UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnRequestRegisterSuccess", "");
				}
	
				@Override
				public void onFailure(int _errCode, String _message) {
					UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnRequestRegisterFailure", String.valueOf(_errCode));
				}
	
				@Override
				public void onFailure(Map<String, String> headers, int responseCode,
						String response) {
					onFailure(responseCode, response);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "ERROR! : " + e);
			// An exception sends an empty string, which lets Unity tell it apart from a server
			// failure that carries a numeric code.
			UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnRequestRegisterFailure", "");
		}
	}
	
	public void verifyRegister(String _email, String _code) {
		try {
			// Unlike the request steps, success here overrides the two-argument onSuccess, and the
			// response body is ignored.
			gcp.verifyRegister(_email, _code, new GCAuthRequestHandler() {
				@Override
				public void onSuccess(String contentType, byte[] response) {
					UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnVerifyRegisterSuccess", "");
				}
	
				@Override
				public void onFailure(int _errCode, String _message) {
					UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnVerifyRegisterFailure", String.valueOf(_errCode));
				}
	
				@Override
				public void onFailure(Map<String, String> headers, int responseCode,
						String response) {
					onFailure(responseCode, response);
				}
	
			});
		} catch (Exception e) {
			Log.e(TAG, "ERROR! : " + e);
			UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnVerifyRegisterFailure", "");
		}
	}
	
	public void requestRestore(String _email) {
		try {
			// Same reporting pattern as requestRegister, with the Restore message names.
			gcp.requestRestore(_email, new GCAuthRequestHandler() {
				@Override
				public void onSuccess() {
					UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnRequestRestoreSuccess", "");
				}
	
				@Override
				public void onFailure(int _errCode, String _message) {
					UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnRequestRestoreFailure", String.valueOf(_errCode));
				}
	
				@Override
				public void onFailure(Map<String, String> headers, int responseCode,
						String response) {
					onFailure(responseCode, response);
				}
	
			});
		} catch (Exception e) {
			Log.e(TAG, "ERROR! : " + e);
			UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnRequestRestoreFailure", "");
		}
	}
	
	public void verifyRestore(String _email, String _code) {
		try {
			// Same reporting pattern as verifyRegister, but success is the no-argument onSuccess.
			gcp.verifyRestore(_email, _code, new GCAuthRequestHandler() {
				@Override
				public void onSuccess() {
					UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnVerifyRestoreSuccess", "");
				}
	
				@Override
				public void onFailure(int _errCode, String _message) {
					UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnVerifyRestoreFailure", String.valueOf(_errCode));
				}
	
				@Override
				public void onFailure(Map<String, String> headers, int responseCode,
						String response) {
					onFailure(responseCode, response);
				}
	
			});
		} catch (Exception e) {
			Log.e(TAG, "ERROR! : " + e);
			UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnVerifyRestoreFailure", "");
		}
	}
	
	public void recodeRemarketingPing(Context _context, String _conversionId, String _conversionLabel, String _screen) {
	}

	public void registPushNotification(Context _context) {
		// Both checks run before the stored id is read.
		GCMRegistrar.checkDevice(_context);
		GCMRegistrar.checkManifest(_context);
		String regId = GCMRegistrar.getRegistrationId(_context);
		// An empty id means the device is not registered yet: registration is started, and the new
		// id is not sent to Unity from this method; an existing id is reported at once.
		if (regId.equals("")) {
			GCMRegistrar.register(_context, SENDER_ID);
		} else {
			UnityPlayer.UnitySendMessage("GCMEventListener", "OnRegistered", regId);
		}
	}

	public void unregistPushNotification(final Context context) {
		// Each call replaces the field, so only the most recent task can be cancelled in
		// onDestroy.
		mUnregisterTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				GCMRegistrar.unregister(context);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mUnregisterTask = null;
			}

		};
		// The three nulls fill the unused Void parameters.
		mUnregisterTask.execute(null, null, null);
	}

	public void sharePost(String _text){
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, _text);
			// Started from the game's activity: this proxy may be one that Android never attached.
			UnityPlayer.currentActivity.startActivity(sendIntent);
	
			// Sent as soon as the share activity is started, not when the user finishes posting,
			// and the text is echoed back.
			UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnSharePosted", _text);
		} catch (Exception e) {
			Log.e(TAG, "ERROR! : " + e);
			UnityPlayer.UnitySendMessage(EVENT_LISTENER, "OnNotSharePost", "Unknown Error.");
		} 
	}

}
