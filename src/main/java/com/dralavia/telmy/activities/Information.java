/*
 * Shows an information screen whose layout depends on an int extra under TYPE, for the
 * registration and access states named by the EXT_ constants. The chosen type is kept in the
 * static CURRENT_TYPE, which getCurrentType exposes and next resets after leaving. From here the
 * user can run an account status check on an AsyncTask, whose result goes to accountChecked, or
 * move on to CallOption or Home depending on Telmy.hasAccountChooseConnect.
 */
package com.dralavia.telmy.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.activities.telephonie.CallOption;
import com.dralavia.telmy.elements.TelmyActivity;
import com.dralavia.telmy.elements.TextViewTelmy;
import com.dralavia.telmy.others.Api;

import org.json.JSONObject;

public class Information extends TelmyActivity {
	/**
	 * Static, so it outlives a single instance and can be read through getCurrentType; onCreate
	 * writes it and next resets it.
	 */
	protected static int CURRENT_TYPE = 0;
	protected static String TAG = "Information";
	public static int getCurrentType(){
		return Information.CURRENT_TYPE;
	}

	public static final int    EXT_CALL_DEFAULT                   = 0;
	public static final int    EXT_CALL_REGISTRATION_ACTIVATED    = 1;
	public static final int    EXT_CALL_REGISTRATION_STEP2        = 2; // show information of step2
	public static final int    EXT_CALL_APP_USENOTALLOWED         = 3;
	/**
	 * Has no case of its own in onCreate, so it gets the default layout.
	 */
	public static final int    EXT_ACCOUNT_NOT_EXIST              = -1;


	public static final String TYPE = "com.dralavia.telmy.Information.TYPE";


	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		try{
			// If the extra is missing, the type is EXT_CALL_DEFAULT.
			CURRENT_TYPE =  intent.getIntExtra(Information.TYPE, Information.EXT_CALL_DEFAULT);
		}catch(Exception e){

		}

		//flags are only for external calls

		int view_id = 0;
		switch(CURRENT_TYPE){
			case EXT_CALL_REGISTRATION_ACTIVATED:
				view_id = R.layout.information_register_activated;
				break;
			case EXT_CALL_REGISTRATION_STEP2:
				view_id = R.layout.information_register_step_2;
				break;
			// Uses the step-2 layout too, but fillContentView fills the email field only for
			// EXT_CALL_REGISTRATION_STEP2.
			case EXT_CALL_APP_USENOTALLOWED:
				view_id = R.layout.information_register_step_2;
				break;
			default:
				view_id = R.layout.information;
				break;
		}


		super.onCreate(savedInstanceState);
		setContentView(view_id);
		fillContentView(CURRENT_TYPE);
	}

	public void checkStatus(View view) { // statuscheck
		// The task's constructor opens the progress dialog before the check runs in the
		// background.
		new asyncProcessAccountCheckWithDialog(this).execute();
	}

	// ------------------------------ next button is clicked
	public void next(View view) {

		// Without an account choice the user goes to CallOption, otherwise to Home; in both cases
		// this screen finishes.
		if(!Telmy.hasAccountChooseConnect()) {
			Intent intent = new Intent(this, CallOption.class);
			startActivity(intent);
			finish();
		}
		else {
			if(Telmy.hasAccountChooseConnect()){//authorized_statuschecked
				Intent intent = new Intent(this, Home.class);
				startActivity(intent);
				finish();
			}
		}

		// Resets the shared type, so a later getCurrentType reads the default.
		CURRENT_TYPE = EXT_CALL_DEFAULT;

	}

	// ------------------------------ fill content view
	protected void fillContentView(int current_type) {
		if(current_type == Information.EXT_CALL_REGISTRATION_STEP2) {

			TextViewTelmy txt = (TextViewTelmy)findViewById(R.id.email);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
			// Shows the stored login name, or leaves the field empty if none is stored.
			txt.setText(prefs.getString("loginUsername", ""));
		}
	}

	// ------------------------------ async process account check
	public class asyncProcessAccountCheckWithDialog extends AsyncTask<String, JSONObject, JSONObject> {
		private ProgressDialog dialog;

		public asyncProcessAccountCheckWithDialog(Context context) {
			// Shown at construction, so the spinner is already up when execute starts the
			// background check.
			dialog = ProgressDialog.show(context, null, getString(R.string.statuscheck_wait_while_checking));
		}

		@Override
		protected JSONObject doInBackground(String... userdata) {
			return new Api().checkAccount();

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The dialog is dismissed first, and then the result goes to accountChecked on the
			// main thread.
			dialog.dismiss();
			accountChecked(result);
		}

	}
}
