/*
 * Shows the home dashboard: remaining credit points with their euro value, one news item and a
 * list of top tariffs. Each time the screen resumes, initHomeInformations sends hashed stored
 * credentials through Retrofit, and processInformation uses the response body to fill the widgets
 * and swap the loading panel for the content panel. A second path, initLoadingInformations,
 * fetches through Api on an AsyncTask, and asyncProcessInformationsLoadingFinished fills the same
 * widgets from an org.json object. Both paths write only to views inflated in onCreate, so they
 * need setContentView to have run first.
 */
package com.dralavia.telmy.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.dralavia.telmy.GCMIntentService;
import com.dralavia.telmy.GcmSystem;
import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
import com.dralavia.telmy.elements.HorizontalPager;
import com.dralavia.telmy.elements.HtmlTagHandler;
import com.dralavia.telmy.elements.TelmyActivityNavigation;
import com.dralavia.telmy.others.Api;
import com.dralavia.telmy.others.Utility;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Home extends TelmyActivityNavigation  {

	/**
	 * Set in onCreate to the most recently created instance and returned by getContext; onResume
	 * reaches the notification service through it.
	 */
	protected static Home context;
	private static String TAG = "Home";
	protected HorizontalPager mPager;
	protected HorizontalPager slider;
	protected RadioGroup mRadioGroup;

	public static Home getContext(){
		return context;
	}

	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, on every creation of this activity.
		GcmSystem.registerGcm();
		Log.i("Home", "onCreate");
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		LinearLayout loading = (LinearLayout) findViewById(R.id.home_infoboxes_loading);
		LinearLayout content = (LinearLayout) findViewById(R.id.home_infoboxes);

		// The loading panel stays on screen until a response with result 1 is fully processed, so
		// any failure before that leaves it showing.
		loading.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);


		createNavigationDrawer();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Telmy.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Sets "Navigate" to "1" in the default preferences; News writes "0" to the same key, and
		// onStart repeats this write so that coming back here sets it again.
		editor.putString("Navigate", "1");
		editor.apply();
        setDrawerIndicatorEnabled(true);

	}

	@Override
	public void onStart() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Telmy.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Navigate", "1");
		editor.apply();
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Fetches again on every resume, not only on first creation, so credits and tariffs are
		// refreshed each time the screen returns.
		initHomeInformations();

		NotificationManager nMgr = (NotificationManager) getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears these three notification types whenever the home screen comes to the front.
		nMgr.cancel(GCMIntentService.NOTIFICATION_TYPE_OTHER);
		nMgr.cancel(GCMIntentService.NOTIFICATION_TYPE_NEWS);
		nMgr.cancel(GCMIntentService.NOTIFICATION_TYPE_TARIF);
	}


	/**
	 * Returns true for every event, so any view it is attached to consumes all touches and passes
	 * none on.
	 */
	protected View.OnTouchListener infoTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	private void initHomeInformations(){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Telmy.getContext());
		String user = prefs.getString("loginUsername", "");
		String pass = prefs.getString("loginPassword", "");
		Service service = Client.getClient(this).create(Service.class);
		// Username and password are lowercased and then SHA-1 hashed, so the server receives only
		// the hashes.
		Call<JsonObject> call = service.getHomeInfo(Utility.sha1(user.toLowerCase()), Utility.sha1(pass.toLowerCase()));
		// enqueue runs the request off the main thread, and Retrofit delivers both callbacks on
		// the main thread, where the views can be touched.
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				try {
					JsonObject jsonObject = response.body();
					// A response without a body, such as an HTTP error, gives null here;
					// processInformation then throws inside its own try and only logs it.
					processInformation(jsonObject);
				} catch (JsonIOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				// A failure is only logged: the loading panel stays visible and no retry is made.
				Log.d("Error", t.toString());
			}
		});
	}

	public void processInformation(JsonObject json) {
		try{

			// Only result 1 updates the screen; any other value leaves every widget, including the
			// loading panel, as it was.
			if (json.get("result").getAsInt() == 1) {


				int point = json.get("remainingCredits").getAsInt();
				TextView txt_my_point = (TextView) findViewById(R.id.widget_home_my_points_points);
				txt_my_point.setText(point + "");

				TextView txt_my_point_euro = (TextView) findViewById(R.id.widget_home_my_points_euro);

				try{
					// Credits are divided by 100 for euros: 1234 becomes 12.34f and is shown as
					// "12.34   EUR", with the decimal separator of the default locale.
					txt_my_point_euro.setText(formatDecimal(((float) point / 100.00f)) + "   EUR");
				} catch (Exception ex) {
				}

				// The timestamp is the moment the response is processed on the device, formatted
				// with the user's date and time settings and put on two lines.
				Date date = new Date();
				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

				TextView txt_my_point_date = (TextView) findViewById(R.id.widget_home_my_points_date);
				String formatDate = dateFormat.format(date) + "\n" + timeFormat.format(date);

				txt_my_point_date.setText(formatDate);


				// News informations
				TextView news_title = (TextView) findViewById(R.id.widget_news_title);
				TextView news_text = (TextView) findViewById(R.id.widget_news_text);
				LinearLayout news = (LinearLayout) findViewById(R.id.widget_news);
				try {
                    // A key mapped to JSON null passes both checks, but getAsJsonObject then
                    // throws, so the catch hides the news box; a missing title or text hides it
                    // the same way.
                    if (json.has("news") == true && json.get("news") != null) {
                        news_title.setText(json.get("news")
                                .getAsJsonObject().get("title").getAsString());
                        // The text is rendered as HTML, and HtmlTagHandler receives the tags that
                        // Html does not handle itself.
                        news_text.setText(Html.fromHtml(json.get("news").getAsJsonObject().get("text").getAsString(), null, new HtmlTagHandler()));
                        news.setVisibility(View.VISIBLE);
                    }else{
                        news.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    news.setVisibility(View.GONE);
                }
				// Tariff informations
				LinearLayout tariffs_box = (LinearLayout) findViewById(R.id.widget_tariffs);

				try {
					// If any level of tariffs.topTariff is missing, the call throws and the whole
					// tariff box is hidden.
					JsonArray jTariffs =  json.get("tariffs").getAsJsonObject().get("topTariff").getAsJsonArray();

					for (int i = 0; i < jTariffs.size(); i++) {
						try {
							// Entry i fills the views named widget_tariffs_row_(i+1)_…; an entry
							// beyond the rows in the layout gets id 0, findViewById returns null
							// and setText throws, and the inner catch skips just that entry.
							int id_destination = getResources().getIdentifier("widget_tariffs_row_" + (i + 1) + "_destination", "id","com.dralavia.telmy");
							int id_tariff = getResources().getIdentifier("widget_tariffs_row_" + (i + 1) + "_tariff", "id","com.dralavia.telmy");

							TextView txt_destination = (TextView) findViewById(id_destination);
							TextView txt_tariff = (TextView) findViewById(id_tariff);

							txt_destination.setText(jTariffs.get(i).getAsJsonObject().get("destination").getAsString());
							// The tariff integer is divided by 100: 250 becomes 2.50 and is shown
							// after the "from" string.
							txt_tariff.setText( getString(R.string.from) +  "   " + formatDecimal( ((float) jTariffs.get(i).getAsJsonObject().get("tariff").getAsInt() / 100) ) + "   ct./Min.");



						} catch (Exception ex) {
						}
					}
					// The box is shown even when the array is empty or every row failed, since
					// only fetching the array itself can hide it.
					tariffs_box.setVisibility(View.VISIBLE);
				} catch (Exception ex) {
					tariffs_box.setVisibility(View.GONE);
				}

				LinearLayout loading = (LinearLayout) findViewById(R.id.home_infoboxes_loading);
				LinearLayout content = (LinearLayout) findViewById(R.id.home_infoboxes);

				// Reached only when nothing above escaped to the outer catch; a missing
				// remainingCredits, for example, leaves the loading panel up.
				loading.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {

			// getLocalizedMessage may be null; concatenating with "" turns it into the text
			// "null".
			Log.e(TAG, e.getLocalizedMessage()+ "");
		}
	}

	/**
	 * This alternative loader starts an AsyncTask that calls Api off the main thread and passes
	 * the JSONObject it gets to asyncProcessInformationsLoadingFinished.
	 */
	protected void initLoadingInformations() {
		Log.i(TAG, "reload information");
		new asyncProcessLoadInformations(this).execute();
	}

	/**
	 * Mirrors processInformation step by step for an org.json object; a null argument or a missing
	 * result or remainingCredits throws into the outer catch and is only logged.
	 */
	public void asyncProcessInformationsLoadingFinished(JSONObject json) {
		try{

			if (json.getInt("result") == 1) {


				int point = json.getInt("remainingCredits");
				TextView txt_my_point = (TextView) findViewById(R.id.widget_home_my_points_points);
				txt_my_point.setText(point + "");

				TextView txt_my_point_euro = (TextView) findViewById(R.id.widget_home_my_points_euro);

				try{
					txt_my_point_euro.setText(formatDecimal(((float) point / 100.00f)) + "   EUR");
				} catch (Exception ex) {
				}

				Date date = new Date();
				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

				TextView txt_my_point_date = (TextView) findViewById(R.id.widget_home_my_points_date);
				String formatDate = dateFormat.format(date) + "\n" + timeFormat.format(date);

				txt_my_point_date.setText(formatDate);


				// News informations
				TextView news_title = (TextView) findViewById(R.id.widget_news_title);
				TextView news_text = (TextView) findViewById(R.id.widget_news_text);
				LinearLayout news = (LinearLayout) findViewById(R.id.widget_news);
				try {
			        // has() guards against json.get, which throws for a missing key; a JSON null
			        // value then makes getJSONObject throw, and the news box is hidden.
			        if (json.has("news") == true && json.get("news") != null) {
						news_title.setText(json.getJSONObject("news").getString("title"));
						news_text.setText(Html.fromHtml(json.getJSONObject("news").getString("text"), null, new HtmlTagHandler()));
						news.setVisibility(View.VISIBLE);
					}else{
						news.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					news.setVisibility(View.GONE);
				}
				// Tariff informations
				LinearLayout tariffs_box = (LinearLayout) findViewById(R.id.widget_tariffs);

				try {
					JSONArray jTariffs = json.getJSONObject("tariffs").getJSONArray("topTariff");

					for (int i = 0; i < jTariffs.length(); i++) {
						try {
							int id_destination = getResources().getIdentifier("widget_tariffs_row_" + (i + 1) + "_destination", "id","com.dralavia.telmy");
							int id_tariff = getResources().getIdentifier("widget_tariffs_row_" + (i + 1) + "_tariff", "id","com.dralavia.telmy");

							TextView txt_destination = (TextView) findViewById(id_destination);
							TextView txt_tariff = (TextView) findViewById(id_tariff);

							txt_destination.setText(jTariffs.getJSONObject(i).getString("destination"));
							txt_tariff.setText( getString(R.string.from) +  "   " + formatDecimal( ((float) jTariffs.getJSONObject(i).getInt("tariff") / 100) ) + "   ct./Min.");



						} catch (Exception ex) {
						}
					}
					tariffs_box.setVisibility(View.VISIBLE);
				} catch (Exception ex) {
					tariffs_box.setVisibility(View.GONE);
				}

				LinearLayout loading = (LinearLayout) findViewById(R.id.home_infoboxes_loading);
				LinearLayout content = (LinearLayout) findViewById(R.id.home_infoboxes);

				loading.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {

			Log.e(TAG, e.getLocalizedMessage()+ "");
		}

	}
	/**
	 * Formats with two decimals in the default locale, so 2.5f gives "2.50".
	 */
	public String formatDecimal(float number) {
		return String.format("%.2f", number);
	}

	/**
	 * Runs Api().loadHomeInformations on a background thread and hands its result to the enclosing
	 * activity on the main thread; the constructor keeps nothing of its context.
	 */
	public class asyncProcessLoadInformations extends AsyncTask<String, JSONObject, JSONObject> {

		public asyncProcessLoadInformations(Context context) {

		}

		@Override
		protected JSONObject doInBackground(String... userdata) {
			return new Api().loadHomeInformations();
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			asyncProcessInformationsLoadingFinished(json);
		}
	}

	@Override
	public void onBackPressed() {

		// Sends the whole task to the background instead of finishing, so the back key neither
		// closes the home screen nor returns to an earlier one.
		moveTaskToBack(true);
	}
}
