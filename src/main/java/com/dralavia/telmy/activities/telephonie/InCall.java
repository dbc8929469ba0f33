/*
 * Shows the active call screen. onCreate takes the caller name and number from the SIP peer
 * profile, replaces them with a matching phone-book contact and photo when the lookup succeeds,
 * and starts a duration display that refreshes once a second from TelmySIP.CALL_START_TIME. The
 * static mInstance holds the open screen so that closeActivity can finish it from elsewhere and
 * the timer stops once this screen is no longer current. The button handlers pass DTMF, hang-up,
 * mute and speaker actions to TelmySIP and change the button's look to match.
 */
package com.dralavia.telmy.activities.telephonie;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipProfile;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.TelmySIP;
import com.dralavia.telmy.db.Contact;
import com.dralavia.telmy.db.Contacts;
import com.dralavia.telmy.db.UserImage;

public class InCall extends Activity {

	private static String TAG = "InCall";
	public static String CALL_NUMBER = "com.dralavia.telmy.InCall.NUMBER";
	public static InCall mInstance;
	public AudioManager am = null;

	public class AudioReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.i(TAG, "AudioReceiver -> ");
			String act = intent.getAction();
	        if (Intent.ACTION_MEDIA_BUTTON.equals(act)) {
	            KeyEvent ev = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	            if (KeyEvent.KEYCODE_MEDIA_PLAY == ev.getKeyCode()) {
	            	
	            	Log.i(TAG, ev.getKeyCode() + " - >");
	            }
	        }
			
			 

		}
		
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Log.i(TAG, "onCreate");

		setContentView(R.layout.incall);

		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		am = (AudioManager) getApplicationContext().getSystemService(
				Context.AUDIO_SERVICE);

		am.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), AudioReceiver.class.getName()));
		
		
		// Must be set before the timer's first scheduled run, because that run only continues
		// while mInstance is this screen.
		mInstance = this;

		

		TextView callerName = (TextView) findViewById(R.id.incallCallerName);
		TextView callerId = (TextView) findViewById(R.id.callerIdField);

		SipProfile peerProfile = TelmySIP.getPeerProfile();
		
		
		String calleeId = peerProfile.getDisplayName();
		

		// With no display name, the user name is shown alone and is used as the contact lookup
		// key. Otherwise the display name is the key and the user name appears below it.
		if (calleeId == null) {
			calleeId = peerProfile.getUserName();
			callerName.setText(calleeId);
			callerId.setText("");
		} else {
			callerName.setText(peerProfile.getDisplayName());
			callerId.setText(peerProfile.getUserName());
		}

		// Any exception stops the contact step and is logged, and any texts already set stay as
		// they are.
		try {

			Contact aContact = Contacts.getContact(calleeId);

			// A contact with a non-empty name is shown as "name, label" with the lookup key below
			// it; e.g. name "Office" and label "Work" give "Office, Work".
			if (aContact.getName()!= null
							&& aContact.getName().length() > 0) {
				
				callerName.setText(aContact.getName() + ", "
						+ aContact.getNumberLabel());
				
				callerId.setText(calleeId);
			}else{
				callerName.setText(calleeId);
				callerId.setText("");
			}

			if(aContact.getContactId() != null){
				
				// The contact id string is parsed with Integer.valueOf, so an id that is not
				// numeric throws and ends up in the catch below.
				Bitmap photo = UserImage.fullSizeImageForUser(Integer.valueOf(aContact.getContactId()));
				ImageView userImage = (ImageView) findViewById(R.id.userImage);
				userImage.setImageBitmap(photo);
				
			}
			
			
		} catch (Exception e) {
			Log.i(TAG, e.getLocalizedMessage());
		}

		((TextView)findViewById(R.id.call_duration)).setText("");
		
		updateTime();
		
		
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Unregisters the same component that onCreate registered. mInstance is cleared only if it
		// still points here, so a newer InCall opened in the meantime stays reachable.
		am.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), AudioReceiver.class.getName()));
		if (mInstance == this) {
			mInstance = null;
		}
	}
	
	public void pushCall(SipAudioCall call){
		
	}

	
	/**
	 * Duration is the number of whole seconds between now and CALL_START_TIME, which is compared
	 * here as seconds; e.g. 125 gives minutes 2 and seconds 5, displayed as "02:05".
	 */
	public void updateTime(){
		
		long now = System.currentTimeMillis()/1000;
		
		double duration = now - TelmySIP.CALL_START_TIME;
		
		double minutes = Math.floor(duration / 60);
		double seconds = duration - (minutes*60);
		
		
		((TextView)findViewById(R.id.call_duration)).setText(String.format("%02d:%02d", (int)minutes, (int)seconds));
		
		// refresh the displayed duration every second
		final Handler h = new Handler();
		// Each run calls updateTime(), which posts the next run, so the display refreshes once a
		// second until the screen is gone.
		h.postDelayed(new Runnable() {
		    @Override
			public void run() {
		    	
		    	if (mInstance == InCall.this) updateTime();
		    	
		    }
		}, 1000);
		
		
		
	}
    
	
	public void dialpadKeyPressed(View v){
		TelmySIP.sendDtmf(v.getTag().toString());
	}
	
	/**
	 * Returns false when no InCall screen is open.
	 */
	public static boolean closeActivity() {
		if (mInstance != null) {
			mInstance.finish();
			return true;
		} else {
			return false;
		}
	}

	public void hangupCall(View v){
				
		try{ TelmySIP.callHangup(); }catch(Exception x){}
		
	}
	
	public void toggleKeyboard(View v){
		
		
		LinearLayout keyboard = (LinearLayout)findViewById(R.id.keyboard);

		if(keyboard.getVisibility() == View.INVISIBLE){
			keyboard.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.tab_selector_bg_selected);							
			
		}else{
			keyboard.setVisibility(View.INVISIBLE);
			v.setBackgroundResource(R.color.clear);
		}
	}
	
	public void toggleMute(View v){
		
		// Toggles first, then reads TelmySIP.isMuted, so the icon follows the reported state
		// rather than a local flag.
		TelmySIP.toogleMute();
										
		
		ImageButton iconMute = (ImageButton) findViewById(R.id.muteButton);
		
		if(TelmySIP.isMuted()){
			v.setBackgroundResource(R.drawable.tab_selector_bg_selected);							
			iconMute.setImageResource(R.drawable.mute_on);
			
			
		}else{
			v.setBackgroundResource(R.color.clear);
			iconMute.setImageResource(R.drawable.mute_off);
		}
	}

		
	public void toggleSpeaker(View v){
		
		ImageButton iconSpeaker = (ImageButton) findViewById(R.id.speakerButton);
		
		// The view tag holds the speaker state. A tag of "1" means on, so a press turns the
		// speaker off and stores "0"; any other tag turns it on and stores "1".
		if(v.getTag().toString().equalsIgnoreCase("1")){
			
			TelmySIP.disableSpeaker();
			v.setTag(new String("0"));
			v.setBackgroundResource(R.color.clear);
			iconSpeaker.setImageResource(R.drawable.speaker_off);
		}else{
			TelmySIP.enableSpeaker();
			v.setTag(new String("1"));
			v.setBackgroundResource(R.drawable.tab_selector_bg_selected);							
			iconSpeaker.setImageResource(R.drawable.speaker_on);
		}
	}
	
}
