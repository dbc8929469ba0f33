/*
 * Holds app-wide static state for the rest of the code. The constructor records the instance that
 * getContext returns, and onCreate loads the default shared preferences into prefs, attaches the
 * preferences listener and, on SDK 9 or later, builds a TelmySIP. The static helpers read and
 * write login, connection type and GCM registration values in prefs, so they need onCreate to have
 * run first. The instance methods show and cancel a single ongoing SIP status notification.
 */
package com.dralavia.telmy;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.sip.SipProfile;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dralavia.telmy.listener.PreferencesListener;
import com.dralavia.telmy.listener.SipStatusManager;
import com.dralavia.telmy.others.Utility;
import com.dralavia.telmy.receiver.ExternalCalls;

import java.util.ArrayList;

/**
 * @description Main application object
 *
 */
public class Telmy extends Application  {
	private static Telmy instance = null;
	
	protected static String TAG = "Telmy";
	protected static Context context;

	/** Preferences helper */
	public static SharedPreferences prefs;
	/** Listener for preference changes */
	public static PreferencesListener preferencesListener;
	public static Telmy SELF;
	
    /** The SIP API is only available from SDK 9 on */
    public static final boolean CAN_SIP =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	
	public Telmy() {
		super();
		// Set before onCreate runs, so getContext already works inside onCreate.
		instance = this;
	}
	@Override
	public void onCreate() {
	    super.onCreate();
		SELF = Telmy.this;
		Log.i(TAG, "create preferences listener");
		// getContext returns the instance stored by the constructor, so this call is valid at this
		// point.
		prefs = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext().getApplicationContext());
		preferencesListener = new PreferencesListener();
		// The listener is kept in a static field, so a reference to it outlives this method.
		prefs.registerOnSharedPreferenceChangeListener(preferencesListener);
		if (CAN_SIP) {
			new TelmySIP();
		}
	}
	@Override
	public void onTerminate() {
		Log.i(TAG, "terminate app");
		super.onTerminate();
	}
	protected ArrayList<SipProfile> profiles = new ArrayList<SipProfile>();
	
	public static Context getContext() {
		return instance;
	};
	
	public static String getRegistrationId() {
		// Returns an empty string when no id has been saved or after unsetRegistrationId.
		return prefs.getString("gcmRegistrationId", "");
	}

	public static void saveRegistrationId(String registrationId) {
	    SharedPreferences.Editor editor = prefs.edit();
	    // Stores the value returned by Utility.sha1 rather than the raw id, so getRegistrationId
	    // hands back that value.
	    editor.putString("gcmRegistrationId", Utility.sha1(registrationId));
	    // commit writes synchronously, so the new value is on disk before this method returns.
	    editor.commit();
	}

	public static void unsetRegistrationId() {
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.remove("gcmRegistrationId");
	    editor.commit();
	}
	
	public static String getApplicationVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		
		String version;
		try {
			version = manager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			version = "";
		}
		
		return version;
	}
	
	public static int getApplicationBuild(Context context) {
		PackageManager manager = context.getPackageManager();
		
		int version;
		try {
			version =  manager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Any failure of the lookup yields build 0.
			version = 0;
		}
		
		return version;
	}
	
	public static String getApplicationName(Context context) {
		return context.getString(context.getApplicationInfo().labelRes);
	}
	
	public static Boolean isOnWifi() {
		ConnectivityManager cm = (ConnectivityManager) Telmy.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo.isConnected()) {
			return true;
		}
		return false;
	}

    public static boolean hasAccount() {
        String username = prefs.getString("loginUsername", "");
        String password = prefs.getString("loginPassword", "");

        // Both values must be non-empty: username "a" with an empty password gives false.
        if (username.length() == 0 || password.length() == 0) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean hasAccountChooseConnect() {
        String connectType = prefs.getString("connectType", "");
        // An empty connectType means no connection type has been chosen yet.
        if (connectType.length() == 0) {
            if (!CAN_SIP) {
            	// Without SIP support, GSM is the only option, so it is saved and treated as
            	// chosen.
            	SharedPreferences.Editor ed = prefs.edit();
        		ed.putString("connectType", "gsm");
        		ed.commit();
            	return true;
            } else {
            	// With SIP available, the caller still has to let the user pick a connection type.
            	return false;
            }
        } else {
        	return true;
        }
    }
    
    
    /**
     * Notification
     */
	private static final int NOTIFICATION_EX = 1;
	/**
	 * Assigned only in showSipStatusNotification, so hiding before any show does nothing.
	 */
	private NotificationManager notificationManager = null;
	
	
	public void showSipStatusNotification(int status) {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		Context context = getContext().getApplicationContext();
		int icon = 0;
		
		// A status outside these four constants leaves icon at 0.
		if (status == SipStatusManager.SIP_STATUS_CONNECTING) {
			icon = R.drawable.sipview_sip_connecting;
		} else if (status == SipStatusManager.SIP_STATUS_CONNECTED) {
			icon = R.drawable.sipview_sip_connecting;
		} else if (status == SipStatusManager.SIP_STATUS_DISONNECTED) {
			icon = R.drawable.sipview_sip_invalid;
		} else if (status == SipStatusManager.SIP_STATUS_ERROR) {
			icon = R.drawable.sipview_sip_error;
		}
		CharSequence contentTitle = context.getString(R.string.app_name);
		
		Intent notificationIntent = new Intent(context, ExternalCalls.class);
		// Reuses an existing ExternalCalls activity and clears the activities above it, instead of
		// starting a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification notification = new NotificationCompat.Builder(context).setSmallIcon(icon)
				.setContentTitle(contentTitle).setWhen(when).setContentIntent(contentIntent).setOngoing(true).build();
		// Reusing the same id replaces the previous status notification instead of adding another
		// one.
		notificationManager.notify(NOTIFICATION_EX, notification);
	}
	
	public void hideSipStatusNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_EX);
		}
	}
	
	public static String getUsername() {
		return prefs.getString("loginUsername", "");
	}
	
	public static String getCustomerId() {
		return prefs.getString("identityUserID", "");
	}
	
	/**
	 * Clears the account that Login stored, key by key, so the preference listeners see each key.
	 */
	public static void logout(){
		SharedPreferences.Editor editor = prefs.edit();
		// Only these login and identity keys are removed; gcmRegistrationId and connectType keep
		// their values.
		for (String key : new String[]{"loginUsername", "loginPassword", "identityUserID", "namePref", "domainPref", "passPref"}) {
			editor.remove(key);
		}
		editor.commit();
	}

    
}
