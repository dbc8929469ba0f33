/*
 * Robolectric tests for the account flow: launch routing, login outcomes, register form checks and
 * server errors, the activation round trip through a mail link, the terms screen, accountChecked
 * routing, the drawer and logout. They drive the screens through the helpers Phone, Users and
 * ApiServer. Phone.await waits until an asynchronous condition holds, and ApiServer.outage makes
 * the server fail until it is set back to 0. Tests read and write Telmy.prefs directly to set up
 * or check the stored account.
 */
package com.dralavia.telmy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.activities.Information;
import com.dralavia.telmy.activities.TermsAndCondition;
import com.dralavia.telmy.activities.account.Login;
import com.dralavia.telmy.activities.account.Register;
import com.dralavia.telmy.activities.account.Settings;
import com.dralavia.telmy.activities.telephonie.CallOption;
import com.dralavia.telmy.host.ApiServer;
import com.dralavia.telmy.host.Phone;
import com.dralavia.telmy.receiver.ExternalCalls;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Message of the most recent alert dialog, where the login and register errors appear.
     */
    static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startWithoutAccountShowsLogin() throws Exception {
        // With no stored credentials the launch routes to Login; the field lookup proves the login
        // layout was loaded.
        Activity first = Phone.launch();
        assertTrue(first instanceof Login);
        assertNotNull(first.findViewById(R.id.loginFieldUsername));
    }

    @Test
    public void startWithAccountShowsHome() throws Exception {
        // Storing only the name and the password is enough for the launch to count as having an
        // account.
        Telmy.prefs.edit().putString("loginUsername", "a@example.org").putString("loginPassword", "x").commit();
        assertTrue(Phone.launch() instanceof Home);
    }

    @Test
    public void loginStoresAccountAndOpensCallOption() throws Exception {
        // The true flag gives an activated account; with false, the test below lands on the
        // not-activated Information screen.
        ApiServer.Account a = Users.create(true);
        Activity next = Users.login(a.email, Users.PASSWORD);
        assertTrue(next instanceof CallOption);
        assertEquals(a.email, Telmy.getUsername());
        assertEquals(String.valueOf(a.customerNo), Telmy.getCustomerId());
        assertEquals(a.sipUsername, Telmy.prefs.getString("namePref", ""));
        assertEquals(a.sipPassword, Telmy.prefs.getString("passPref", ""));
        // The domain comes from the server's sipDomain field, not from anything typed in.
        assertEquals("127.0.0.1", Telmy.prefs.getString("domainPref", ""));
    }

    @Test
    public void loginWithChosenConnectionOpensHome() throws Exception {
        assertTrue(Users.atHome(Users.create(true)) instanceof Home);
    }

    @Test
    public void wrongPasswordShowsErrorAndStoresNothing() throws Exception {
        ApiServer.Account a = Users.create(true);
        // login returns null here because no next screen is started.
        assertNull(Users.login(a.email, "wrong-password"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_error), dialogText());
        // The refused login stores nothing, so no account exists afterwards.
        assertFalse(Telmy.hasAccount());
    }

    @Test
    public void notActivatedAndNotAllowedLeadToInformation() throws Exception {
        ApiServer.Account a = Users.create(false);
        Activity info = Users.login(a.email, Users.PASSWORD);
        assertTrue(info instanceof Information);
        // Type 2 stands for the not-activated case and type 3, below, for an account whose app use
        // is refused.
        assertEquals(2, Information.getCurrentType());
        assertEquals(a.email, ((TextView) info.findViewById(R.id.email)).getText().toString());

        ApiServer.Account b = Users.create(true);
        // The flag is changed after creation, so the server reads it at login time.
        b.appAllowed = false;
        // The 1001 answer stored the first account, so it is cleared before the second login.
        Telmy.logout();
        assertTrue(Users.login(b.email, Users.PASSWORD) instanceof Information);
        assertEquals(3, Information.getCurrentType());
    }

    /**
     * Opens Register from Login's button, fills every field and submits; pass1 and pass2 go to the
     * password and its confirmation.
     */
    static Register registerForm(String email, String pass1, String pass2, String phone, boolean agb) throws Exception {
        ((Login) Phone.launch()).showRegister(null);
        Register r = Phone.follow();
        ((EditText) r.findViewById(R.id.registerFieldEmail)).setText(email);
        ((EditText) r.findViewById(R.id.registerFieldPassword)).setText(pass1);
        ((EditText) r.findViewById(R.id.registerFieldPasswordConfirm)).setText(pass2);
        ((EditText) r.findViewById(R.id.registerFieldPhone)).setText(phone);
        ((CheckBox) r.findViewById(R.id.registerFieldAgb)).setChecked(agb);
        r.doRegister(null);
        return r;
    }

    @Test
    public void registerFormListsEachError() throws Exception {
        // Every field is invalid at once, so all five messages must appear in one dialog.
        registerForm("a@b", "123", "456", "0170", false);
        String errors = dialogText();
        for (int id : new int[]{R.string.register_error_email_to_short, R.string.register_error_password_to_short,
                R.string.register_error_password_not_confirmed, R.string.register_error_phone_to_short, R.string.register_error_agb}) {
            assertTrue(errors, errors.contains(RuntimeEnvironment.getApplication().getString(id)));
        }
        // a long enough address is checked for its form
        registerForm("not-an-address", "Secret1", "Secret1", "+4917012345678", true);
        assertTrue(dialogText().contains(RuntimeEnvironment.getApplication().getString(R.string.register_error_invalid_email)));
        // The password is long enough this time, so its error must be absent.
        assertFalse(dialogText().contains(RuntimeEnvironment.getApplication().getString(R.string.register_error_password_to_short)));
        // the server refuses an address it already knows: its errors are listed, nothing is stored
        registerForm(Users.create(true).email, "Secret1", "Secret1", "+4917012345678", true);
        // The server's own error text follows the register error heading, which opens the dialog.
        assertTrue(Phone.await(() -> dialogText().contains("This e-mail address is already registered.")));
        assertTrue(dialogText().startsWith(RuntimeEnvironment.getApplication().getString(R.string.register_error_while_registrer)));
        assertFalse(Telmy.hasAccount());
    }

    /** A new user: register, follow the activation link, check the status, choose VoIP, reach Home. */
    @Test
    public void newUserRegistersActivatesAndReachesHome() throws Exception {
        // nanoTime makes the address new on each run, so the server does not know it yet.
        String email = "new" + System.nanoTime() + "@example.org";
        // characters that mean something in a URL reach the server as typed
        registerForm(email, "Se/cr?et1", "Se/cr?et1", "+4917012345678", true);
        Phone.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Information step2 = Phone.follow();
        assertEquals(2, Information.getCurrentType());
        assertEquals(email, ((TextView) step2.findViewById(R.id.email)).getText().toString());
        assertEquals(email, Telmy.getUsername());

        // not yet activated: checking the status keeps the user on this screen
        step2.checkStatus(null);
        // A dialog that was shown and is closed again marks the finished status check.
        Phone.await(() -> ShadowAlertDialog.getLatestDialog() != null && !ShadowAlertDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // the activation mail's link leads back into the app
        HttpURLConnection link = (HttpURLConnection) new URL(ApiServer.activationLink(email)).openConnection();
        link.setInstanceFollowRedirects(false);
        // The link answers with a redirect, and its Location header is handed to ExternalCalls as
        // a VIEW intent.
        assertEquals(302, link.getResponseCode());
        Robolectric.buildActivity(ExternalCalls.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link.getHeaderField("Location")))).setup();
        Information activated = Phone.follow();
        assertEquals(Information.EXT_CALL_REGISTRATION_ACTIVATED, Information.getCurrentType());

        activated.checkStatus(null);
        Phone.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        CallOption option = Phone.follow();
        option.chooseVoIP(null);
        // Choosing VoIP stores "voip" under connectType before Home opens.
        assertEquals("voip", Telmy.prefs.getString("connectType", ""));
        assertTrue(Phone.follow() instanceof Home);
    }

    @Test
    public void registerWithoutServerAnswerShowsTheError() throws Exception {
        // Runs once with each outage value; the finally block resets it so later tests get
        // answers.
        for (int outage : new int[]{503, -1}) {
            ShadowAlertDialog.reset();
            ApiServer.outage = outage;
            try {
                registerForm("new" + System.nanoTime() + "@example.org", "Secret1", "Secret1", "+4917012345678", true);
                assertTrue(Phone.await(() -> Users.dialogShows(R.string.register_error_while_registrer)));
            } finally {
                ApiServer.outage = 0;
            }
        }
        assertFalse(Telmy.hasAccount());
    }

    @Test
    public void termsShowTheServersText() throws Exception {
        Register r = Robolectric.buildActivity(Register.class).setup().get();
        Phone.boot();
        r.showTermsAndCondition(null);
        TermsAndCondition terms = Phone.follow();
        TextView text = terms.findViewById(R.id.terms_text);
        // The text arrives through an asynchronous callback, so the test waits for it.
        assertTrue(Phone.await(() -> text.getText().toString().startsWith("Terms and conditions")));
    }

    @Test
    public void accountCheckedRoutesByResult() throws Exception {
        Telmy.prefs.edit().putString("loginUsername", "a@example.org").putString("loginPassword", "x").commit();
        // Each pair is a result code and the Information.TYPE extra it must produce; result 0
        // gives -1.
        int[][] cases = {{0, -1}, {1001, 2}, {1002, 3}};
        for (int[] c : cases) {
            Home home = Robolectric.buildActivity(Home.class).create().get();
            home.accountChecked(new JSONObject().put("result", c[0]));
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(Information.class.getName(), next.getComponent().getClassName());
            assertEquals(c[1], next.getIntExtra(Information.TYPE, 0));
            // Each route also finishes Home, so the user cannot go back to it.
            assertTrue(home.isFinishing());
        }
        // 1 without a connection type asks for one; from CallOption with one, Home follows
        Home home = Robolectric.buildActivity(Home.class).create().get();
        home.accountChecked(new JSONObject().put("result", 1));
        assertEquals(CallOption.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Any stored connectType counts as chosen, so CallOption moves on to Home.
        Telmy.prefs.edit().putString("connectType", "gsm").commit();
        CallOption option = Robolectric.buildActivity(CallOption.class).create().get();
        option.accountChecked(new JSONObject().put("result", 1));
        assertEquals(Home.class.getName(), shadowOf(option).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void externalCallsWithoutActivationOpensHome() throws Exception {
        Robolectric.buildActivity(ExternalCalls.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telmy://news"))).setup();
        assertEquals(Home.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerShowsUserAndOpensEntries() throws Exception {
        ApiServer.Account a = Users.create(true);
        Home home = Users.atHome(a);
        assertEquals(a.email, ((TextView) home.findViewById(R.id.username)).getText().toString());
        // The customer number is zero-padded to six digits, so 42 shows as " 000042" after the
        // label.
        assertEquals(home.getString(R.string.my_profile_customer_no) + String.format(" %06d", a.customerNo),
                ((TextView) home.findViewById(R.id.userId)).getText().toString());
        assertEquals("Version: 1.0", ((TextView) home.findViewById(R.id.appInfo)).getText().toString());
        home.showSettings(null);
        assertEquals(Settings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutAfterConfirmClearsAccountAndOpensLogin() throws Exception {
        Home home = Users.atHome(Users.create(true));
        home.logout(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirm button posted before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(Telmy.hasAccount());
        // Logout also empties the customer id and the SIP name, not only the login.
        assertEquals("", Telmy.getCustomerId());
        assertEquals("", Telmy.prefs.getString("namePref", ""));
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
