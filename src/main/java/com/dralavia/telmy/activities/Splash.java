package com.dralavia.telmy.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.activities.account.Login;

/**
 * Launcher: opens Login when no account is stored, else Home. The instance is kept for screens
 * that start activities from it.
 */
public class Splash extends Activity {

	protected static Splash context;

	public static Splash getContext() {
		return context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		startActivity(new Intent(this, Telmy.hasAccount() ? Home.class : Login.class));
		finish();
	}
}
