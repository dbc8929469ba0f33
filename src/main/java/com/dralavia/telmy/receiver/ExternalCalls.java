/*
 * Short-lived activity that only forwards the user elsewhere: when the launching intent's data URI
 * has the host "registration-activated" it opens Information with a type extra of 1, and otherwise
 * it opens Home; both branches finish this activity right after starting the next one.
 */
package com.dralavia.telmy.receiver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.activities.Information;

public class ExternalCalls extends Activity
{
	protected static String TAG="ExternalCalls";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		int isRegistration=0;
		super.onCreate(savedInstanceState);
		try
		{
			// A launch without a data URI or host throws here, and the empty catch leaves
			// isRegistration at 0, so such launches go to Home.
			if (getIntent().getData().getHost().equalsIgnoreCase("registration-activated"))
			{
				isRegistration=1;
			}
		}
		catch (Exception e) {}

		if(isRegistration==1)
		{
			Intent intent=new Intent();
			intent.setClass(Telmy.getContext().getApplicationContext(), Information.class);
			intent.setAction(Intent.ACTION_MAIN);
			// started from the application context, which needs a new task
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The extra is always 1 here, since this branch runs only when isRegistration is 1.
			intent.putExtra(Information.TYPE, isRegistration);
			Telmy.getContext().startActivity(intent);
			finish();
		} 
		else
		{
			Intent intent=new Intent(ExternalCalls.this,Home.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Telmy.getContext().startActivity(intent);
			finish();
		}
		
	}
}
