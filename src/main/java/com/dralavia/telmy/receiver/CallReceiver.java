/*
 * Hands every broadcast it receives to TelmySIP.connectToCall with a null second argument,
 * printing and swallowing any exception so that onReceive does not throw.
 */
package com.dralavia.telmy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralavia.telmy.TelmySIP;

public class CallReceiver extends BroadcastReceiver
{
protected static String TAG="CallReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			TelmySIP.connectToCall(intent,null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	

}
