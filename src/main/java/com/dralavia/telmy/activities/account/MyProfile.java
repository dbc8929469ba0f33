/*
 * Shows the signed-in user's profile, fetched from the server with the stored login. onCreate
 * hides the content and starts the load through initLoadingProfile and getUserData. The Retrofit
 * callback hands the reply to loadUserData, which fills the views through showUserData on success
 * or opens a retry/close dialog otherwise. A second route runs asyncProcessLoad through Api into
 * asyncProcessLoadingFinished, which applies the same result check to an org.json reply. The
 * static context field holds the most recently created instance.
 */
package com.dralavia.telmy.activities.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
import com.dralavia.telmy.elements.TelmyActivityNavigation;
import com.dralavia.telmy.others.Api;
import com.dralavia.telmy.others.Utility;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyProfile extends TelmyActivityNavigation 
{
	private static String TAG = "MyProfile";
	
	/**
	 * Set in onCreate and returned by getContext, so it always refers to the instance created
	 * last.
	 */
	protected static MyProfile context = null;
	
	public static MyProfile getContext() 
	{
		return context;
	}
	
	public static Boolean hasSaved=false;
	public static Boolean saving=false;
	public static JSONObject initianalData=null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		Log.i(TAG, "onCreate");
		setContentView(R.layout.my_profile);		
		setTitle(getString(R.string.my_profile_title));
		
		// Each time the screen is created, "0" is written under "Navigate" in the default
		// preferences; apply stores it asynchronously.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext()).edit();          	
    	editor.putString("Navigate", "0");
    	editor.apply();
		

		createNavigationDrawer();

		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.my_profile);
		// The content stays hidden until showUserData gets a successful reply, so no empty form
		// shows while loading or after an error.
		LinearLayout main = (LinearLayout) findViewById(R.id.my_profile_content);
		main.setVisibility(View.GONE);
		
		initLoadingProfile();
	}

	private void getUserData(){
		// Missing login values read as empty strings. Both are lowercased and SHA-1 hashed before
		// sending, so the raw password never goes into the request.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());

		String username = mPrefs.getString("loginUsername", "");
		String password = mPrefs.getString("loginPassword", "");

		Service service = Client.getClient(this).create(Service.class);
		Call<JsonObject> call = service.getUserData(Utility.sha1(username.toLowerCase()), Utility.sha1(password.toLowerCase()));
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				try {
					// Retrofit gives a null body for a non-2xx reply, and loadUserData then falls
					// into its error path.
					JsonObject res = response.body();

					loadUserData(res);
				} catch (JsonIOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				Log.d("Error", t.toString());
				// no answer: the error dialog offers to load again
				loadUserData(null);
			}
		});
	}

	public void loadUserData ( JsonObject res )
	{
		// Any failure keeps error true: a null reply, a missing "result", a result other than 1,
		// or a missing "userdata" all throw or skip, and the empty catch swallows the exception.
		// Faults inside showUserData are caught there, so they do not bring up this dialog.
		boolean error	= true;

		try {
			if(res.get("result").getAsInt() == 1){
				showUserData(res.get("userdata").getAsJsonObject());
				error = false;
			}

		} catch (Exception e) { }

		if (error) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.my_profile_dialog_error_msg)
				.setTitle(R.string.my_profile_dialog_error_title);
			
			// OK repeats the whole request; a further failure opens a new dialog. Cancel closes
			// the activity.
			alert.setPositiveButton(R.string.my_profile_dialog_error_ok, new DialogInterface.OnClickListener () {
				public void onClick (DialogInterface dialog, int id ) {
					initLoadingProfile();
				}
			});
			
			alert.setNegativeButton(R.string.my_profile_dialog_error_cancel, new DialogInterface.OnClickListener () {
				public void onClick (DialogInterface dialog, int id ) {
					finish();
				}
			});
			
			alert.create().show();
		}
	}
	
	protected void initLoadingProfile ()
	{
		getUserData();
	}
	
	/**
	 * Uses the same check as loadUserData for an org.json reply, with a null json also counting as
	 * an error. Only the failure case acts here; a result of 1 just leaves the screen as it is.
	 */
	public void asyncProcessLoadingFinished ( JSONObject json )
	{
		boolean error	= true;
		
		try {
			if (json.getInt("result") == 1) {
				error = false;
			}
			
		} catch (Exception e) {}
		
		if (error) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.my_profile_dialog_error_msg)
				.setTitle(R.string.my_profile_dialog_error_title);
			
			alert.setPositiveButton(R.string.my_profile_dialog_error_ok, new DialogInterface.OnClickListener () {
				public void onClick (DialogInterface dialog, int id ) {
					initLoadingProfile();
				}
			});
			
			alert.setNegativeButton(R.string.my_profile_dialog_error_cancel, new DialogInterface.OnClickListener () {
				public void onClick (DialogInterface dialog, int id ) {
					finish();
				}
			});
			
			alert.create().show();
		}
	}
	
	/**
	 * The progress dialog opens when the task is constructed, not when it is executed.
	 * doInBackground ignores its arguments and calls Api on a worker thread, and onPostExecute
	 * dismisses the dialog on the UI thread before passing on the result.
	 */
	public class asyncProcessLoad extends AsyncTask<String, JSONObject, JSONObject>
	{
		private ProgressDialog dialog;
		
		public asyncProcessLoad ( Context context )
		{
			dialog = ProgressDialog.show(context, null, getString(R.string.my_profile_wait_while_loading));
		}
		
		@Override
		protected JSONObject doInBackground ( String ... arg0 )
		{
			final Api api = new Api();
			return api.getUserData();
		}
		
		protected void onPostExecute(JSONObject result)
		{
			dialog.dismiss();
			asyncProcessLoadingFinished(result);
		}
	}
	
	public void showUserData ( JsonObject json )
	{
		try
		{
			Log.i(TAG, json.toString());
			
			LinearLayout main = (LinearLayout) findViewById(R.id.my_profile_content);
			main.setVisibility(View.VISIBLE);
			
			TextView username	= (TextView) findViewById(R.id.my_profile_username);
			TextView userid	= (TextView) findViewById(R.id.my_profile_userid);
			
			username.setText(json.get("username").getAsString());
			userid.setText(json.get("userid").getAsString());
			
			LinearLayout address	= (LinearLayout) findViewById(R.id.my_profile_adress);
			TextView notAddress = (TextView) findViewById(R.id.my_profile_adress_not);
			TextView name		= (TextView) findViewById(R.id.my_profile_adress_name);
			TextView street		= (TextView) findViewById(R.id.my_profile_adress_street);
			TextView city		= (TextView) findViewById(R.id.my_profile_adress_city);
			
			// A profile counts as having an address when any single name or address field is
			// non-empty; otherwise only the "no address" text is shown.
			if (adressGiven(json))
			{
				address.setVisibility(View.VISIBLE);
				notAddress.setVisibility(View.GONE);
				JsonObject jsonAddress = json.get("address").getAsJsonObject();
				
				// The name comes from the top-level firstname and lastname, but street, zip and
				// city come from the nested "address" object. For example, zip "12345" and city
				// "Springfield" show as "12345 Springfield".
				name.setText(json.get("firstname").getAsString() + " " + json.get("lastname").getAsString());
				street.setText(jsonAddress.get("street").getAsString());
				city.setText(jsonAddress.get("zip").getAsString()+ " " + jsonAddress.get("city").getAsString());
			}
			else
			{
				address.setVisibility(View.GONE);
				notAddress.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Returns true at the first non-empty field, checked in the order firstname, lastname, street,
	 * city, zip. For example, firstname "Ann" returns true without reading "address". With both
	 * names empty and no "address", getAsJsonObject fails on null and the caught exception gives
	 * false. A missing firstname key also gives false, even when street is set.
	 */
	protected boolean adressGiven ( JsonObject json )
	{
		try
		{
			if (json.get("firstname").getAsString().length() > 0) return true;
			if (json.get("lastname").getAsString().length() > 0) return true;
				
			JsonObject jsonAddress = json.get("address").getAsJsonObject();
				
			if (jsonAddress.get("street").getAsString().length() > 0) return true;
			if (jsonAddress.get("city").getAsString().length() > 0) return true;
			if (jsonAddress.get("zip").getAsString().length() > 0) return true;
		}
		catch (Exception e) {}
		return false;
	}

}
