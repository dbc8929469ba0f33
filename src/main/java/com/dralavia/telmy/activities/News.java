/*
 * Lists news items in a ListView. onCreate starts loadNews, which sends hashed stored credentials
 * through Retrofit; showNews turns each entry into a small JSONObject with a title, a plain-text
 * message and a display date, collects them in newsItems and calls makeCursor to bind a
 * NewsAdapter. On failure an error dialog offers a retry, which calls initLoadingNews again, or
 * closes the screen. asyncProcessLoad and asyncProcessLoadingFinished form a second path that
 * fetches through Api on an AsyncTask and builds the same items from org.json objects.
 */
package com.dralavia.telmy.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.dralavia.telmy.GCMIntentService;
import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.adapter.NewsAdapter;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
import com.dralavia.telmy.elements.HtmlTagHandler;
import com.dralavia.telmy.elements.ListView;
import com.dralavia.telmy.elements.TelmyActivityNavigation;
import com.dralavia.telmy.others.Api;
import com.dralavia.telmy.others.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class News extends TelmyActivityNavigation {

	protected static News context;
	/**
	 * Static and shared by every asyncProcessLoad: a task sets it when created and dismisses it in
	 * onPostExecute.
	 */
	public static ProgressDialog dialog;
	private static String TAG = "News";
	public static News getContext() {
		return context;
	}
	protected Cursor curs;
	protected ListView lView;
	protected ContentResolver contentResolver;
	protected NewsAdapter adapter;
	protected String validFrom = "";
	/**
	 * Backing list for the adapter made in makeCursor; it holds one JSONObject with title, message
	 * and date for each shown item.
	 */
	ArrayList<JSONObject> newsItems = new ArrayList<JSONObject>();


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Log.i(TAG, "onCreate");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Telmy.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Writes "0" to the same key that Home sets to "1".
		editor.putString("Navigate", "0");
		editor.apply();

		this.setTitle(R.string.news_title);
		lView = ((ListView) findViewById(R.id.overview));
		setContentView(R.layout.activities_news);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.news);
		// Loading starts only on creation; onResume does not load again.
		initLoadingNews();
		NotificationManager nMgr = (NotificationManager) getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears only the news notification, since this screen shows the news.
		nMgr.cancel(GCMIntentService.NOTIFICATION_TYPE_NEWS);
		createNavigationDrawer();
	}

	private void loadNews() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Telmy.getContext());
		String user = prefs.getString("loginUsername", "");
		String pass = prefs.getString("loginPassword", "");
		Service service = Client.getClient(this).create(Service.class);
		// Credentials are lowercased and SHA-1 hashed before sending, as on the home screen.
		Call<JsonObject> call = service.getNews(Utility.sha1(user.toLowerCase()), Utility.sha1(pass.toLowerCase()));
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				try {
					JsonObject jsonObject = response.body();
					showNews(jsonObject);
				} catch (JsonIOException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				Log.d("Error", t.toString());
				// A failed request here opens the retry dialog instead of only logging.
				showErrorMessageAfterLoading();
			}
		});
	}

	public void showNews(JsonObject json){
		try {
			// Any result other than 1 leaves the list untouched and shows no error; a null body
			// throws here and leads to the error dialog.
			if (json.get("result").getAsInt() == 1) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				// Dates from another year get the year on a second line; dates from the current
				// year show only day and month.
				DateFormat yearDateFormat = new SimpleDateFormat("dd.MMM\nyyyy");
				DateFormat dayMonthDateFormat = new SimpleDateFormat("dd.MMM");
				Date currentTime = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(currentTime);
				int currentYear = cal.get(Calendar.YEAR);

				JsonObject jNews = null;
				JsonArray array = json.get("news").getAsJsonArray();
				// a reload after an error starts the list afresh
				newsItems.clear();

				for (int i = 0; i < array.size(); i++) {
					// get the news item from the response body
					jNews = array.get(i).getAsJsonObject();
					String date = "";
					try {
						// A date that does not parse as yyyy-MM-dd leaves date as the empty
						// string, and the item is still added.
						Date convertedDate = simpleDateFormat.parse(jNews.get("date").getAsString());
						// Once currentYear has been read, cal no longer needs the current time, so
						// it is reused for each item's date.
						cal.setTime(convertedDate);
						int year = cal.get(Calendar.YEAR);
						if (year != currentYear) {
							date = yearDateFormat.format(convertedDate);
						} else {
							date = dayMonthDateFormat.format(convertedDate);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					JSONObject _json = new JSONObject();
					_json.put("title", jNews.get("title").getAsString());
					// The HTML is rendered and then turned into plain text, so the adapter gets
					// the message without markup.
					_json.put("message", Html.fromHtml(jNews.get("text").getAsString(), null,  new HtmlTagHandler()).toString());
					_json.put("date", date);

					newsItems.add(_json);
				}
				// Called once after the loop, even for an empty array, so an empty response still
				// replaces the adapter with an empty one.
				makeCursor();
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any exception, including a missing title or text in a single item, drops the whole
			// list and shows the error dialog.
			showErrorMessageAfterLoading();
		}
	}
	protected void initLoadingNews(){
		loadNews();
	}

	public void asyncProcessLoadingFinished(JSONObject json) {

		try {
			// Same conversion as showNews for org.json objects, except that newsItems is not
			// cleared first, so new items are appended to what it already holds.
			if (json.getInt("result") == 1) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				DateFormat yearDateFormat = new SimpleDateFormat("dd.MMM\nyyyy");
				DateFormat dayMonthDateFormat = new SimpleDateFormat("dd.MMM");
				Date currentTime = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(currentTime);
				int currentYear = cal.get(Calendar.YEAR);

				JSONObject jNews = null;
				JSONArray array = json.getJSONArray("news");
				for (int i = 0; i < array.length(); i++) {
					// get the news item from the response body
					jNews = array.getJSONObject(i);
					String date = "";
					try {
						Date convertedDate = simpleDateFormat.parse(jNews.getString("date"));
						cal.setTime(convertedDate);
						int year = cal.get(Calendar.YEAR);
						if (year != currentYear) {
							date = yearDateFormat.format(convertedDate);
						} else {
							date = dayMonthDateFormat.format(convertedDate);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					JSONObject _json = new JSONObject();
					_json.put("title", jNews.getString("title"));
					_json.put("message", Html.fromHtml(jNews.getString("text"), null,  new HtmlTagHandler()).toString());
					_json.put("date", date);

					newsItems.add(_json);
				}
				makeCursor();
			}
		}catch(Exception e){
			e.printStackTrace();
			showErrorMessageAfterLoading();
		}
	}
	protected void showErrorMessageAfterLoading(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setMessage(R.string.news_error_loading)
				.setTitle(R.string.dialog_error_title);
		// Add the buttons
		builder.setPositiveButton(R.string.news_error_loading_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Retry starts a new Retrofit request; pressing either button also closes the
				// dialog.
				initLoadingNews();
			}
		});
		builder.setNegativeButton(R.string.news_error_loading_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancel closes the news screen.
				finish();
			}
		});

		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();

		dialog.show();
	}
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public class asyncProcessLoad extends AsyncTask<String, JSONObject, JSONObject> {

		public asyncProcessLoad(Context context) {
			// Shows the progress dialog at construction and keeps it in the static field so that
			// onPostExecute can dismiss it.
			dialog = ProgressDialog.show(context, null, getString(R.string.news_wait_while_loading));
		}

		@Override
		protected JSONObject doInBackground(String... userdata) {
			return new Api().getNews();

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			dialog.dismiss();
			asyncProcessLoadingFinished(result);
		}
	}

	protected void makeCursor() {
		final TextView noEntires = (TextView)findViewById(R.id.no_entries);
		// Each call builds a new adapter over the same newsItems list.
		adapter = new NewsAdapter(this, R.layout.activities_news_cell, newsItems);

		lView = ((ListView) findViewById(R.id.overview));
		lView.setAdapter(adapter);

		// no_entries changes visibility only when the list adds or removes a row view: it is shown
		// while the adapter has no items and hidden once it has any.
		lView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

			protected void changedDataSet() {
				// Check if adapter is empty,
				if (adapter.getCount() > 0) {
					noEntires.setVisibility(View.GONE);
				} else {
					noEntires.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				changedDataSet();
			}

			@Override
			public void onChildViewAdded(View parent, View child) {
				changedDataSet();
			}

		});

	}


	@Override
	public void onStop() {
		super.onStop();
		if(curs!=null)
			curs.close();
	}
}
