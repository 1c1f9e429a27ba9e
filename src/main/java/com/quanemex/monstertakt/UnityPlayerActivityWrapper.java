/*
 * A Unity player activity that the proxy starts below API level 9; it only logs after Unity's own
 * onCreate has run.
 */
package com.quanemex.monstertakt;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerActivityWrapper extends UnityPlayerActivity {
	private static final String TAG = "UnityPlayerActivityWrapper";
    
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Activity init!");
    }
    
}
