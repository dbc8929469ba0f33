package com.dralavia.telmy.listener;

import android.content.SharedPreferences;

import com.dralavia.telmy.GcmSystem;

public class PreferencesListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	// set helpers
	protected static  String 	TAG = "PreferencesListener";
	
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// pay attention on my special keys
		if(key.equals("loginUsername"))
		{
			String value = sharedPreferences.getString(key, "");
		
			if(value.length() == 0)
				GcmSystem.unregisterGcm();
		}
		
    }
}
