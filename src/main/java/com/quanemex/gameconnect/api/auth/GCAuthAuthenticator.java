/*
 * Keeps one account of the type configured in GCArchive in the Android AccountManager and stores
 * credentials on it. setup records the context, then either reports success for an existing
 * account or adds a new one and finishes this activity with that account as its result. The
 * private existence check caches the first account found, which setKeyValue, getValue and
 * backupCredentials need. backupCredentials also writes encrypted copies of the credentials to
 * private shared preferences on a background thread.
 */
package com.quanemex.gameconnect.api.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quanemex.gameconnect.api.core.GCArchive;
import com.quanemex.gameconnect.api.core.GCLog;
import com.quanemex.gameconnect.api.util.GCUtil;

public class GCAuthAuthenticator extends AccountAuthenticatorActivity {

	private static String TAG = "GameConnect";

	private AccountManager GCAccountManager = null;
	private Account GCAccount = null;

	/**
	 * Static, so the context from the most recent setup call is the one backupCredentials later
	 * uses for shared preferences.
	 */
	private static Context mContext =null;

	public GCAuthAuthenticator() {
	}


	public void setup(Context context, GCAuthAuthenticatorHandler handler) {
		GCLog.i(TAG, "Setup GCAuthAuthenticator");

		mContext = context;
		if(mContext==null){
			handler.onFailure();
			return;
		}

		if(isAccountExisting()){
			GCLog.i(TAG, "Account existing");

			handler.onSuccess();
		}else{
			GCLog.i(TAG, "Creating account");

			createAccount(handler);
		}

	}
	
	/**
	 * Unlike the private overload, this one does not keep the account it finds, so calling it
	 * alone does not make setKeyValue or getValue usable.
	 */
	public Boolean isAccountExisting(Context context){
		Boolean found = false;
		GCAccountManager = AccountManager.get(context);
		Account[] accounts = GCAccountManager.getAccountsByType(GCArchive.get("GCAccountType"));
		if(accounts.length>0){
			GCLog.i(TAG, "Found account: "+accounts[0]);
			found = true;
		}
		return found;
	}

	private Boolean isAccountExisting(){
		Boolean found = false;
		GCAccountManager = AccountManager.get(mContext);
		Account[] accounts = GCAccountManager.getAccountsByType(GCArchive.get("GCAccountType"));
		if(accounts.length>0){
			GCLog.i(TAG, "Found account: "+accounts[0]);
			GCAccount = accounts[0];
			found = true;
		}
		return found;
	}


	/**
	 * Needs GCAccountManager to have been set by an earlier existence check, as setup does. The
	 * result bundle carries the account name and type back to the AccountManager request that
	 * started this activity once it finishes. The handler is still called after finish.
	 */
	public void createAccount(GCAuthAuthenticatorHandler handler) {
		GCLog.i(TAG, "Creating GameConnect account in Account Manager");

		GCAccount = new Account(GCArchive.get("GCAccountUser"), GCArchive.get("GCAccountType"));

		GCAccountManager.addAccountExplicitly(GCAccount, "password", null);

		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, GCArchive.get("GCAccountUser"));
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, GCArchive.get("GCAccountType"));
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();

		GCLog.i(TAG, "Completed account creation");
		
		handler.onSuccess();
	}
	
	public void setKeyValue(String key, String value){
		if(GCAccount!=null){
			GCAccountManager.setUserData(GCAccount, key, value);
		}else{
			GCLog.e(TAG, "Could not set: "+key);
		}
	}
	public String getValue(String key){
		String ret = null;
		if(GCAccount!=null){
			ret = GCAccountManager.getUserData(GCAccount, key);
		}else{
			GCLog.e(TAG, "Could not get: "+key);
		}
        return ret;
	}


	/**
	 * The three values go first to the account's user data, then through GCUtil.encryptIt into
	 * shared preferences. commit runs on the new thread, so the caller does not wait, and no
	 * result is reported back.
	 */
	public void backupCredentials(final String userId, final String mobileAccessToken, final String mobileAccessTokenSecret){
		GCLog.i(TAG, "Backup credentials");
		Runnable runnable = new Runnable(){
			public void run(){
		    	setKeyValue("localUserId", userId);
				setKeyValue("mobileAccessToken", mobileAccessToken);
				setKeyValue("mobileAccessTokenSecret", mobileAccessTokenSecret);

				/* BACKUP IN THE SHARED PREFERENCES */
				SharedPreferences sp = mContext.getSharedPreferences("GCSharedPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = sp.edit();

				e.putString("localUserId", GCUtil.encryptIt(userId));
				e.putString("mobileAccessToken", GCUtil.encryptIt(mobileAccessToken));
				e.putString("mobileAccessTokenSecret", GCUtil.encryptIt(mobileAccessTokenSecret));

				e.commit();

				GCLog.i(TAG, "Restored GameConnect Account");
			}
		};
		new Thread(runnable).start();
	}

}
