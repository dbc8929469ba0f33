/*
 * Shows an incoming call over the lock screen. onCreate sets window flags that wake the screen and
 * keep it on, disables the keyguard, and fills in the caller name, number and photo from
 * TelmySIP.getCall(). The answer and decline buttons pass the action to TelmySIP, set RESULT_OK
 * and finish, and onStop re-enables the keyguard. The static mInstance lets closeActivity finish
 * this screen from elsewhere.
 */
package com.dralavia.telmy.activities.telephonie;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.sip.SipProfile;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.TelmySIP;
import com.dralavia.telmy.db.Contact;
import com.dralavia.telmy.db.Contacts;
import com.dralavia.telmy.db.UserImage;

public class IncomingCall extends Activity { 
	
	private static String TAG = "IncomingCall";
	public static IncomingCall mInstance;
	
	protected int[] lettersPerFontSize = new int[4];
	
	protected boolean displayDone = false;
	
	protected KeyguardManager.KeyguardLock lock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		// This keyguard lock is released in onStop, so leaving the screen brings the lock back.
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		lock = keyguardManager.newKeyguardLock("hh");
		lock.disableKeyguard();
		
		// requestWindowFeature has to run before setContentView; Android throws if it is called
		// afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Log.i(TAG, "onCreate");
		
		setContentView(R.layout.incomingcall);
				
		
		
		mInstance = this;
		
		TextView callerName = (TextView)findViewById(R.id.incallCallerName);
		TextView callerId = (TextView)findViewById(R.id.incallCallerID);
		
		// The peer here comes from the current call object, not from TelmySIP.getPeerProfile as in
		// InCall.
		SipProfile peerProfile = TelmySIP.getCall().getPeerProfile();
		String calleeId = peerProfile.getDisplayName();
		
		
		if(calleeId == null){
			
			calleeId = peerProfile.getUserName();
			callerName.setText(calleeId);
			callerId.setText("");
			
		}else{
			
			callerName.setText(peerProfile.getDisplayName());
			callerId.setText(peerProfile.getUserName());
			
		}
		
		// A named contact shows "name, label" with the key below it. Any exception is logged, and
		// the texts already set are kept.
		try{
			
			Contact aContact = Contacts.getContact(calleeId);
			
			if(aContact.getName() != null && aContact.getName().length()>0){			
				callerName.setText(aContact.getName() + ", " + aContact.getNumberLabel());
				callerId.setText(calleeId);
			}else{
				callerName.setText(calleeId);
				callerId.setText("");
			}
			
			if(aContact.getContactId() != null){
				
				Bitmap photo = UserImage.fullSizeImageForUser(Integer.valueOf(aContact.getContactId()));
				ImageView userImage = (ImageView) findViewById(R.id.userImage);
				userImage.setImageBitmap(photo);
				
			}
			
		}catch(Exception e){
			Log.i(TAG, e.getLocalizedMessage());
		}
		
		
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		lock.reenableKeyguard();
	}
	
	@Override
	public void onDestroy(){
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Cleared only if it still points here, so a newer screen stays reachable through
		// closeActivity.
		if (mInstance == this) {
			mInstance = null;
		}
	}
	
	/**
	 * Returns true if an open screen was asked to finish.
	 */
	public static boolean closeActivity(){
		
		if(mInstance != null){
			mInstance.finish();
			return true;
		}else
			return false;
		
	}

	/**
	 * If answerCall throws, the stack trace is printed and the screen stays open. Otherwise
	 * RESULT_OK goes back to the caller and the screen finishes.
	 */
	public void answerCall(View v){

		try {
			
			TelmySIP.answerCall();
			
			Intent backIntent = new Intent();
			backIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			setResult(RESULT_OK, backIntent);
			
			finish();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles results the same way as answerCall, but declines the call.
	 */
	public void decliceCall(View v){
		
		try {
			
			TelmySIP.decliceCall();
			
			Intent backIntent = new Intent();
			backIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			setResult(RESULT_OK, backIntent);
			
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
