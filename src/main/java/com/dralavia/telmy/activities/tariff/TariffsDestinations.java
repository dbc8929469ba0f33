/*
 * Lists the tariff destinations for one letter chosen on the overview. onCreate reads the letter
 * from the LETTER extra, puts it in uppercase in the title and starts the load at once.
 * loadTariffs strips double quotes from the letter and sends it with the locale and SHA-1 hashes
 * of the lowercased credentials. tariffDestinationFinished turns the Gson "data" array into
 * org.json objects in tariffs, and makeCursor adds one built row per entry to a LinearLayout and
 * shows validFrom. Failures open a retry dialog for the same letter; showDestinationsFor opens
 * TariffDetails for a country.
 */
package com.dralavia.telmy.activities.tariff;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.adapter.TariffsDestinationsAdapter;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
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
public class TariffsDestinations extends TelmyActivityNavigation {

	private static String TAG = "TariffsDestinations";
	/**
	 * Intent extra key for the letter; Tariffs.showDestination writes it.
	 */
	public static String LETTER = "com.dralavia.telmy.TariffsDestinations.LETTER";
	
	protected Cursor curs;
	protected LinearLayout lView;
	protected TariffsDestinationsAdapter adapter;
	protected ContentResolver contentResolver;
	
	protected String letter = "";
	protected String validFrom = "";
	
	protected static TariffsDestinations context;
	
	ArrayList<JSONObject> tariffs = new ArrayList<JSONObject>();
	
	public static TariffsDestinations getContext(){
		return context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		Log.i(TAG, "onCreate");

		setContentView(R.layout.tariffs_destination);
		
		Intent i = getIntent();
		// The fallback "a" remains only when getStringExtra throws.
		letter = "a";
		try{
			letter = i.getStringExtra(LETTER);
		}catch(Exception e){
			Log.i(TAG, e.getLocalizedMessage()+"");
		}
		// For letter b the title ends with "B" in quotes.
		setTitle(getString(R.string.tariff_title)+" \""+letter.toUpperCase()+"\"");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.tariffs);
		
		initLoadingTariffDestinations();
		
		createNavigationDrawer();
	}

	protected void initLoadingTariffDestinations(){
		loadTariffs(letter);
	}
	
	private void loadTariffs(String letter){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
		String uname = sp.getString("loginUsername", "");
		String upsw = sp.getString("loginPassword", "");

		Service service = Client.getClient(this).create(Service.class);
		String locale = getString(R.string.tariff_locale);
		// Removing quotes undoes the JSON text stored by the overview, so "B" with quotes is sent
		// as B.
		service.loadTarifDestinations(
				letter.replace("\"", ""),
				locale,
				Utility.sha1(uname.toLowerCase()),
				Utility.sha1(upsw.toLowerCase())
		).enqueue(new Callback<JsonObject>() {
                      @Override
                      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                          try {
                              JsonObject json = response.body();
                              tariffDestinationFinished(json);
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
	 * Success needs result 1 and a non-null "data". JSON null data or another result shows the
	 * error dialog; a missing field makes get return null, which throws and is caught the same
	 * way.
	 */
	public void tariffDestinationFinished(JsonObject json){
		try{
			int result = json.get("result").getAsInt();
			if(result == 1){
				validFrom = json.get("validFrom").getAsString();
				
				if(!json.get("data").isJsonNull()) {
					// Serializes the Gson array and reparses it with org.json so the adapter gets
					// JSONObject rows. A non-object element makes getJSONObject throw, and rows
					// added before it stay in tariffs.
					String serializedArray = json.get("data").toString();
					JSONArray data = new JSONArray(serializedArray);
					for (int j = 0; j < data.length(); j++) {
						JSONObject obj = data.getJSONObject(j);
						tariffs.add(obj);
					}
					makeCursor();
				}else{
					showErrorMessageAfterLoading();
				}
			}else{
				showErrorMessageAfterLoading();
			}
		}catch(Exception e){
			showErrorMessageAfterLoading();
		}
	}

	/**
	 * Same steps for an org.json result from the AsyncTask; a result other than 1 changes nothing
	 * and shows no dialog.
	 */
	public void asyncProcessLoadingFinished(JSONObject result){
		try{
			int result_id = result.getInt("result");
			if(result_id == 1){
				validFrom = result.getString("validFrom");
				
				JSONArray data = result.getJSONArray("data");
				for (int j = 0; j < data.length(); j++) {
					JSONObject obj = data.getJSONObject(j);
					tariffs.add(obj);
				}
				makeCursor();
			}
		}catch(Exception e){
			// The static dialog is set by the asyncProcessLoadTariffs constructor.
			TariffsDestinations.dialog.dismiss();
			showErrorMessageAfterLoading();
		}
	}
	
	/**
	 * The retry reloads the letter held in the field, appending to tariffs without clearing it.
	 */
	protected void showErrorMessageAfterLoading(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.tariffs_dialoag_loading_error_message)
		.setTitle(R.string.dialog_error_title);
		builder.setPositiveButton(R.string.tariffs_dialoag_loading_error_ok, new DialogInterface.OnClickListener() {
			
			public void onClick(final DialogInterface dialog, final int id) {
				initLoadingTariffDestinations();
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
	 * Each call adds rows to the layout after any rows already there.
	 */
	protected void makeCursor(){
		adapter = new TariffsDestinationsAdapter(this, R.layout.tariffs_destination_item, tariffs);
		try{
			lView = (LinearLayout) findViewById(R.id.overview);
			// the adapter only builds the rows; they are added to the layout one by one
			for(int i = 0; i < adapter.getCount(); i++){
				View item = adapter.getView(i, null, null);
				lView.addView(item);
			}
		}catch(Exception e){
			Log.i(TAG, e.getLocalizedMessage()+"");
		}
		
		TextView validTextView = (TextView) findViewById(R.id.tariffs_valid_from);
		try{
			SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
			// An unparseable validFrom is only logged and leaves the label unchanged.
			Date sourceDate = formatIn.parse(validFrom);
			DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TariffsDestinations.context);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TariffsDestinations.context);
			String datumUhrzeit = dateFormat.format(sourceDate);
			datumUhrzeit += ", "+timeFormat.format(sourceDate);
			validTextView.setText(datumUhrzeit);
		}catch(Exception e){
			Log.i(TAG, e.getLocalizedMessage()+"");
		}
		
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
	 * setLetter must be called before execute; otherwise letter is null when passed to Api.
	 */
	public class asyncProcessLoadTariffs extends AsyncTask<String, JSONObject, JSONObject> {
		protected String letter;
		
		public asyncProcessLoadTariffs(Context mainActivity){
			dialog = ProgressDialog.show(mainActivity, null, getString(R.string.tariffs_wait_while_loading));
		}
		
		public void setLetter(String letter){
			this.letter = letter;
		}
		
		@Override
		protected JSONObject doInBackground(String... arg0) {
			Api api = new Api();
			JSONObject result = api.loadTariffDestinations(letter, getString(R.string.tariff_locale));
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			asyncProcessLoadingFinished(result);
		}
	}
	
	/**
	 * Needs makeCursor to have run on the current instance, since adapter is only assigned there.
	 */
	public static void refresh(){
		context.adapter.notifyDataSetChanged();
	}
	
	public static void showDestinationsFor(String country){
		context.showDestination(country);
	}
	
	/**
	 * Show activity, to display the details of the selected country
	 *
	 * @param country - country selected by user
	 */
	public void showDestination(String country){
		Log.i(TAG, "show country details: "+country);
		Intent i = new Intent(getBaseContext(), TariffDetails.class);
		i.putExtra(TariffDetails.COUNTRY, country);
		// Passes the country under TariffDetails.COUNTRY with request code 302.
		startActivityForResult(i, 302);
	}
	
	/**
	 * Static, so every instance of this activity shares one progress dialog reference.
	 */
	public static ProgressDialog dialog;
}
