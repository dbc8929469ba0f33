/*
 * Lets the user choose GSM or VoIP calling. Each button stores its choice as "gsm" or "voip" under
 * the default-preferences key connectType, then opens Home and closes this screen.
 */
package com.dralavia.telmy.activities.telephonie;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.elements.TelmyActivity;

public class CallOption extends TelmyActivity { 
	
	
	/**
	 * Set to the most recently created instance in onCreate and never cleared here.
	 */
	protected static CallOption context;

	@Override
	public void onCreate(Bundle data){
		super.onCreate(data);
		context = this;
		setContentView(R.layout.call_option);
        
        
	}
	
	public void chooseVoIP(View v){
		
		saveOption(false);
		
	}
	
	public void chooseGSM(View v){
		saveOption(true);
	}
	
	protected void saveOption(boolean gsm){
		
		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("connectType", gsm ? "gsm" : "voip");
		// commit writes synchronously, so the choice is stored before Home starts.
		editor.commit();
				
		startActivity(new Intent(this, Home.class));
		finish();
		
	}

}
