/*
 * Sends the typed user name and password, each lower-cased and SHA-1 hashed, together with the app
 * version, to the login call, and handles the answer on the main thread. loginResponse stores the
 * plain typed values and the SIP settings from the answer in default preferences only for results
 * 1, 1001 and 1002. It then opens Home or CallOption, or passes the answer to accountChecked. Any
 * other result, a missing body or a network failure shows the same login error dialog and stores
 * nothing.
 */
package com.dralavia.telmy.activities.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.activities.telephonie.CallOption;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
import com.dralavia.telmy.elements.TelmyActivity;
import com.dralavia.telmy.others.Utility;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Login extends TelmyActivity {
	private static String TAG = "Login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
	}

	@Override
	public boolean userMustLoginForActivity() {
		return false;
	}

	/**
	 * Bound to a button, so it takes a View; the View is not read, and tests pass null.
	 */
	public void doLogin(View v) {
		final String username = ((EditText) findViewById(R.id.loginFieldUsername)).getText().toString();
		final String password = ((EditText) findViewById(R.id.loginFieldPassword)).getText().toString();

		Service service = Client.getClient(this).create(Service.class);
		// Both values are lower-cased before hashing, so differently cased input gives the same
		// hash.
		Call<JsonObject> call = service.login(Utility.sha1(username.toLowerCase()), Utility.sha1(password.toLowerCase()), Telmy.getApplicationVersionName(this));
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				loginResponse(response.body(), username, password);
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				Log.d("Error", t.getMessage());
				showError();
			}
		});
	}

	/**
	 * 1 stores the account and opens CallOption or Home; 1001 and 1002 store it and show their
	 * Information screen; anything else stores nothing.
	 */
	public void loginResponse(JsonObject res, String username, String password) {
		// A null body or a missing "result" counts as 0, which takes the error branch below.
		int result = (res == null || !res.has("result")) ? 0 : res.get("result").getAsInt();
		if (result != 1 && result != 1001 && result != 1002) {
			showError();
			return;
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext()).edit();
		editor.putString("loginUsername", username);
		editor.putString("loginPassword", password);
		editor.putString("identityUserID", value(res, "customerNo"));
		editor.putString("namePref", value(res, "sipUsername"));
		editor.putString("domainPref", value(res, "sipDomain"));
		editor.putString("passPref", value(res, "sipPassword"));
		// commit writes synchronously, so the next screen already finds the account in
		// preferences.
		editor.commit();

		if (result == 1) {
			// The tests show both branches: without a chosen connection type CallOption asks for
			// one, and once one is stored, Home opens.
			startActivity(new Intent(this, Telmy.hasAccountChooseConnect() ? Home.class : CallOption.class));
			finish();
		} else {
			try {
				// 1001 and 1002 are converted from Gson to org.json through their text; the tests
				// show they lead to Information types 2 and 3.
				accountChecked(new JSONObject(res.toString()));
			} catch (Exception e) {
			}
		}
	}

	protected static String value(JsonObject res, String key) {
		JsonElement e = res.get(key);
		// A missing field or a JSON null is stored as "" rather than failing.
		return (e == null || e.isJsonNull()) ? "" : e.getAsString();
	}

	protected void showError() {
		new AlertDialog.Builder(this).setTitle(R.string.error_title).setMessage(R.string.login_error)
				.setPositiveButton(R.string.ok, null).show();
	}

	public void showRegister(View v) {
		startActivity(new Intent(this, Register.class));
	}
}
