/*
 * Switches the SIP connection when the "connectType" preference changes, but only if TelmySIP
 * reports a SIP profile: "voip" connects and "gsm" disconnects, case-insensitively; other keys or
 * values change nothing.
 */
package com.dralavia.telmy.listener;

import android.content.SharedPreferences;
import android.util.Log;

import com.dralavia.telmy.TelmySIP;

public class SipAvailableListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	// set helpers
	protected static  String 	TAG = "SipAvailableListener";
    
	
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		Log.i(TAG, key + " -> ("+sharedPreferences.getString(key, "").length()+") " +sharedPreferences.getString(key, ""));
		
		// Without a SIP profile, no preference change connects or disconnects anything.
		if(TelmySIP.hasSipProfile())
		{
			if(key.equals("connectType") && sharedPreferences.getString(key, "").equalsIgnoreCase("voip"))
			{
				TelmySIP.connectSip();
			}
			else if(key.equals("connectType") && sharedPreferences.getString(key, "").equalsIgnoreCase("gsm"))
			{
				TelmySIP.disconnectSip();
			}
		}
		
    }
}
