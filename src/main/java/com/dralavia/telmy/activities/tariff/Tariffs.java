/*
 * Shows the tariff overview as a grid of entries fetched from a remote service. onCreate sets the
 * "Navigate" preference to "0", hides the scroll container and clears the tariff notification.
 * After a 100 ms delay it calls loadTariffs, which sends the locale and SHA-1 hashes of the
 * lowercased stored username and password through Retrofit. processTariffs appends each list entry
 * as a string to the tariffs list, formats validFrom, and makeCursor binds the list to the grid
 * and reveals the container; asyncProcessLoadingFinished does the same for org.json results from
 * the AsyncTask path through Api. Errors open a dialog whose positive button reruns the load.
 */
package com.dralavia.telmy.activities.tariff;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.dralavia.telmy.GCMIntentService;
import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.adapter.TariffsOverviewAdapter;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
import com.dralavia.telmy.elements.FullGridView;
import com.dralavia.telmy.elements.TelmyActivityNavigation;
import com.dralavia.telmy.others.Api;
import com.dralavia.telmy.others.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Liste der Länder
 * als Tabelle dargestellt
 *
 */
public class Tariffs extends TelmyActivityNavigation {

	private static String TAG = "Tariffs";
	
	protected Cursor curs;
	protected GridView lView;
	protected TariffsOverviewAdapter adapter;
	protected ContentResolver contentResolver;
	
	/**
	 * Set in onCreate to the most recently created instance; the static helpers
	 * showDestinationsFor and refresh dereference it, so they need onCreate to have run.
	 */
	protected static Tariffs context;

	/**
	 * Holds each list entry as JSON text. Entries are only appended, so a repeated load adds its
	 * entries after any already present.
	 */
	ArrayList<String> tariffs = new ArrayList<String>();

	protected String validFrom = "";
	
	public static Tariffs getContext(){
		return context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		Log.i(TAG, "onCreate");
		
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext()).edit();
		sp.putString("Navigate", "0");
		sp.apply();

		setContentView(R.layout.tariffs_overview);
		setTitle(getString(R.string.tariff_title));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.tariffs);
		
		// The container stays hidden until makeCursor has bound data to the grid.
		ScrollView sv = (ScrollView) findViewById(R.id.innerScrollView);
		sv.setVisibility(View.GONE);
		
		NotificationManager mNotifyMgr = (NotificationManager) getContext().getSystemService(NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(GCMIntentService.NOTIFICATION_TYPE_TARIF);
		
		createNavigationDrawer();

		// The Handler is bound to the main thread's looper, so the load starts on that thread 100
		// ms after onCreate returns.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				initLoadingTariffOverview();
			}
		}, 100L);
	}

    protected void initLoadingTariffOverview(){
        loadTariffs();
    }
	
	private void loadTariffs(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
		String uname = sp.getString("loginUsername", "");
		String upsw = sp.getString("loginPassword", "");
		
		// Lowercasing before hashing makes "Secret" and "secret" send the same hash; empty
		// preferences send hashes of empty strings.
		Service service = Client.getClient(this).create(Service.class);
		service.loadTarifOverview(
				getString(R.string.tariff_locale),
				Utility.sha1(uname.toLowerCase()),
				Utility.sha1(upsw.toLowerCase())
		).enqueue(new Callback<JsonObject>() {
                      @Override
                      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                          Log.i(TAG, "yes");
                          // Only JsonIOException is caught here, because processTariffs handles
                          // its own failures. For an error response body() is null, so json.get
                          // throws inside processTariffs, is caught there and shows the error
                          // dialog.
                          try {
                              JsonObject json = response.body();
                              processTariffs(json);
                          } catch (JsonIOException e) {
                              e.printStackTrace();
                          }
                      }

                      @Override
                      public void onFailure(Call<JsonObject> call, Throwable t) {
                          Log.d("Error", t.toString());
                          showErrorMessageAfterLoading();
                      }
                  }
		);
	}

	/**
	 * The response must carry an integer "result"; only 1 counts as success, and any other value
	 * or a missing field ends in the error dialog.
	 */
	public void processTariffs(JsonObject json){
        try {
            int result = json.get("result").getAsInt();
            if (result == 1) {
                JsonArray list = json.get("list").getAsJsonArray();
                for (int i = 0; i < list.size(); i++) {
                    // JsonElement.toString gives JSON text, so a string element A is stored with
                    // its quotes as "A"; TariffsDestinations strips those quotes before sending a
                    // letter.
                    tariffs.add(list.get(i).toString());
                }

                TextView validTextView = (TextView) findViewById(R.id.tariffs_valid_from);
                try {
                    // A validFrom that fails to parse is only logged, leaving the label unchanged,
                    // and the grid is still built below.
                    SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                    Date sourceDate = formatIn.parse(json.get("validFrom").getAsString());
                    DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(Tariffs.context);
                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(Tariffs.context);
                    String datumUhrzeit = dateFormat.format(sourceDate);
                    // The label reads as the device's medium date format, then a comma and a
                    // space, then its time format.
                    datumUhrzeit += ", " + timeFormat.format(sourceDate);
                    validTextView.setText(datumUhrzeit);
                } catch (Exception e) {
                    Log.i(TAG, e.getLocalizedMessage() + "");
                }
                // Runs whether or not validFrom could be shown, so the grid appears even without a
                // date.
                makeCursor();
            } else {
                showErrorMessageAfterLoading();
            }
        } catch (Exception e) {
            showErrorMessageAfterLoading();
            e.printStackTrace();
        }
    }
	
	/**
	 * Show result of async task asyncProcessLoadTariffs
	 * 
	 * @param result - JSONObject loaded by class Api
	 */
	public void asyncProcessLoadingFinished(JSONObject result){
		// Same steps as processTariffs for an org.json result, but a result other than 1 leaves
		// the screen unchanged with no dialog.
		try{
			int result_id = result.getInt("result");
			if(result_id == 1){
				JSONArray list = result.getJSONArray("list");
				for(int i = 0; i < list.length(); i++){
					tariffs.add(list.get(i).toString());
				}
				
				TextView validTextView = (TextView) findViewById(R.id.tariffs_valid_from);
				try{
					SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
					Date sourceDate = formatIn.parse(result.getString("validFrom"));
					DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(Tariffs.context);
					DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(Tariffs.context);
					String datumUhrzeit = dateFormat.format(sourceDate);
					datumUhrzeit += ", "+timeFormat.format(sourceDate);
					validTextView.setText(datumUhrzeit);
				}catch(Exception e){
					Log.i(TAG, e.getLocalizedMessage()+"");
				}
				
				makeCursor();
			}
		}catch(Exception e){
			// dialog is the progress dialog created in the asyncProcessLoadTariffs constructor.
			dialog.dismiss();
			showErrorMessageAfterLoading();
			e.printStackTrace();
		}
	}
	
	/**
	 * Both buttons close the dialog; the positive one also starts a new load through
	 * initLoadingTariffOverview.
	 */
	protected void showErrorMessageAfterLoading(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.tariffs_dialoag_loading_error_message)
			   .setTitle(R.string.dialog_error_title);
		builder.setPositiveButton(R.string.tariffs_dialoag_loading_error_ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				initLoadingTariffOverview();
			}
		});

		builder.setNegativeButton(R.string.tariffs_dialoag_loading_error_cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});
		builder.create().show();
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	/**
	 * Builds a new adapter over the shared tariffs list on each call, then shows the container
	 * that onCreate hid.
	 */
	protected void makeCursor(){
		adapter = new TariffsOverviewAdapter(this, R.layout.tariffs_overview_item, tariffs);
		
		lView = (FullGridView) findViewById(R.id.overview);
		lView.setAdapter(adapter);
		ScrollView sv = (ScrollView) findViewById(R.id.innerScrollView);
		sv.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		if(curs != null){
			curs.close();
		}
	}

	/**
	 * The constructor shows the progress dialog at once and stores it in dialog. doInBackground
	 * calls Api off the main thread, and onPostExecute hands the result back on the main thread.
	 */
	public class asyncProcessLoadTariffs extends AsyncTask<String, JSONObject, JSONObject> {
		
		public asyncProcessLoadTariffs(Context mainActivity){
			dialog = ProgressDialog.show(mainActivity, null, getString(R.string.tariffs_wait_while_loading));
		}
		
		@Override
		protected JSONObject doInBackground(String... arg0) {
			Api api = new Api();
			JSONObject result = api.loadTariffOverview(getString(R.string.tariff_locale));
			
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			asyncProcessLoadingFinished(result);
		}
	}

	/**
	 * Static entry point that forwards to the instance stored in context.
	 */
	public static void showDestinationsFor(String letter){
		context.showDestination(letter);
	}
	
	/**
	 * Show activity, to display countries with selected letter
	 *  
	 * @param letter - letter selected by user
	 */
	public void showDestination(String letter){
		Intent i = new Intent(getBaseContext(), TariffsDestinations.class);
		i.putExtra(TariffsDestinations.LETTER, letter);
		// Opens the destination list for the chosen letter, passed under
		// TariffsDestinations.LETTER, with request code 302.
		startActivityForResult(i, 302);
	}
	
	/**
	 * Needs makeCursor to have run on the current instance, since adapter is only assigned there.
	 */
	public static void refresh(){
		context.adapter.notifyDataSetChanged();
	}
	
	/**
	 * Set only by the asyncProcessLoadTariffs constructor; it is null on the Retrofit path.
	 */
	public ProgressDialog dialog;
}
