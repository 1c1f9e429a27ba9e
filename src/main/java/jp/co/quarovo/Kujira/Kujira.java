/*
 * Reports ad-click and conversion events to a remote endpoint by HTTP POST, and keeps a user id
 * returned by the server in a file on external storage. AdClick and Conversion read the stored id
 * with GetUId and hand off to SendRequest. SendRequest keeps a static request state that all
 * instances share. After a successful post, CheckUID passes the response to SetUserId, which
 * stores the id once. Callers poll, and a call returns true only after a post has finished.
 */
package jp.co.quarovo.Kujira;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Kujira extends Activity {	
	private String TAG = "Kujira";
	
	private final String HTTP_REQUEST_BASE_URL = "http://dev-adnetwork.adservice.example/app/";
	private final String UID_KEY = "uid";
	
	/**
	 * m_nRequest moves from INIT to SENDING when a post starts. It moves to END on success, or
	 * back to INIT on failure. It is static, so all instances share one in-flight request.
	 */
	private static final int REQUEST_INIT = 0;
	private static final int REQUEST_SENDING = 1;
	private static final int REQUEST_END = 2;
	private static int m_nRequest = REQUEST_INIT;
	/**
	 * Time in milliseconds when the last post finished or failed, used for the one-second window
	 * in SendRequest.
	 */
	private static long m_nWait = 0;
	
	private boolean SendRequest(String uid, String url, String currentAppId, String advertisedAppId, String action){
		// While a post is in flight, each call returns false without sending.
		if( REQUEST_SENDING == m_nRequest )
		{
			return false;
		}
		boolean bComplete = false;
		long nTime = System.currentTimeMillis();
		// A finished result older than one second is dropped and a new post starts. With
		// completion at 5000, a call at 5400 takes the END case and returns true, but a call at
		// 6200 resets to INIT, sends again and returns false.
		if( nTime > ( m_nWait + 1000 ) && REQUEST_END == m_nRequest )
		{
			m_nRequest = REQUEST_INIT;
		}
		switch( m_nRequest )
		{
			case REQUEST_INIT:
				// Set before the task is built, so a second call during the post is refused.
				m_nRequest = REQUEST_SENDING;			
				
				Log.d(TAG, "App ID is:" + currentAppId);
				HttpPostTask httpPostTask = new HttpPostTask(url, new HttpPostHandler(){
					@Override
					public void onPostCompleted(String result){
						CheckUID(result);
						m_nRequest = REQUEST_END;
						m_nWait = System.currentTimeMillis();
					}
					@Override
					public void onPostFailed(String result){
						m_nRequest = REQUEST_INIT;
						m_nWait = System.currentTimeMillis();
					}
				});
				
				// adclick/ POST parameters: uid, eventId, fromAppId, toAppId
				// register/ POST parameters: uid, eventId, appId
		        httpPostTask.addPostParam("uid", uid);
		        httpPostTask.addPostParam("eventId", action);
		        // A null advertisedAppId, which Conversion always passes, selects the register
		        // form with appId.
		        if(advertisedAppId == null)
		        {
		        	httpPostTask.addPostParam("appId", currentAppId);
		        }
		        else
		        {
			        httpPostTask.addPostParam("fromAppId", currentAppId);
		        	httpPostTask.addPostParam("toAppId", advertisedAppId);
		        }
		        
		        httpPostTask.execute();
				break;			
			// Consumes the finished result, so the next call starts a fresh post.
			case REQUEST_END:
				m_nRequest = REQUEST_INIT;
				bComplete = true;		
				break;
		}
		return( bComplete );
	}

	public boolean AdClick(String currentAppId, String advertisedAppId, String action){
		String url = HTTP_REQUEST_BASE_URL + "adclick/";
		// Before the server has supplied an id this is null, and it is passed on as it is.
		String uid = GetUId();
		
		return( SendRequest(uid, url, currentAppId, advertisedAppId, action) );
	}

	public boolean Conversion(String currentAppId, String action){
		String url = HTTP_REQUEST_BASE_URL + "register/";
		String uid = GetUId();
		
		return( SendRequest(uid, url, currentAppId, null, action) );
	}
	
	/**
	 * getString throws JSONException when the key is absent, and that is caught here, so a
	 * response without uid leaves the stored id unchanged.
	 */
	private void CheckUID(String result)
	{
		try 
		{
			JSONObject jsonObject = new JSONObject(result);
			String uid = jsonObject.getString(UID_KEY);
			if( uid != null )
			{
				// The whole response is passed on, and SetUserId parses it again to extract the
				// uid.
				SetUserId(result);
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	private final String FILENAME = "/jp.co.quarovo.Kujira.dat";
	private void SetUserId(String result){
		File root = Environment.getExternalStorageDirectory();
		// Nothing is written when external storage is not writable.
		if( root.canWrite() ){
			File datafile = new File( root, FILENAME );
			Log.d(TAG, datafile.getPath());
			try 
			{
				// the user id is stored only once; an empty file left by a failed write does not count
				if( datafile.exists() == false || datafile.length() == 0 )
				{
					datafile.createNewFile();	
					FileWriter datawriter = new FileWriter(datafile);
					BufferedWriter out = new BufferedWriter(datawriter);	
					
					try {
						JSONObject jsonObject = new JSONObject(result);	
						String uid = jsonObject.getString(UID_KEY);

						out.write(uid);
						out.close();				    
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when storage is unreadable, when the file is missing or empty, or when reading
	 * fails. Otherwise it returns the file contents, read in one call into a buffer sized by the
	 * file length.
	 */
	public String GetUId(){
		File root = Environment.getExternalStorageDirectory();
		
		String data = null;
		try{
			if( root.canRead() ){
				File datafile = new File( root, FILENAME );
				Log.d(TAG, datafile.getPath());
				if( datafile.exists() == false ) 
				{
					return null;
				}
				
				FileReader datareader = new FileReader(datafile);
				
				int fileLength = (int)datafile.length();
				if( fileLength > 0 )
				{
					char[] readdata = new char[fileLength];
					datareader.read(readdata);
					data = String.valueOf(readdata);
					
					Log.d(TAG, "user id is :" + data);
				}
				datareader.close();
			}

		} catch(FileNotFoundException e){
			// no stored user id
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "IOException");
		}

		return data;
	}
}
