/*
 * Base activity that sends the user to the login screen and routes them by the state of their
 * account. On each resume, a screen that requires login starts Login and finishes itself if no
 * account is stored. The inner task fetches the account state off the main thread and hands the
 * JSON to accountChecked on the main thread. accountChecked then opens Information, CallOption or
 * Home and finishes the current screen. canShowInformation stops the Information screen from
 * reopening itself with the type it already shows.
 */
package com.dralavia.telmy.elements;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.activities.Information;
import com.dralavia.telmy.activities.account.Login;
import com.dralavia.telmy.activities.telephonie.CallOption;
import com.dralavia.telmy.others.Api;

import org.json.JSONObject;

public class TelmyActivity extends AppCompatActivity {

    protected static String TAG = "TelmyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception from these action bar calls is swallowed, for example when the theme gives
        // no action bar and getSupportActionBar returns null, so creation still goes on.
        try {
            getSupportActionBar().setIcon(R.drawable.earth);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        } catch (Exception e) {
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Subclasses override this to return false for screens that must open without an account.
     */
    public boolean userMustLoginForActivity() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check runs on every resume, not only on creation, so a screen reached again after
        // logout also redirects; finish keeps Back from returning to it.
        if(userMustLoginForActivity()) {
            if (!Telmy.hasAccount()) {
                Intent intent = new Intent(this, Login.class);
                startActivity(intent);
                finish();
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inner, not static, so that onPostExecute can call the enclosing activity's accountChecked.
     */
    public class asyncProcessAccountCheck extends AsyncTask<String, JSONObject, JSONObject> {

        public asyncProcessAccountCheck(Context context) {
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            // Runs on a background thread; the returned JSON reaches onPostExecute on the main
            // thread.
            Api api = new Api();
            return api.checkAccount();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            accountChecked(result);
        }
    }

    /**
     * Checks run in order: codes 0, 1001 and 1002 each open Information with their own type,
     * unless canShowInformation refuses. Any other code falls to the CallOption and Home checks.
     * For example, code 5 with no connection choice made, while on Home, opens CallOption; with a
     * choice made, while on CallOption, it opens Home. A null result or a missing "result" key
     * throws, the catch ignores it, and nothing happens.
     */
    public void accountChecked(JSONObject JSONresult) {
        String currentActivityClassname = this.getClass().getSimpleName();

        try {
            if((JSONresult.getInt("result") == 0)) {
                if (canShowInformation(this, Information.EXT_ACCOUNT_NOT_EXIST)) {
                    Intent intent = new Intent(this, Information.class);
                    intent.putExtra(Information.TYPE, Information.EXT_ACCOUNT_NOT_EXIST);
                    startActivity(intent);
                    finish();
                }
            } else if((JSONresult.getInt("result") == 1001)) {
                if (canShowInformation(this, Information.EXT_CALL_REGISTRATION_STEP2)) {
                    Intent intent = new Intent(this, Information.class);
                    intent.putExtra(Information.TYPE, Information.EXT_CALL_REGISTRATION_STEP2);
                    startActivity(intent);
                    finish();
                }
            } else if((JSONresult.getInt("result") == 1002)) {
                if (canShowInformation(this, Information.EXT_CALL_APP_USENOTALLOWED)) {
                    Intent intent = new Intent(this, Information.class);
                    intent.putExtra(Information.TYPE, Information.EXT_CALL_APP_USENOTALLOWED);
                    startActivity(intent);
                    finish();
                }
            } else if (!Telmy.hasAccountChooseConnect() && !(currentActivityClassname.equalsIgnoreCase("calloption")) ) {
                    Intent intent = new Intent(this, CallOption.class);
                    startActivity(intent);
                    finish();
            } else if (Telmy.hasAccountChooseConnect() && (currentActivityClassname.equalsIgnoreCase("calloption")) ) {
                Intent intent = new Intent(this, Home.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns false only when the given context's simple class name is Information and that screen
     * already shows this type. For example, Information showing EXT_ACCOUNT_NOT_EXIST, asked for
     * the same type again, gets false, so it does not restart itself in a loop.
     */
    public static boolean canShowInformation(Context v, int type) {
        String currentClassname = v.getClass().getSimpleName();
        Log.i(TAG, currentClassname + " - " + Information.getCurrentType() + " - " + type);
        if(!currentClassname.equalsIgnoreCase("Information")) return true;
        if(currentClassname.equalsIgnoreCase("Information") && !(Information.getCurrentType() == type) ) return true;
        return false;
    }
}
