/*
 * Registers a new account. doRegister reads the email, both password fields, the phone number and
 * the terms checkbox, and checks them locally. Every problem goes into one dialog; if there are
 * none, register sends everything as path segments of a single Retrofit URL. On result 1 the new
 * email and password become the stored login, and saveSettingsAndNext opens the second
 * registration step. Server-side errors are listed in a dialog. asyncProcessRegister with
 * responseLoaded does the same job through Api with org.json types.
 */
package com.dralavia.telmy.activities.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.activities.Information;
import com.dralavia.telmy.activities.Splash;
import com.dralavia.telmy.activities.TermsAndCondition;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
import com.dralavia.telmy.others.Api;
import com.dralavia.telmy.others.Config;
import com.dralavia.telmy.others.DeviceUuidFactory;
import com.dralavia.telmy.others.Utility;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Register extends Activity {
	private static String TAG = "Register";
	
	protected static Register context = null;
	
	static JSONObject _json;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		Log.i(TAG, "onCreate");
		setContentView (R.layout.register);
		
		// Gives focus to the main layout so that no input field holds it when the screen opens.
		findViewById(R.id.mainLayout).requestFocus();
	}
	
	@Override
	public void onBackPressed () {
		finish();
	}
	
	public void doRegister(View v) {
		EditText em = (EditText)findViewById(R.id.registerFieldEmail);
		String email = em.getText().toString();

		EditText p1 = (EditText)findViewById(R.id.registerFieldPassword);
		String pass1 = p1.getText().toString();

		EditText p2 = (EditText)findViewById(R.id.registerFieldPasswordConfirm);
		String pass2 = p2.getText().toString();

		EditText p3 = (EditText)findViewById(R.id.registerFieldPhone);
		String phone1 = p3.getText().toString();

		CheckBox agbCheck =(CheckBox)findViewById(R.id.registerFieldAgb);
		boolean agb = agbCheck.isChecked();

		// The keyboard is hidden for each field's window before any error dialog can appear over
		// it.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(em.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(p1.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(p2.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(p3.getWindowToken(), 0);

		ArrayList<String> errors = new ArrayList<String>();

		boolean neverValid = false;

		if (email.length() < 6) {
			errors.add(getString(R.string.register_error_email_to_short));
			neverValid = true;
		}

		if (pass1.length() < 6) {
			errors.add(getString(R.string.register_error_password_to_short));
		}

		if (!pass1.equals(pass2)) {
			errors.add(getString(R.string.register_error_password_not_confirmed));
		}

		// Only the length is checked, at least 11 characters; the characters themselves are not.
		if (phone1.length() < 11) {
			errors.add(getString(R.string.register_error_phone_to_short));
		}

		if (!agb) {
			errors.add(getString(R.string.register_error_agb));
		}

		Pattern emailPattern = Patterns.EMAIL_ADDRESS;

		if( !neverValid ) {
			if (!emailPattern.matcher(email).matches()) {
				errors.add(getString(R.string.register_error_invalid_email));
			}
		}

		if( errors.size() > 0 )
		{
			// Each error gets a "- " prefix, with line breaks between errors but none after the
			// last. For example, two errors give "- A\n- B".
			int counter = 0;
			String errorS = "";

			for( String currentError : errors )
			{
				errorS += "- " + currentError;

				if( counter < errors.size()-1 )
				{
					errorS += "\n";
				}

				counter++;
			}

			showErrorMessage( getString(R.string.register_error_title) + "\n\n" + errorS, "" );
		}else{
			// agb is passed as true because this branch is reached only when the checkbox is
			// checked; an unchecked box adds an error above.
			register(email,pass1,pass2,phone1,true);
		}
	}


	private void register(final String email, final String password1, String password2, String phone, Boolean agb){
		final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());

		String username = mPrefs.getString("loginUsername", "");
		String password = mPrefs.getString("loginPassword", "");

		Service service = Client.getClient(this).create(Service.class);
		// The terms flag becomes "1" or "0" in the URL. The device id comes from
		// DeviceUuidFactory.
		String ag = agb.booleanValue()?"1":"0";
		DeviceUuidFactory f = new DeviceUuidFactory(Telmy.getContext());
		String uuid = f.getDeviceUuid().toString();
		// The values the user typed are Uri.encode'd so that a "/" cannot split a path segment.
		// The UUID and the SHA-1 hashes of the previously stored, lowercased login are inserted as
		// they are.
		Call<JsonObject> call = service.register(Config.API_URI + "account/register-user" +
				"/email/"+Uri.encode(email)+
				"/password1/"+Uri.encode(password1)+
				"/password2/"+Uri.encode(password2)+
				"/agb/"+ag+
				"/phone1/"+Uri.encode(phone)+
				"/device/Android/"+
				"/deviceSerial/"+uuid+
				"/username/"+Utility.sha1(username.toLowerCase())+
				"/password/"+Utility.sha1(password.toLowerCase()));
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				try {
					JsonObject res = response.body();

					if (res.get("result").getAsInt() == 1) {
						// the new account is the one every following screen works with
						SharedPreferences.Editor editor = mPrefs.edit();
						// Stored exactly as typed; later requests such as MyProfile's lowercase
						// and hash them.
						editor.putString("loginUsername", email);
						editor.putString("loginPassword", password1);
						editor.commit();
					}
					registerResponse(res);
				} catch (Exception e) {
					// no answer (an HTTP error) or one without a result
					e.printStackTrace();
					showErrorMessage(getString(R.string.register_error_while_registrer), null);
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				Log.d("Error", t.toString());
				showErrorMessage(getString(R.string.register_error_while_registrer), null);
			}
		});
	}

	/**
	 * A result of 1 moves on to the next step. Otherwise the server's "errors" array is joined in
	 * the same "- " format as the local errors. A missing or non-array "errors" falls back to the
	 * generic message.
	 */
	public void registerResponse(JsonObject jr){
		Log.i(TAG, jr.toString());

		try {
			if(jr.get("result").getAsInt() == 1){
				saveSettingsAndNext();
			}else {
				JsonArray errors = jr.get("errors").getAsJsonArray();

				String errorS = "";

				for (int i = 0; i < errors.size(); i++) {
					errorS += "- " + errors.get(i).getAsString();

					if (i < errors.size() - 1) {
						errorS += "\n";
					}
				}

				showErrorMessage(getString(R.string.register_error_while_registrer) + "\n\n" + errorS, null);
			}
		} catch (Exception e) {

			showErrorMessage(getString(R.string.register_error_while_registrer), null);

		}

	}
	
	/**
	 * Does the same as registerResponse for the org.json reply that asyncProcessRegister delivers.
	 */
	public void responseLoaded ( JSONObject result )
	{
		Log.i(TAG, result.toString());
		
		try {
			if( result.getInt("result") == 1 ) {
				saveSettingsAndNext();
			} else {
				JSONArray errors = result.getJSONArray("errors");
				
				String errorS = "";
				
				for( int i = 0; i<errors.length(); i++ ) {
					errorS += "- " + errors.getString(i);
					
					if( i<errors.length()-1 ) {
						errorS += "\n";	
					}
				}
				
				showErrorMessage ( getString(R.string.register_error_while_registrer) + "\n\n" + errorS, null );
			}			
		} catch (Exception e) {
		
			showErrorMessage ( getString(R.string.register_error_while_registrer), null );
			
		}
		
	}

	protected void saveSettingsAndNext()
	{
		// The Information screen is started through the context that Splash.getContext() returns,
		// so that context must not be null here. This screen then finishes, and Back does not come
		// back to the form.
		Intent intent	= new Intent ();
		intent.setClass( this, Information.class );
		intent.putExtra(Information.TYPE, Information.EXT_CALL_REGISTRATION_STEP2);
		
		Splash.getContext().startActivity(intent);
		
		finish ();
	}
	private void showErrorMessage(String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if( title == "" ) {
			builder.setTitle(getString(R.string.error_title));
		}else{
			builder.setTitle(title);
		}

		// setCancelable(false) keeps Back and outside taps from closing the dialog; only OK
		// dismisses it.
		builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showTermsAndCondition(View v) {
		Log.i(TAG, "showTermsAndCondition");
		Intent intent = new Intent(this, TermsAndCondition.class);
		
		startActivity ( intent );
	}
	
	/**
	 * The setters return this so they can be chained. setAgb can only turn the flag on, and it
	 * defaults to false. doInBackground sends the fields, not its varargs, so the setters must be
	 * called before execute.
	 */
	public class asyncProcessRegister extends AsyncTask < String, JSONObject, JSONObject >
	{
		protected String email;
		protected String password;
		protected String passwordConfirm;
		protected String phone;
		
		protected boolean agb;
		
		private ProgressDialog dialog;
		
		public asyncProcessRegister ( Context context )
		{
			dialog = ProgressDialog.show(context, null, getString(R.string.register_wait_while_register));
		}
		
		public asyncProcessRegister setEmail ( String email )
		{
			this.email = email;
			return this;
		}
		
		public asyncProcessRegister setPassword ( String password )
		{
			this.password = password;
			return this;
		}
		
		public asyncProcessRegister setPasswordConfirm ( String passwordConfirm )
		{
			this.passwordConfirm = passwordConfirm;
			return this;
		}
		
		public asyncProcessRegister setPhone ( String phone )
		{
			this.phone = phone;
			return this;
		}
		
		public asyncProcessRegister setAgb ()
		{
			this.agb = true;
			return this;
		}		
		
		@Override
		protected JSONObject doInBackground ( String ... arg0 )
		{
			final Api api = new Api();
			
			return api.register(this.email, this.password, this.passwordConfirm, this.agb, this.phone);
		}
		
		protected void onPostExecute(JSONObject result)
		{
			dialog.dismiss();
			
			responseLoaded(result);
		}
	}
}
