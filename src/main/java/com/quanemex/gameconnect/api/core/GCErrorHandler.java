package com.quanemex.gameconnect.api.core;

import android.content.Context;

public class GCErrorHandler {
	
	private static String TAG = "GameConnect";
	private static Context mContext;
	
	public static void initialize(Context context){
		mContext = context;
	}
	
	/** Handle Server-Side error
	 *
	 * @param errorcode the error code string sent by the server
	 * @return the SDK error identifier
	 */
	public static int handleServerFailure(String errorcode){
		int serverError = 1;
		
		//GENERAL ERROR
		if (errorcode.equalsIgnoreCase("DATASTORE_READ_FAILURE") 
				|| errorcode.equalsIgnoreCase("DATASTORE_WRITE_FAILURE")
				|| errorcode.equalsIgnoreCase("SERVER_PERSON_CREATE_FAILED")
				|| errorcode.equalsIgnoreCase("EMAIL_SEND_FAIL")
				|| errorcode.equalsIgnoreCase("DATASTORE_DELETE_FAILURE")
				|| errorcode.equalsIgnoreCase("EXTERNAL_SERVER")) {
			serverError = 1;
		
		//INVALID OAUTH PARAMETERS
		}else if (errorcode.equalsIgnoreCase("API_INVALID_OAUTH_PARAMETERS") 
				|| errorcode.equalsIgnoreCase("API_INVALID_CONSUMER")) {
			serverError = 10;
		

		//INVALID USER
		}else if (errorcode.equalsIgnoreCase("API_INVALID_USER") 
				|| errorcode.equalsIgnoreCase("NO_USER_ID")) {
			serverError = 13;
	
		}else if (errorcode.equalsIgnoreCase("BAD_CONTENT_TYPE") 
				|| errorcode.equalsIgnoreCase("MISSING_EMAIL")
				|| errorcode.equalsIgnoreCase("CODE_NOT_FOUND")
				|| errorcode.equalsIgnoreCase("EMAIL_AND_CODE_NOT_FOUND")
				|| errorcode.equalsIgnoreCase("MISMATCHING_EMAIL")
				|| errorcode.equalsIgnoreCase("MISSING_CONTACTS")
				|| errorcode.equalsIgnoreCase("INVALID_BODY")
				|| errorcode.equalsIgnoreCase("PASSWORD_NOT_GIVEN")) {
			serverError = 11;

		}else if (errorcode.equalsIgnoreCase("EMAIL_ALREADY_REGISTERED")) {
			serverError = 14;
		} else if(errorcode.equalsIgnoreCase("VERIFICATION_TIME_OVER")){
			serverError = 15;
		
		}else if (errorcode.equalsIgnoreCase("EMAIL_NOT_FOUND") 
		||errorcode.equalsIgnoreCase("EMAIL_NOT_REGISTERED")) {
			serverError = 16;
		
		}else if (errorcode.equalsIgnoreCase("MISMATCHING_CODE")) {
			serverError = 17;
			
		}else if (errorcode.equalsIgnoreCase("INCORRECT_PASSWORD")) {
			serverError = 18;
			
		}else if (errorcode.equalsIgnoreCase("EMAIL_ADDRESS_TAKEN")){
			serverError = 19;
		}
			
		return serverError;
	}

	/** Handles client-side error.
	 * Maps the HTTP status code to an error identifier, or logs it and
	 * returns it unchanged if it is not mapped.
	 * @param statuscode the HTTP status code
	 * @return the SDK error identifier
	 */
	public static int handleClientFailure(int statuscode) {
		//Map from http STATUS CODE
		switch (statuscode) {
		case 400:
			statuscode = 3;
			break;
		case 404:
			statuscode = 2;
			break;
		case 409:
			statuscode= 14;
			break;
		case 500:
			statuscode = 1;
			break;
		case 501:
			statuscode = 3;
			break;
		case 502:
			statuscode = 4;
			break;
		case 503:
			statuscode = 2;
			break;
		default:
			GCLog.e(TAG,"Response code is: "+statuscode);
			break;
		}
		return statuscode;
	}

	public static String handleMessageFailure(int errorCode) {
		String ret = null;
		switch (errorCode) {
		case 1:
			ret = "1";
			break;
		default:
			GCLog.e(TAG, "Error code not found, SDK internal error");
			ret = "default";
			break;
		}
		return ret;
	}
}
