/*
 * Shows the call tariffs for the one country passed in the starting intent. onCreate starts an
 * asynchronous Retrofit request with the stored login, lowercased and passed through Utility.sha1.
 * A response with result 1 is kept in data and rendered by makeCursor, and anything else opens an
 * error dialog whose retry button loads again through an AsyncTask that calls Api directly,
 * showing the static progress dialog until asyncProcessLoadingFinished. Rendering appends rows to
 * mainLayout, either a weekday block and a weekend block of time bands or a single all-day row,
 * and uses the static context set in onCreate for inflation and date formatting.
 */
package com.dralavia.telmy.activities.tariff;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TariffDetails extends TelmyActivityNavigation {

    /**
     * Set in onCreate and read by the row builders and the date formatting, so it is null until
     * the first onCreate.
     */
    protected static TariffDetails context = null;

    public static String COUNTRY = "com.dralavia.telmy.TariffDetails.COUNTRY";

    protected String country = "";
    protected String validFrom = "";
    protected String premium = "";

    /**
     * Static so that the AsyncTask constructor can create it and asyncProcessLoadingFinished can
     * dismiss it.
     */
    public static ProgressDialog dialog = null;

    protected ContentResolver contentResolver;
    protected JSONObject data;
    protected LinearLayout mainLayout;
    private static String TAG = "TariffDetails";

    public static TariffDetails getContext() {
        return context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = TariffDetails.this;
        Log.i(TAG, "onCreate");

        setContentView(R.layout.tariffs_details);
        this.setTitle(this.getString(R.string.tariff_details));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.tariffs);

        Intent intent = getIntent();
        country = "";
        try {
            // If the extra is absent, country becomes null rather than staying empty.
            country = intent.getStringExtra(TariffDetails.COUNTRY);
        } catch (Exception e) {
            Log.i(TAG, "" + e.getLocalizedMessage());
        }

        // The request is only enqueued here, and mainLayout is assigned below before any callback
        // runs, since Retrofit on Android delivers callbacks on the main thread after onCreate
        // returns.
        getTariffDetails();

        mainLayout = (LinearLayout) this.findViewById(R.id.overview);

        createNavigationDrawer();
    }


    private void getTariffDetails() {
        Service service = Client.getClient(this).create(Service.class);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());

        String username = sharedPref.getString("loginUsername", "");
        String password = sharedPref.getString("loginPassword", "");

        // Username and password are lowercased before Utility.sha1, and empty strings are used
        // when no login is stored.
        Call<JsonObject> call = service.loadTarifDetails(country, getString(R.string.tariff_locale), Utility.sha1(username.toLowerCase()), Utility.sha1(password.toLowerCase()));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // An unsuccessful HTTP response has a null body, which makes responseLoaded
                    // fail and show the error dialog.
                    JsonObject jsonObject = response.body();
                    responseLoaded(jsonObject);

                } catch (JsonIOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("Error", t.toString());
                showErrorMessageAfterLoading();
            }

        });
    }

    /**
     * The Gson object is reserialized and parsed into an org.json JSONObject, the type the
     * rendering methods read. A missing or non-numeric result field lands in the catch and shows
     * the error dialog, just as a result other than 1 does.
     */
    private void responseLoaded(JsonObject jsonObject) {
        try {
            int result = jsonObject.get("result").getAsInt();

            if (result == 1) {
                data = new JSONObject(jsonObject.toString());
                makeCursor();
            } else {
                showErrorMessageAfterLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();

            showErrorMessageAfterLoading();
        }
    }


    protected void initLoadingTariffDetails() {
        asyncProcessLoadTariffs loader = new asyncProcessLoadTariffs(this);
        loader.setCountry(country);
        loader.execute(new String[0]);
    }

    /**
     * Runs on the main thread from onPostExecute. A null result throws at getInt and ends in the
     * error dialog, while a result other than 1 only closes the progress dialog.
     */
    public void asyncProcessLoadingFinished(JSONObject result) {

        // the screen and its dialog's window are gone: nothing to show
        if (isFinishing() || isChangingConfigurations()) {
            return;
        }
        try {
            dialog.dismiss();
            if (result.getInt("result") == 1) {
                data = result;
                makeCursor();
            }
        } catch (Exception e) {
            dialog.dismiss();
            showErrorMessageAfterLoading();
        }
    }


    /**
     * Used only for retries from the error dialog. Constructing it already shows the progress
     * dialog, which only asyncProcessLoadingFinished dismisses.
     */
    public class asyncProcessLoadTariffs extends AsyncTask<String, JSONObject, JSONObject> {

        protected String country;

        public asyncProcessLoadTariffs(Context context) {
            dialog = ProgressDialog.show(context, null, TariffDetails.this.getString(R.string.tariffs_wait_while_loading));
        }

        public void setCountry(String country) {
            this.country = country;
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            // Runs off the main thread, so views are touched only later, in onPostExecute.
            return new Api().loadTariffDetails(
                    this.country,
                    TariffDetails.this.getString(R.string.tariff_locale));
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            TariffDetails.this.asyncProcessLoadingFinished(result);
        }
    }

    /**
     * OK retries through initLoadingTariffDetails, while Cancel just closes the dialog and leaves
     * the details scroll view hidden.
     */
    protected void showErrorMessageAfterLoading() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.tariffs_dialoag_loading_error_message)
                .setTitle(R.string.dialog_error_title);

        builder.setPositiveButton(R.string.tariffs_dialoag_loading_error_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        initLoadingTariffDetails();
                    }
                });
        builder.setNegativeButton(R.string.tariffs_dialoag_loading_error_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each section has its own try, so a bad date or a missing name still lets the tariff rows and
     * the scroll view appear.
     */
    protected void makeCursor() {
        TextView tariffs_valid_from = (TextView) this.findViewById(R.id.tariffs_valid_from);

        try {
            SimpleDateFormat jsonFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            // validFrom is parsed with the ISO-like pattern and shown in the device's medium date
            // format and time format, joined by a comma.
            Date date = jsonFormat.parse(data.getString("validFrom"));

            DateFormat dateFormat = android.text.format.DateFormat
                    .getMediumDateFormat(TariffDetails.context);
            DateFormat timeFormat = android.text.format.DateFormat
                    .getTimeFormat(TariffDetails.context);

            tariffs_valid_from.setText(dateFormat.format(date) + ", " + timeFormat.format(date));

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String name = data.getString("name");
            TextView destination = (TextView) TariffDetails.this.findViewById(R.id.tariffs_destination);
            destination.setText(name);
            // premium is kept in the field, though createTariffs reads premium_addition from data
            // again.
            premium = data.getString("premium_addition");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            createTariffs();

        } catch (Exception e) {
            e.printStackTrace();
        }

        ScrollView v = (ScrollView) this.findViewById(R.id.innerScrollView);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the layout by the shape of data.data. An object with exactly two keys, "1" for
     * weekdays and "2" for the weekend, gets time-band blocks. If data.data is not an object,
     * getJSONObject throws and the fallback renders one all-day row from the "00;00" entry of the
     * first array element. An object with any other key count renders nothing.
     */
    protected void createTariffs() throws Exception {
        try {
            JSONObject tariffs = data.getJSONObject("data");
            if (tariffs.length() == 2) {
                createTariffsWithTimezone(tariffs, data
                        .getString("premium_addition"));
            }

        } catch (Exception e) {
            try {
                createHeadWithTime(true);
                createTariffsWithoutTimezone(data.getJSONArray("data")
                        .getJSONObject(0).getJSONObject("00;00"), data
                        .getString("premium_addition"));

            } catch (Exception e1) {
                throw e1;
            }
        }
    }

    /**
     * Each block gets a heading and then one row per band in sorted key order, with light and dark
     * backgrounds alternating from the first row. A band that fails is logged and skipped, and the
     * alternation still follows the index.
     */
    protected void createTariffsWithTimezone(JSONObject tariffs, String premium)
            throws Exception {

        JSONObject week = tariffs.getJSONObject("1");
        createHeadWeek(false);
        createHeadWithTime(false);
        List<String> weekKeys = TariffDetails.listFromJsonSorted(week);
        for (int i = 0; i < weekKeys.size(); i++) {
            String key = weekKeys.get(i);

            try {
                JSONObject tariff = week.getJSONObject(key);

                if (tariff instanceof JSONObject) {
                    if (i % 2 == 0) {
                        createTarifRow(tariff, true, key, premium, true);
                    } else {
                        createTarifRow(tariff, true, key, premium, false);
                    }
                }

            } catch (Exception e) {
                Log.i(TAG, "WEEK " + key + " not found....");
                e.printStackTrace();
            }

        }

        JSONObject weekend = tariffs.getJSONObject("2");
        List<String> weekendKeys = TariffDetails.listFromJsonSorted(weekend);
        createHeadWeek(true);
        createHeadWithTime(false);
        for (int i = 0; i < weekendKeys.size(); i++) {
            String key = weekendKeys.get(i);
            try {
                JSONObject tariff = weekend.getJSONObject(key);

                if (tariff instanceof JSONObject) {
                    if (i % 2 == 0) {
                        createTarifRow(tariff, true, key, premium, true);
                    } else {
                        createTarifRow(tariff, true, key, premium, false);
                    }
                }

            } catch (Exception e) {
                Log.i(TAG, "WEEKEND " + key + " not found....");
                e.printStackTrace();
            }
        }
    }

    protected void createHeadWithTime(boolean space) {
        LayoutInflater li = context.getLayoutInflater();

        View rowView = li
                .inflate(R.layout.tariffs_details_inforow, null, false);

        if (space) {
            // Converts 20 dp to pixels with the system density, so a density of 2.0 gives a 40 px
            // top margin.
            final float scale = Resources.getSystem().getDisplayMetrics().density;
            int pixels = (int) (20 * scale);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, pixels, 0, 0);
            rowView.setLayoutParams(params);
        }
        mainLayout.addView(rowView);
    }

    protected void createHeadWeek(Boolean weekend) {
        LayoutInflater li = context.getLayoutInflater();

        View rowView = li.inflate(R.layout.tariffs_details_weekname, null,
                false);
        TextView name = (TextView) rowView.findViewById(R.id.weektimename);

        if (weekend) {
            name.setText(this.getString(R.string.tariff_timezone_weekend));
        } else {
            name.setText(this.getString(R.string.tariff_timezone_week));
        }

        mainLayout.addView(rowView);
    }


    protected void createTariffsWithoutTimezone(JSONObject week, String premium)
            throws Exception {

        createTarifRow(week, true, "00;00", premium, false);
    }

    /**
     * Returns the keys in ascending string order, so "18;06", "06;18" becomes "06;18", "18;06". A
     * JSON object cannot repeat a key, so each appears once, and null input gives null.
     */
    public static List<String> listFromJsonSorted(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }

        SortedMap<String, String> r = new TreeMap<String, String>();
        Iterator<?> keys = jobj.keys();

        while (keys.hasNext()) {
            String key = keys.next().toString();
            r.put(key, key); // presort keys with treemap...
        }

        // The values come out in the TreeMap's key order.
        List<String> l = new LinkedList<String>(r.values());

        return l;
    }

    /**
     * week is one band's object, and its "1" entry supplies the tariff string. key has the form
     * start;end in hours.
     */
    protected void createTarifRow(JSONObject week, Boolean withTime,
                                  String key, String premium, boolean grey) throws Exception {

        LayoutInflater li = TariffDetails.context.getLayoutInflater();

        JSONObject timejobj = week.getJSONObject("1");
        String tariff = timejobj.getString("tariff");
        View rowView = null;
        String banddiv[] = new String[2];
        if (withTime) {
            rowView = li.inflate(R.layout.tariffs_details_item_with_time,
                    null, false);
            // A key without ';' leaves band with one element, so band[1] throws and the calling
            // loop skips the row. "06;18" shows as 06:00 - 18:00, and "00;00" shows as a full day,
            // 00:00 - 24:00.
            String band[] = key.split(";", -1);
            banddiv[0] = band[0];
            banddiv[1] = band[1];
            TextView tv_time = (TextView) rowView.findViewById(R.id.time);

            if (banddiv[0].equalsIgnoreCase("00")
                    && banddiv[1].equalsIgnoreCase("00")) {
                tv_time.setText(banddiv[0] + ":00 - 24:00");
            } else {
                tv_time.setText(banddiv[0] + ":00 - " + banddiv[1] + ":00");
            }

            tv_time.setVisibility(View.VISIBLE);
        } else {
            // Both branches inflate the same layout, and without a time the time field is hidden.
            rowView = li.inflate(
                    R.layout.tariffs_details_item_with_time, null,
                    false);
            TextView tv_time = (TextView) rowView.findViewById(R.id.time);
            tv_time.setVisibility(View.GONE);
        }

        TextView tv_tariff = (TextView) rowView.findViewById(R.id.tariff);
        TextView tv_premium = (TextView) rowView.findViewById(R.id.premium);

        // Tariff and premium strings are divided by 100 and shown with two decimals, so "1234"
        // becomes 12.34. A non-numeric string throws NumberFormatException to the caller.
        float tariffFloat = Float.parseFloat(tariff);
        float premiumFloat = Float.parseFloat(premium);

        String tariffString = formatDecimal(tariffFloat / 100);
        String premiumString = formatDecimal(premiumFloat / 100);

        tv_tariff.setText(tariffString + "\nct./Min.");
        tv_premium.setText("+ " + premiumString + "\n ct./Min.");

        LinearLayout background = (LinearLayout) rowView
                .findViewById(R.id.background);

        // When grey is true, the row gets the light background.
        if (grey) {
            background.setBackgroundResource(R.drawable.tariff_row_light);
        } else {
            background.setBackgroundResource(R.drawable.tariff_row_dark);
        }

        mainLayout.addView(rowView);
    }

    /**
     * Formats to two decimals with the default locale's decimal separator, so 12.3456 gives 12.35
     * in an English locale.
     */
    public String formatDecimal(float f) {
        return String.format("%.2f", f);
    }

}
