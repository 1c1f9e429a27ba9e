/*
 * A Unity native player activity that the proxy starts on API level 9 and up; it only logs after
 * Unity's own onCreate has run.
 */
package com.quanemex.monstertakt;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityPlayerNativeActivityWrapper extends UnityPlayerNativeActivity {
	private final static String TAG = "UnityPlayerNativeActivityWrapper";
    
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "NativeActivity init!");
    }

    
}
