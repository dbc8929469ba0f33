package com.dralavia.telmy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.dralavia.telmy.activities.account.Login;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.host.ApiServer;
import com.dralavia.telmy.host.Phone;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: accounts at the server stand-in and logging in through the Login screen. */
public class Users {

    public static final String PASSWORD = "Secret1";

    public static ApiServer.Account create(boolean activated) throws Exception {
        Phone.boot();
        ApiServer.Account a = ApiServer.addAccount(UUID.randomUUID().toString().substring(0, 8) + "@example.org", PASSWORD, activated);
        a.phone = "+4917012345678";
        return a;
    }

    /** Starts the app, logs in on the Login screen and returns the screen that follows (or null). */
    public static Activity login(String email, String password) throws Exception {
        Login login = (Login) Phone.launch();
        ((EditText) login.findViewById(R.id.loginFieldUsername)).setText(email);
        ((EditText) login.findViewById(R.id.loginFieldPassword)).setText(password);
        login.doLogin(null);
        Phone.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return Phone.follow();
    }

    /** True once the latest dialog shows this message. */
    public static boolean dialogShows(int message) {
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && RuntimeEnvironment.getApplication().getString(message).equals(AccountTest.dialogText());
    }

    /** Waits until the app's server calls are answered and the answers handled. */
    public static void settle() throws Exception {
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) Client.getClient(null).callFactory()).dispatcher();
        Phone.await(() -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new activated account with a chosen connection type, logged in on Home. */
    public static <T extends Activity> T atHome(ApiServer.Account a) throws Exception {
        Telmy.prefs.edit().putString("connectType", "gsm").commit();
        return (T) login(a.email, PASSWORD);
    }
}
