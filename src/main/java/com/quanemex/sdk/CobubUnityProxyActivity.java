/*
 * Wraps the UmsAgent analytics library for Unity. initialize stores the context in a static field
 * and, once a report URL is known, sets up UmsAgent, binds the device ID and posts client data and
 * a tag. onEvent, onPause and onResume all pass that stored context, so initialize must run first
 * with a non-null context.
 */
package com.quanemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.wbtech.ums.UmsAgent;
import com.wbtech.ums.common.CommonUtil;

public class CobubUnityProxyActivity extends Activity {

	private static final String TAG = "CobubUnityProxyActivity";
	private static CobubUnityProxyActivity cobubInstance = null;
	
	public static Context mContext = null;
	/**
	 * Static and kept between calls, so a later initialize with an empty sendURL reuses the URL
	 * from an earlier call.
	 */
	private static String cobubURL = "";

	public static CobubUnityProxyActivity getInstance() {
		if (cobubInstance == null) {
			cobubInstance = new CobubUnityProxyActivity();
		}
		return cobubInstance;
	}
	
	public void initialize(Context context, String sendURL) {
		if (context == null) {
			Log.e(TAG, "----------------------------------------");
		    Log.e(TAG,"ERROR -- must pass context to initialize before any other Cobub_Razor methods");
		    Log.e(TAG, "----------------------------------------");
		} else {
			mContext = context; 
			
			// A non-empty URL replaces the stored one, and an empty one leaves it unchanged.
			if (sendURL.length() > 0) {
				cobubURL = sendURL;
			}
			
			// Still empty means no call has ever supplied a URL, so UmsAgent is not set up at all.
			if(cobubURL.length() == 0){
				Log.e(TAG, "----------------------------------------");
				Log.e(TAG,"ERROR -- must pass URL to initialize before any other Cobub_Razor methods");
				Log.e(TAG, "----------------------------------------");
			} else {
				
				UmsAgent.setBaseURL(cobubURL);
												
				// The device ID from CommonUtil is used as the user identifier, so reports are
				// grouped by device.
				UmsAgent.bindUserIdentifier(mContext, CommonUtil.getDeviceID(mContext));
				UmsAgent.update(mContext);
				
				// set this application trace your errors
				UmsAgent.onError(mContext);
				
				// set this application use default report policy
				UmsAgent.setDefaultReportPolicy(mContext, 1);
				
				// posting mobile log application,model,channel etc.. information to server
                UmsAgent.postClientData(mContext);
                
                // tag online param
                UmsAgent.postTags(mContext, "cobub.initialize");
                
			}
		}

		
	}
	
	public void onEvent(String eventName){
		// Uses the static context stored by initialize, not this activity.
		UmsAgent.onEvent(mContext, eventName);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Forwards the stored context, not this activity, which also holds for onResume.
	    UmsAgent.onPause(mContext);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    UmsAgent.onResume(mContext);
	}
}
