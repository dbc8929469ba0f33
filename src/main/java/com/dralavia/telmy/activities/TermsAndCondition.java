/*
 * Loads the terms text from the server and puts it into the screen's text view once the
 * asynchronous answer arrives. The stored login name and password are lower-cased and SHA-1
 * hashed, as Login does, before they are sent. Without an account both default to empty strings.
 * Because userMustLoginForActivity returns false, the screen opens without a stored account.
 */
package com.dralavia.telmy.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
import com.dralavia.telmy.elements.TelmyActivity;
import com.dralavia.telmy.others.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the terms and conditions ("agb") from the server; reachable from Register without an account.
 */
public class TermsAndCondition extends TelmyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_and_condition);
		setTitle(R.string.terms_title);

		// These are the plain values Login.loginResponse stores; missing keys give "", which is
		// still hashed and sent.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
		String user = prefs.getString("loginUsername", "");
		String pass = prefs.getString("loginPassword", "");
		Service service = Client.getClient(this).create(Service.class);
		service.getAGB(Utility.sha1(user.toLowerCase()), Utility.sha1(pass.toLowerCase())).enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				JsonObject res = response.body();
				// A null body, such as after an error status, or a body without "agb" leaves the
				// text view as the layout sets it.
				if (res != null && res.has("agb")) {
					((TextView) findViewById(R.id.terms_text)).setText(res.get("agb").getAsString());
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				// A network failure is only logged, and the screen keeps its layout text.
				Log.d("Error", t.getMessage());
			}
		});
	}

	@Override
	public boolean userMustLoginForActivity() {
		// false lets Register open this screen before anyone has logged in.
		return false;
	}
}
