/*
 * Drives the app's screens under Robolectric against the fake ApiServer and checks what they show.
 * It covers the home info boxes, profile, settings load and save, news, the tariff drill-down,
 * help screens, support intents, the up button and the HTML list tag handler. Each test logs in
 * through Users and reaches a screen either by calling a Home entry method and taking the next
 * started activity from Phone.follow(), or by building the activity directly. The fake server's
 * static outage field is switched on inside try/finally so that a failed assertion cannot leave
 * later tests without a server.
 */
package com.dralavia.telmy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.activities.News;
import com.dralavia.telmy.activities.account.MyProfile;
import com.dralavia.telmy.activities.account.Settings;
import com.dralavia.telmy.activities.help.Faq;
import com.dralavia.telmy.activities.help.Howto;
import com.dralavia.telmy.activities.help.Support;
import com.dralavia.telmy.activities.tariff.TariffDetails;
import com.dralavia.telmy.activities.tariff.Tariffs;
import com.dralavia.telmy.activities.tariff.TariffsDestinations;
import com.dralavia.telmy.elements.FullGridView;
import com.dralavia.telmy.elements.HtmlTagHandler;
import com.dralavia.telmy.host.ApiServer;
import com.dralavia.telmy.host.Phone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Reads the text of the TextView with the given id; a ClassCastException follows if the id
     * names another view type.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Calls the entry method with a null View, as a tap handler would be called, and returns the
     * activity it started. The from argument is not read.
     */
    static <T extends android.app.Activity> T open(android.app.Activity from, java.util.function.Consumer<View> entry) throws Exception {
        entry.accept(null);
        return Phone.follow();
    }

    @Test
    public void homeShowsCreditsNewsAndTopTariffs() throws Exception {
        ApiServer.Account a = Users.create(true);
        a.credits = 1234;
        Home home = Users.atHome(a);
        // Home shows its info boxes only once the server data has arrived, so the test waits for
        // that before reading any values.
        assertTrue(Phone.await(() -> home.findViewById(R.id.home_infoboxes).getVisibility() == View.VISIBLE));
        assertEquals("1234", text(home, R.id.widget_home_my_points_points));
        // With 1234 credits the euro line reads 12.34 followed by three spaces and EUR. The
        // expected value is formatted through String.format so that the decimal separator follows
        // the test's locale.
        assertEquals(String.format("%.2f", 12.34f) + "   EUR", text(home, R.id.widget_home_my_points_euro));
        assertFalse(text(home, R.id.widget_home_my_points_date).isEmpty());
        assertEquals("New low rates to Turkey", text(home, R.id.widget_news_title));
        assertTrue(text(home, R.id.widget_news_text).contains("landline from 1.9 ct./Min."));
        assertEquals("Germany Landline", text(home, R.id.widget_tariffs_row_1_destination));
        // Top tariff rows are checked by position, so the order the server returns must be kept:
        // row 1 is Germany Landline, row 3 is Turkey.
        assertEquals("from   " + String.format("%.2f", 0.9f) + "   ct./Min.", text(home, R.id.widget_tariffs_row_1_tariff));
        assertEquals("Turkey", text(home, R.id.widget_tariffs_row_3_destination));
    }

    @Test
    public void myProfileShowsAddressOrNoAddress() throws Exception {
        ApiServer.Account a = Users.create(true);
        Home home = Users.atHome(a);
        MyProfile profile = open(home, home::showMyProfile);
        assertTrue(Phone.await(() -> text(profile, R.id.my_profile_username).equals(a.email)));
        assertEquals(String.valueOf(a.customerNo), text(profile, R.id.my_profile_userid));
        // A fresh account has no postal address, so the no-address view is visible.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.my_profile_adress_not).getVisibility());

        a.firstname = "Erika";
        a.lastname = "Muster";
        a.street = "Hauptstr. 1";
        a.zip = "10115";
        a.city = "Berlin";
        // Reopening the screen reloads from the server, so fields set on the account object in
        // between appear in the new instance.
        MyProfile again = open(home, home::showMyProfile);
        assertTrue(Phone.await(() -> text(again, R.id.my_profile_adress_name).equals("Erika Muster")));
        assertEquals("10115 Berlin", text(again, R.id.my_profile_adress_city));
        assertEquals(View.GONE, again.findViewById(R.id.my_profile_adress_not).getVisibility());
    }

    @Test
    public void myProfileNotLoadedOffersToLoadAgain() throws Exception {
        Home home = Users.atHome(Users.create(true));
        // Runs the same check once for each of the two outage settings.
        for (int outage : new int[]{503, -1}) {
            // Clears the dialogs Robolectric has recorded so that the previous round's error
            // dialog cannot satisfy this round's check.
            ShadowAlertDialog.reset();
            ApiServer.outage = outage;
            try {
                open(home, home::showMyProfile);
                assertTrue(Phone.await(() -> Users.dialogShows(R.string.my_profile_dialog_error_msg)));
            } finally {
                ApiServer.outage = 0;
            }
        }
    }

    /**
     * The form counts as loaded once its phone number list has two rows; tests must wait for this
     * before reading or changing any checkbox.
     */
    static Settings openSettings(Home home) throws Exception {
        home.showSettings(null);
        Settings settings = Phone.follow();
        LinearLayout numbers = settings.findViewById(R.id.phoneNumbers);
        assertTrue(Phone.await(() -> numbers.getChildCount() == 2));
        return settings;
    }

    @Test
    public void settingsLoadedUnchangedLeaveWithoutSaving() throws Exception {
        ApiServer.Account a = Users.create(true);
        a.announceType = "tariff";
        Home home = Users.atHome(a);
        // connectType is kept in the local preferences, not on the server, so it is set here
        // before the form opens.
        Telmy.prefs.edit().putString("connectType", "voip").commit();
        Settings settings = openSettings(home);
        assertTrue(((CheckBox) settings.findViewById(R.id.connectionType_VoIP)).isChecked());
        // The account's announceType "tariff" maps to the tariff checkbox being on and the
        // duration checkbox being off.
        assertTrue(((CheckBox) settings.findViewById(R.id.announcement_tarif)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.announcement_duration)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.phonenumber_0)).isChecked());
        settings.onBackPressed();
        // Leaving with nothing changed finishes the activity without setting the static
        // Settings.saving flag.
        assertTrue(settings.isFinishing());
        assertFalse(Settings.saving);
    }

    @Test
    public void settingsAskBeforeGsmAndSaveOnLeaving() throws Exception {
        ApiServer.Account a = Users.create(true);
        Home home = Users.atHome(a);
        Telmy.prefs.edit().putString("connectType", "voip").commit();
        Settings settings = openSettings(home);
        CheckBox voip = settings.findViewById(R.id.connectionType_VoIP);
        CheckBox gsm = settings.findViewById(R.id.connectionType_GSM);
        gsm.performClick();
        // Tapping GSM only asks first: VoIP stays checked until the dialog's positive button is
        // pressed.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(voip.isChecked());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posted to the main looper, so the checkboxes have
        // switched before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(gsm.isChecked());
        assertFalse(voip.isChecked());
        ((LinearLayout) settings.findViewById(R.id.phoneNumbers)).getChildAt(1).performClick();
        ((CheckBox) settings.findViewById(R.id.announcement_duration)).setChecked(false);

        settings.onBackPressed();
        // Saving starts on back press. The connection type is written to prefs at once, while the
        // server fields update asynchronously, so they are awaited.
        assertTrue(Settings.saving);
        assertEquals("gsm", Telmy.prefs.getString("connectType", ""));
        // Selecting the second phone row makes +4917012345678 the presentation number on the
        // server.
        assertTrue(Phone.await(() -> a.presentationSipNumber.equals("+4917012345678")));
        // Even with the duration box unchecked, the saved announcement type stays "tariff".
        assertEquals("tariff", a.announceType);
        // the next load shows what was saved
        Settings again = openSettings(home);
        assertTrue(((CheckBox) ((LinearLayout) again.findViewById(R.id.phoneNumbers)).getChildAt(1)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.phonenumber_0)).isChecked());
    }

    @Test
    public void settingsNotLoadedShowTheErrorAndSaveNothing() throws Exception {
        ApiServer.Account a = Users.create(true);
        Users.atHome(a);
        // Builds Settings directly for each outage setting, so the load itself fails instead of
        // the save.
        for (int outage : new int[]{503, -1}) {
            ShadowAlertDialog.reset();
            ApiServer.outage = outage;
            ActivityController<Settings> settings;
            try {
                settings = Robolectric.buildActivity(Settings.class).setup();
                assertTrue(Phone.await(() -> Users.dialogShows(R.string.settings_dialoag_loading_error_message)));
            } finally {
                ApiServer.outage = 0;
            }
            // leaving the form that was never loaded does not save its defaults
            settings.pause();
            assertFalse(Settings.saving);
        }
        Users.settle();
        // After pending work settles, the account still has its initial "all" and "0" values,
        // which proves nothing was written.
        assertEquals("all", a.announceType);
        assertEquals("0", a.disableWelcomePrompt);
    }

    @Test
    public void settingsSaveRefusedOrUnansweredShowsTheErrorAndBackSavesAgain() throws Exception {
        ApiServer.Account a = Users.create(true);
        Settings settings = openSettings(Users.atHome(a));
        ((LinearLayout) settings.findViewById(R.id.phoneNumbers)).getChildAt(1).performClick();
        // the number is no longer the account's: the server refuses the save
        a.phone = "+4917000000000";
        settings.onBackPressed();
        assertTrue(Phone.await(() -> Users.dialogShows(R.string.settings_dialoag_saving_error_message)));
        // A refused save clears the saving flag again and keeps the screen open, so back can
        // retry.
        assertFalse(Settings.saving);
        ShadowAlertDialog.reset();
        ApiServer.outage = -1;
        try {
            // The retry sets saving before the request runs; with the server not answering it ends
            // in the same error dialog and the flag is cleared again.
            settings.onBackPressed();
            assertTrue(Settings.saving);
            assertTrue(Phone.await(() -> Users.dialogShows(R.string.settings_dialoag_saving_error_message)));
        } finally {
            ApiServer.outage = 0;
        }
        assertFalse(Settings.saving);
        assertFalse(settings.isFinishing());
    }

    @Test
    public void newsListsEntriesWithDates() throws Exception {
        Home home = Users.atHome(Users.create(true));
        News news = open(home, home::showNews);
        ListView list = news.findViewById(R.id.overview);
        // The adapter is set only after the news arrive, so both a non-null adapter and three
        // items are awaited.
        assertTrue(Phone.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        Date d = new SimpleDateFormat("yyyy-MM-dd").parse("2025-06-15");
        // The item date shows no year within the current year; otherwise the year follows on a new
        // line. Outside 2025, for example, June 15 is expected as day.month, a newline, then 2025.
        String expected = Calendar.getInstance().get(Calendar.YEAR) == 2025
                ? new SimpleDateFormat("dd.MMM").format(d) : new SimpleDateFormat("dd.MMM\nyyyy").format(d);
        assertEquals(expected, ((org.json.JSONObject) list.getAdapter().getItem(2)).getString("date"));
        assertEquals("Free messages at Christmas", ((org.json.JSONObject) list.getAdapter().getItem(1)).getString("title"));
    }

    @Test
    public void tariffsLettersDestinationsAndDetails() throws Exception {
        Home home = Users.atHome(Users.create(true));
        Tariffs tariffs = open(home, home::showTariffs);
        FullGridView grid = tariffs.findViewById(R.id.overview);
        // The grid holds one cell per initial letter; three letters are expected, with A first.
        assertTrue(Phone.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3));
        View letterA = grid.getAdapter().getView(0, null, grid);
        assertEquals("A", ((TextView) letterA.findViewById(R.id.letter)).getText().toString());
        letterA.performClick();
        TariffsDestinations destinations = Phone.follow();
        LinearLayout rows = destinations.findViewById(R.id.overview);
        assertTrue(Phone.await(() -> rows.getChildCount() == 2));
        View austria = rows.getChildAt(0);
        assertEquals("Austria", ((TextView) austria.findViewById(R.id.destination)).getText().toString());
        austria.performClick();
        TariffDetails details = Phone.follow();
        LinearLayout bands = details.findViewById(R.id.overview);
        assertTrue(Phone.await(() -> bands.getChildCount() > 0));
        // Phone.describe gives the screen's text as one string; it is also used as the assertion
        // message so a failure shows what was on screen.
        String shown = Phone.describe(details);
        assertTrue(shown, shown.contains("Monday to Friday") && shown.contains("Weekend"));
        assertTrue(shown, shown.contains("08:00 - 18:00") && shown.contains("00:00 - 24:00"));
        // Bands show the price as value " / ct./Min." and an extra charge after "+ ", formatted
        // through String.format to match the locale.
        assertTrue(shown, shown.contains(String.format("%.2f", 2.9f) + " / ct./Min.") && shown.contains("+ " + String.format("%.2f", 0.5f)));
    }

    @Test
    public void screensWithoutServerAnswerShowTheErrorOrKeepLoading() throws Exception {
        Users.atHome(Users.create(true));
        ApiServer.outage = 503;
        try {
            // Under outage, Home stays on its loading view and does not open an error dialog,
            // unlike the other screens here.
            Home home = Robolectric.buildActivity(Home.class).setup().get();
            Users.settle();
            assertEquals(View.VISIBLE, home.findViewById(R.id.home_infoboxes_loading).getVisibility());
            Robolectric.buildActivity(News.class).setup();
            assertTrue(Phone.await(() -> Users.dialogShows(R.string.news_error_loading)));
            Robolectric.buildActivity(Tariffs.class).setup();
            assertTrue(Phone.await(() -> Users.dialogShows(R.string.tariffs_dialoag_loading_error_message)));
            ShadowAlertDialog.reset();
            // TariffsDestinations needs the LETTER extra and TariffDetails needs the COUNTRY
            // extra; both are given so the failure comes from the server and not from a missing
            // argument.
            Robolectric.buildActivity(TariffsDestinations.class, new Intent().putExtra(TariffsDestinations.LETTER, "A")).setup();
            assertTrue(Phone.await(() -> Users.dialogShows(R.string.tariffs_dialoag_loading_error_message)));
            ShadowAlertDialog.reset();
            // Switches to the other outage setting so that the details screen is checked under
            // both of them.
            ApiServer.outage = -1;
            Robolectric.buildActivity(TariffDetails.class, new Intent().putExtra(TariffDetails.COUNTRY, "turkey")).setup();
            assertTrue(Phone.await(() -> Users.dialogShows(R.string.tariffs_dialoag_loading_error_message)));
        } finally {
            ApiServer.outage = 0;
        }
        // a destination the server does not know
        ShadowAlertDialog.reset();
        // With the server answering again, an unknown country must still lead to the loading error
        // dialog.
        Robolectric.buildActivity(TariffDetails.class, new Intent().putExtra(TariffDetails.COUNTRY, "atlantis")).setup();
        assertTrue(Phone.await(() -> Users.dialogShows(R.string.tariffs_dialoag_loading_error_message)));
    }

    @Test
    public void tariffDetailsWithOneFlatRate() throws Exception {
        Users.atHome(Users.create(true));
        TariffDetails details = org.robolectric.Robolectric.buildActivity(TariffDetails.class,
                new Intent().putExtra(TariffDetails.COUNTRY, "turkey")).setup().get();
        LinearLayout bands = details.findViewById(R.id.overview);
        // A flat rate gives two children in the overview; no weekend band is expected.
        assertTrue(Phone.await(() -> bands.getChildCount() == 2));
        String shown = Phone.describe(details);
        assertEquals("Turkey", text(details, R.id.tariffs_destination));
        assertTrue(shown, shown.contains(String.format("%.2f", 1.9f) + " / ct./Min.") && !shown.contains("Weekend"));
    }

    @Test
    public void faqAndHowtoListAnswerBack() throws Exception {
        Home home = Users.atHome(Users.create(true));
        Faq faq = open(home, home::showFaq);
        LinearLayout list = faq.findViewById(R.id.listView);
        // One row per entry in the faq_questions array.
        assertEquals(faq.getResources().getStringArray(R.array.faq_questions).length, list.getChildCount());
        list.getChildAt(1).performClick();
        assertEquals(faq.getResources().getStringArray(R.array.faq_questions)[1], text(faq, R.id.question));
        assertTrue(text(faq, R.id.answer).startsWith("Credits are topped up"));
        // Back from an answer returns to the question list instead of finishing the screen.
        faq.onBackPressed();
        assertNotNull(faq.findViewById(R.id.listView));
        assertFalse(faq.isFinishing());

        Howto howto = open(home, home::showHowto);
        ((LinearLayout) howto.findViewById(R.id.listView)).getChildAt(0).performClick();
        assertEquals("Making a call", text(howto, R.id.question));
        howto.onBackPressed();
        assertNotNull(howto.findViewById(R.id.listView));
    }

    @Test
    public void supportCallsAndWritesMail() throws Exception {
        Home home = Users.atHome(Users.create(true));
        Support support = open(home, home::showSupport);
        support.callSupportViaPhone(null);
        // Support starts the call with startActivity but the mail chooser with
        // startActivityForResult, so each is read from its own shadow queue.
        Intent call = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString().startsWith("tel:"));
        support.writeEmail(null);
        Intent chooser = shadowOf(support).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail body must contain the logged-in username.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Telmy.getUsername()));
    }

    @Test
    public void facebookOpensThePageInTheBrowser() throws Exception {
        Home home = Users.atHome(Users.create(true));
        home.showFacebook(null);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().startsWith("https://www.facebook.com/"));
    }

    @Test
    public void homeButtonOpensDrawerOnHomeAndReturnsHomeElsewhere() throws Exception {
        Home home = Users.atHome(Users.create(true));
        MenuItem up = new RoboMenuItem(android.R.id.home);
        // the drawer toggle takes the tap; no screen is started
        assertTrue(home.onOptionsItemSelected(up));
        assertNull(shadowOf(home).getNextStartedActivity());

        News news = open(home, home::showNews);
        news.onOptionsItemSelected(up);
        // On any other screen up starts Home.
        assertEquals(Home.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void htmlTagHandlerListItems() {
        HtmlTagHandler handler = new HtmlTagHandler();
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Tags are passed as the handler would get them from Html.fromHtml, with a null XMLReader.
        // Each li start adds a new line and a list marker, and a nested ul start before the outer
        // li ends adds a tab for each level.
        handler.handleTag(true, "ul", out, null);
        handler.handleTag(true, "li", out, null);
        out.append("one");
        handler.handleTag(false, "li", out, null);
        handler.handleTag(true, "ul", out, null);
        handler.handleTag(true, "li", out, null);
        out.append("nested");
        assertEquals("\n? one\n\t? nested", out.toString());
        HtmlTagHandler ordered = new HtmlTagHandler();
        SpannableStringBuilder numbers = new SpannableStringBuilder();
        ordered.handleTag(true, "ol", numbers, null);
        for (String item : new String[]{"a", "b"}) {
            ordered.handleTag(true, "li", numbers, null);
            numbers.append(item);
            ordered.handleTag(false, "li", numbers, null);
        }
        // Inside an ol each item is numbered in order: two items give "1. a" and "2. b".
        assertEquals("\n1. a\n2. b", numbers.toString());
        // a second list counts from 1 again
        ordered.handleTag(false, "ol", numbers, null);
        ordered.handleTag(true, "ol", numbers, null);
        ordered.handleTag(true, "li", numbers, null);
        numbers.append("c");
        assertEquals("\n1. a\n2. b\n1. c", numbers.toString());
    }
}
