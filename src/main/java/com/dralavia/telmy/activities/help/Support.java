/*
 * Shows the support screen and starts the two contact actions its views trigger: a phone call to a
 * fixed number and a prefilled support email. onCreate sets the layout, title, action bar and
 * navigation drawer and resets the shared "Navigate" preference. writeEmail gathers the stored
 * login and customer id plus app, Android and device details into the mail body and lets the user
 * pick an email app. onActivityResult receives that chooser's result under SUPPORT_REQUEST_EMAIL
 * but only passes it on to the base class.
 */
package com.dralavia.telmy.activities.help;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.elements.TelmyActivityNavigation;
import com.dralavia.telmy.others.Utility;

public class Support extends TelmyActivityNavigation {

    protected static String TAG = "Support";

    /**
     * Set in onCreate; writeEmail reaches the application context through it via getContext.
     */
    protected static Support context;

    public static Support getContext() {
        return context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.support);

        setTitle(getString(R.string.support_title));

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(Telmy.getContext());
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("Navigate", "0");
        // The same "Navigate" reset the other help screens perform, here done after super.onCreate
        // and the layout setup.
        prefsEditor.apply();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.support);

        this.createNavigationDrawer();
    }


    /**
     * The unused View parameter matches the signature Android requires for click handlers named in
     * a layout.
     */
    public void callSupportViaPhone(View v) {
        String phoneNumberString = "0180 555 01 23";
        Uri uri = Uri.parse("tel:" + phoneNumberString);
        // ACTION_CALL places the call without showing the dialer first, and needs the CALL_PHONE
        // permission; without it the dialer opens with the number.
        Intent i = new Intent(Intent.ACTION_CALL, uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch (SecurityException e) {
            startActivity(new Intent(Intent.ACTION_DIAL, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }


    /**
     * Request code sent with the chooser; it comes back as requestCode in onActivityResult.
     */
    public static final int SUPPORT_REQUEST_EMAIL = 12002;

    public void writeEmail(View v) {

        // get account and device data
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getContext().getApplicationContext());
        // Missing entries default to empty strings, so the body still shows its labels with blank
        // values.
        String customerId = prefs.getString("identityUserID", "");
        String loginUsername = prefs.getString("loginUsername", "");

        String manufacturer = Build.MANUFACTURER;
        String phoneModel = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        String app_ver = Telmy.getApplicationVersionName(Telmy.getContext());

        String emailText = "Login:            " + loginUsername + " \n"
                + "Kundennr.:        " + customerId + " \n"
                + "-----------------------------------\n"
                + "App Version:      " + Telmy.getApplicationName(Telmy.getContext()) + " " + app_ver + "\n"
                + "Android Version:  " + androidVersion + "\n"
                + "Ger\u00e4t:            " + manufacturer + " " + phoneModel + " \n\n";

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Supportanfrage - Android telmy App");
        i.putExtra(Intent.EXTRA_TEXT, emailText);
        i.setType("message/rfc822");
        try {
            // The chooser makes the user pick an app each time; if nothing can handle the intent,
            // the ActivityNotFoundException below is caught and a toast is shown instead.
            startActivityForResult(Intent.createChooser(i, getString(R.string.support_choose_email_client)), SUPPORT_REQUEST_EMAIL);

        } catch (ActivityNotFoundException ex) {
            // No email client, just show message and return
            Utility.showToast(this, getString(R.string.support_no_email_client));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request code is handled here, so email results reach only the base class.
        super.onActivityResult(requestCode, resultCode, data);

    }

}
