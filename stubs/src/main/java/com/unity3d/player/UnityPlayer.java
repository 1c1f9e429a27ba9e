// Stand-in for Unity's player (the host engine, not rebuilt): a message to the game is logged
// under the tag "Unity" as gameObject.method(message); currentActivity is the player activity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
