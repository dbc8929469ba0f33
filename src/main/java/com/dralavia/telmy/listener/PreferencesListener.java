package com.dralavia.telmy.listener;

import android.content.SharedPreferences;

import com.dralavia.telmy.GcmSystem;

public class PreferencesListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	// set helpers
	protected static  String 	TAG = "PreferencesListener";
	
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// pay attention on my special keys; null: all were cleared
		if(key == null || key.equals("loginUsername"))
		{
			String value = sharedPreferences.getString("loginUsername", "");
		
			if(value.length() == 0)
				GcmSystem.unregisterGcm();
		}
		
    }
}
