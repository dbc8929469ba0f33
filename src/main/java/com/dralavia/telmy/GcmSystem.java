package com.dralavia.telmy;

import android.os.AsyncTask;
import android.util.Log;

import com.dralavia.telmy.others.Api;

/**
 * @description Gcm help functions
 *
 */
public class GcmSystem {
    public static String TAG = "GcmSystem";
	/**
	 * Prepares the GCM registration task when an account is configured.
	 */
	public static void registerGcm() {
		// Returns at once unless both a login username and a password are stored.
		if (!Telmy.hasAccount()) return;
		
		Log.i(TAG, "getRegID");
        Telmy.getContext();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Any exception from constructing Api is swallowed, so the task always yields
                // null.
                try {
                    new Api();
                } catch (Exception ex) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        };


    }

	public static void unregisterGcm() {
	}
	
}
