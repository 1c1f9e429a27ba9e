/*
 * Carries request results back to callbacks. Producers call a sendSuccessMessage or
 * sendFailureMessage overload, which packs its arguments into an Object array inside a Message.
 * handleMessage then picks the matching onSuccess or onFailure overload by the array's length and,
 * for a single element, by its type. When the object is built on a thread with a Looper, delivery
 * goes through an Android Handler onto that thread; otherwise the callback runs at once on the
 * sending thread.
 */
package com.quanemex.gameconnect.api.auth;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;

/**
 * A {@link GCAuthRequestHandler} class object provides handling of response messages in response to a request.
 * 
 * Subclass {@link GCAuthRequestHandler} allows you to set the desired response handling operation. 
 * Default implementations of the different callback methods with an empty body are provided. 
 * Therefore, it is only necessary to instantiate an object of class and can overwrite only 
 * the callback methods required.
 */
@SuppressLint("HandlerLeak")
public class GCAuthRequestHandler {
  /**
   * Message.what codes; only SUCCESS_MESSAGE and FAILURE_MESSAGE are sent or handled here.
   */
  protected static final int SUCCESS_MESSAGE = 0;
  protected static final int FAILURE_MESSAGE = 1;
  protected static final int START_MESSAGE = 2;
  protected static final int FINISH_MESSAGE = 3;
  private Handler handler;
  private String TAG = "GCAuthRequestHandler";

  /**
   * Constructing on the main thread, for example, makes later send calls from worker threads run
   * their callbacks on the main thread.
   */
  public GCAuthRequestHandler() {
    // Deliver messages through a Handler only when the calling thread has a Looper
    if (Looper.myLooper() != null){
      handler = new Handler() {
          @Override
          public void handleMessage(Message msg){
        	  GCAuthRequestHandler.this.handleMessage(msg);
          }
      };
    }
  }

  //
  // Callbacks to be overridden, typically anonymously
  //


public void onFailure(Map<String, String> responseHeaders, int statusCode, String responseBody){}
public void onFailure(int statusCode, String responseBody){}

public void onSuccess(){}
public void onSuccess(Boolean serverSuccess) {}
public void onSuccess(String contentType, byte[] requestData){}
public void onSuccess(String result){}
public void onSuccess(Map<String, String> responseHeaders, String contentType, byte[] requestData){}

/**
 * Success arrays dispatch by length: 0 calls onSuccess(), 1 calls the Boolean or String overload,
 * 2 calls onSuccess(contentType, requestData), and 3 or more calls the headers overload. For
 * example, sendSuccessMessage("text/plain", bytes) builds a two-element array and lands in
 * onSuccess(String, byte[]).
 */
protected void handleMessage(Message msg) {
    Object[] response;

    switch(msg.what) {
        case SUCCESS_MESSAGE:
            response = (Object[])msg.obj;
            if(response.length == 0){
            	handleSuccessMessage();
            }else if (response.length == 1){
            	// The exact class test works because sendSuccessMessage(Boolean) autoboxes its
            	// value back to a Boolean. Any other single value is cast to String, and a null
            	// single element throws NullPointerException at getClass.
            	if(response[0].getClass() == Boolean.class){
            		handleSuccessMessage((Boolean)response[0]);

            	}else{
            	handleSuccessMessage((String) response[0]);
            	}
            }else if (response.length > 2){
            	handleSuccessMessage((Map<String, String>) response[0], (String)response[1], (byte[])response[2]);
            }else {
            	if(response[0] == null){
            		handleSuccessMessage((String) response[0], (byte[])response[1]);
                }else{	
                handleSuccessMessage((String) response[0], (byte[])response[1]);
            	}
            }
            break;
        case FAILURE_MESSAGE:
            response = (Object[])msg.obj;
            // Failure arrays with three elements carry the headers first. Otherwise element 0 is
            // the boxed status code and element 1 is the body.
            if(response.length > 2)
            {
                handleFailureMessage((Map<String, String>)response[0], ((Integer)response[1]).intValue(), (String) response[2]);
            }else
            {
                handleFailureMessage(((Integer)response[0]).intValue(), (String) response[1]);
            }
            break;
    }
}

protected void handleSuccessMessage(){
    onSuccess();
}
protected void handleSuccessMessage(Boolean serverSuccess){
	onSuccess(serverSuccess);

}
protected void handleSuccessMessage(Map<String, String> responseHeaders, String contentType, byte[] requestData){
    onSuccess(responseHeaders, contentType, requestData);
}

protected void handleSuccessMessage(String contentType, byte[] requestData){
    onSuccess(contentType, requestData);
}

protected void handleSuccessMessage(String result){
    onSuccess(result);
}

protected void handleFailureMessage(Map<String, String> responseHeaders, int statusCode, String responseBody){
    onFailure(responseHeaders, statusCode, responseBody);
}

protected void handleFailureMessage(int statusCode, String responseBody){
    onFailure(statusCode, responseBody);
}

  /**
   * Without a Handler the message is handled synchronously, so the callbacks run before this
   * method returns.
   */
  protected void sendMessage(Message msg) {
      if(handler != null){
          handler.sendMessage(msg);
      }else{
          handleMessage(msg);
      }
  }

  /**
   * Uses the Handler's message pool when there is one, so the message targets that Handler.
   * Otherwise it builds a plain Message for direct handling.
   */
  protected Message obtainMessage(int responseMessage, Object response) {
      Message msg = null;
      if(handler != null)
      {
          msg = this.handler.obtainMessage(responseMessage, response);
      }else{
          msg = new Message();
          msg.what = responseMessage;
          msg.obj = response;
      }
      return msg;
  }

  /**
   * Protected single-String variant; the value reaches onSuccess(String result).
   */
  protected void sendSuccessMessage(String email){
      sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] {email}));
  }

  public void sendSuccessMessage(){

      sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] {}));
  }
  public void sendSuccessMessage(Boolean serverSuccess){

      sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] {serverSuccess.booleanValue()}));
  }

  public void sendSuccessMessage(Map<String, String> responseHeaders, String contentType, byte[] requestData){

      sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] {responseHeaders, contentType, requestData}));
  }

  public void sendSuccessMessage(String contentType, byte[] requestData){
      sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] {contentType, requestData}));
  }

  public void sendFailureMessage(int statusCode, String responseBody){
      sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { statusCode, responseBody }));
  }

  public void sendFailureMessage(Map<String, String> responseHeaders, int statusCode, String responseBody){
      sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { responseHeaders, statusCode, responseBody }));
  }


}
