/*
 * Bound service that creates one GCAccountAuthenticator in onCreate and returns its binder on each
 * bind.
 */
package com.quanemex.gameconnect.api.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GCAuthenticatorService extends Service {
	
	private GCAccountAuthenticator mAuthenticator;
	
	@Override
	public void onCreate() {
		mAuthenticator = new GCAccountAuthenticator(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}

}
