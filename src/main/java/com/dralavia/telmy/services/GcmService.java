/*
 * Handles Google Cloud Messaging callbacks: registration and unregistration are reported to the
 * server through Api, and the registration id is stored in or cleared from Telmy depending on the
 * reply. Incoming messages are filtered and turned into system notifications. onMessage takes a
 * notification type from the "type" extra and keeps it in the shared static NOTIFICATION_TYPE.
 * generateNotification then uses that type to pick the target activity and the small icon, and
 * also uses it as the notification id.
 */
package com.dralavia.telmy.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.activities.News;
import com.dralavia.telmy.activities.tariff.Tariffs;
import com.dralavia.telmy.others.Api;
import com.dralavia.telmy.receiver.ExternalCalls;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;

public class GcmService extends GCMBaseIntentService
{

	protected static String TAG="GCMIntentService";

	public static int NOTIFICATION_TYPE_TARIF=1001;
	public static int NOTIFICATION_TYPE_NEWS=1002;
	public static int NOTIFICATION_TYPE_OTHER=1003;

	/**
	 * Shared across calls; onMessage resets it to OTHER for each message before reading the type
	 * extra, so a previous message's type does not leak into the next.
	 */
	protected static int NOTIFICATION_TYPE=NOTIFICATION_TYPE_OTHER;

	public void onError(Context context, String errorId)
	{
		Log.i(TAG, "onError: " + errorId);
		
	}

	protected void onDeletedMessages(Context context, int total)
	{
		Log.i(TAG, "Received deleted messages notification");
		
	}

	protected void onMessage(Context context, Intent intent)
	{
		Log.i(TAG, "onMessage");
		String message=intent.getExtras().getString("message");

		String r=null;
		try
		{
			// If reading r fails it stays null, and the message is then shown below without any
			// filtering.
			r=intent.getExtras().getString("r");
		}
		catch (Exception e)
		{
		}

		NOTIFICATION_TYPE=NOTIFICATION_TYPE_OTHER;
		try
		{
			// A missing type extra makes equalsIgnoreCase throw on null, and the catch leaves the
			// type as OTHER; matching ignores case, so "News" also selects NEWS.
			String type=intent.getExtras().getString("type");
			if(type.equalsIgnoreCase("tariff"))
			{
				NOTIFICATION_TYPE=NOTIFICATION_TYPE_TARIF;
			}
			else if(type.equalsIgnoreCase("news"))
			{
				NOTIFICATION_TYPE=NOTIFICATION_TYPE_NEWS;
			}

		}
		catch (Exception e)
		{
		}

		Log.i(TAG, intent.getExtras().toString());
		// A message without r is always shown, once.
		if(r==null || r.isEmpty())
		{
			generateNotification(context, message, NOTIFICATION_TYPE);
			return;
		}
		// With r set, the message is dropped if no registration id is stored, if an account
		// exists, or if r equals this device's own id; for example, r "abc", a stored id "xyz" and
		// no account lead to the notification.
		if(Telmy.getRegistrationId().isEmpty())
			return;
		if(Telmy.hasAccount())
			return;
		if(Telmy.getRegistrationId().equals(r))
			return;

		generateNotification(context, message, NOTIFICATION_TYPE);

		
	}

	protected void onRegistered(Context context, String registrationId)
	{
		// The id is saved only when the reply has result 1; a null reply, a missing or non-numeric
		// result, or any other value leaves the stored id unchanged.
		JSONObject result=new Api().registerDevice(registrationId);
		Log.i(TAG, "onRegistered");
		if(result!=null)
		{
			try 
			{
				if(result.getInt("result")==1)
				{
					if(result.getInt("result")==1)
					{
						Telmy.saveRegistrationId(registrationId);
					}
				}
			}
			catch (Exception e) {}
		}
		
	}

	protected void onUnregistered(Context context, String registrationId)
	{
		Log.i(TAG, "onUnregistered");
		// Any non-null reply clears the stored id, whatever its content.
		JSONObject unregister = new Api().unRegisterDevice(registrationId);
		if(unregister!=null)
		{
			Telmy.unsetRegistrationId();
		}
		
	}

	protected boolean onRecoverableError(Context context, String errorId)
	{
		Log.i(TAG, "onRecoverableError");
		// Returning true tells the GCM base service to keep retrying.
		return true;
	}

	private static void generateNotification(Context context, String message, int type)
	{
		NotificationManager notificationManager = (NotificationManager) Telmy.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		Bitmap bm = BitmapFactory.decodeResource(Telmy.getContext().getResources(), R.drawable.ic_launcher);

		long when = System.currentTimeMillis();
		String appName = Telmy.getContext().getString(R.string.app_name);
		Intent notificationIntent=null;
		// Default small icon for OTHER; TARIF and NEWS replace it with their own drawable.
		int resID=R.drawable.telmy_logo_earth;
		if(type==NOTIFICATION_TYPE_TARIF)
		{
			notificationIntent = new Intent(Telmy.getContext(), Tariffs.class);
			resID=R.drawable.tariffs;
		}
		else if(type==NOTIFICATION_TYPE_NEWS)
		{
			notificationIntent = new Intent(Telmy.getContext(), News.class);
			resID=R.drawable.news;
		}
		else
		{
			// Other messages open ExternalCalls, which sends the user on to Home because this
			// intent carries no data URI.
			notificationIntent = new Intent(Telmy.getContext(), ExternalCalls.class);
		}
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code and flags are 0 for every type; the different target classes keep the three
		// pending intents apart.
		PendingIntent intent = PendingIntent.getActivity(Telmy.getContext(), 0,notificationIntent, 0);

		// Light blue at alpha 51 of 255, about 20 percent, flashed 500 ms on and 2000 ms off.
		int mColor = Color.argb(51, 169, 220, 255);

		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(Telmy.getContext());
		mBuilder.setSmallIcon(resID)
		.setLargeIcon(bm)
		.setContentTitle(appName)
		.setWhen(when)
		.setContentIntent(intent)
		.setContentText(message)
		.setLights(mColor, 500, 2000)
        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		Notification notification = mBuilder.build();

		// With the type as id, at most one notification per type is visible: a second news message
		// replaces the first, while a tariff and a news notification can show side by side.
		notificationManager.notify(type,notification);

	}

}
