package com.dralavia.telmy;

import android.os.AsyncTask;
import android.util.Log;

import com.dralavia.telmy.others.Api;
import com.dralavia.telmy.others.Config;
import com.google.android.gcm.GCMRegistrar;

/**
 * @description Gcm help functions
 *
 */
public class GcmSystem {
    public static String TAG = "GcmSystem";
	/**
	 * Registers the device with GCM in a background task when an account is configured;
	 * GCMIntentService.onRegistered then sends the id to the server.
	 */
	public static void registerGcm() {
		// Returns at once unless both a login username and a password are stored.
		if (!Telmy.hasAccount()) return;
		
		Log.i(TAG, "getRegID");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Any exception from constructing Api or registering is swallowed, so the task
                // always yields null.
                try {
                    new Api();
                    GCMRegistrar.register(Telmy.getContext(), Config.GCM_SENDER_ID);
                } catch (Exception ex) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();


    }

	public static void unregisterGcm() {
		GCMRegistrar.unregister(Telmy.getContext());
	}
	
}
