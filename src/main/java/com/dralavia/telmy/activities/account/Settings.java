/*
 * Loads an account's call settings from the server with the stored login, fills the form's
 * checkboxes (adding one checkbox per offered caller number), and snapshots the filled form as
 * JSON in initianalData. Back, up and pause read the form again and, on a change or in every
 * pause, send the values as a path-built save request. The connection type is kept only in local
 * preferences. The static flags hasSaved and saving, with that snapshot, decide whether leaving
 * goes ahead, starts a save or waits for one. Error dialogs offer a retry or closing, and the two
 * AsyncTask classes give a parallel org.json path through Api.
 */
package com.dralavia.telmy.activities.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.api.Client;
import com.dralavia.telmy.api.Service;
import com.dralavia.telmy.elements.TelmyActivityNavigation;
import com.dralavia.telmy.others.Api;
import com.dralavia.telmy.others.Config;
import com.dralavia.telmy.others.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Callback;

public class Settings extends TelmyActivityNavigation {
	private static String TAG = "Settings";

	/**
	 * Points to the most recently created instance. It is reached through getContext, by the
	 * delayed finish after a save, and by settingsLoaded for the preferences context. Being
	 * static, it and the flags below are shared by every instance of this screen.
	 */
	protected static Settings context = null;

	// settings already saved?
	public static Boolean hasSaved = false;

	// saving in progress - so that saving isn't started several times at once
	public static Boolean saving = false;

	// data loaded initially, used to detect changes in order to save settings only if there where some changes
	public static JSONObject initianalData = null;

	public static Settings getContext() {
		return context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before loading starts, since the load callback reads context.
		context = this;

		Log.i(TAG, "onCreate");
		setContentView(R.layout.settings);
		setTitle(getString(R.string.settings_title));

		// Writes "Navigate" = "0" to the default preferences each time this screen is created.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("Navigate", "0");
		editor.apply();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.settings);

		// Only enqueues the request; the form is filled later in settingsLoaded, so until then
		// initianalData stays null and back/up leave without saving.
		initLoadingSettings();

		LinearLayout connTypeOptions = ((LinearLayout) findViewById(R.id.settings_connection_options));

		// When CAN_SIP is false, only GSM applies, so the connection choice is hidden;
		// settingsLoaded and initSavingSettings also force "gsm" in that case.
		if (Telmy.CAN_SIP) {
			connTypeOptions.setVisibility(View.VISIBLE);
		} else {
			connTypeOptions.setVisibility(View.GONE);
		}

		createNavigationDrawer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// only settings that were loaded are saved, never the form's defaults
		if (initianalData != null) {
			// Saves on every pause once loading has finished, without comparing against
			// initianalData, unlike back and up.
			initSavingSettings();
		}
	}

	@Override
	public boolean onNavigateUp() {
		// did anything happen at all?
		if (initianalData == null) {
			// Still loading or loading failed, so there is nothing to save.
			return super.onNavigateUp();
		} else {
			// get all changes now since loading
			JSONObject dataFromForm = getDataFromForm();
			// compare modified data with the loaded data
			if (initianalData.toString().equalsIgnoreCase(dataFromForm.toString())) {
				// nothing has changed - go back without saving any settings
				return super.onNavigateUp();
			} else {
				// something has changed but has not been saved
				// data is currently saved?
				if (!saving) {
					// save only if not yet saved
					if (hasSaved) {
						return super.onNavigateUp();
					} else {
						// Starts the save and stays on screen by returning true;
						// saveSettingsResponse closes the screen after a successful answer.
						initSavingSettings();
					}
				}
			}
		}
		// Reached while a save is running or right after starting one; returning true keeps the
		// screen open so a second navigation can't start another save.
		return true;
	}

	protected void initLoadingSettings() {
		// Both flags and the snapshot are cleared so back/up act as "not loaded" until the new
		// response arrives. This also makes the retry button of the loading error dialog start
		// from a clean state.
		hasSaved = saving = false;
		initianalData = null;

		loadSettings();
	}

	/**
	 * Handles a tap on a connection-type checkbox and makes the three boxes act as one choice,
	 * keyed by the view's tag. "gsm" selects GSM, "wlan" selects VoIP over WLAN, and any other tag
	 * selects VoIP.
	 */
	public void changeConnectionType(View element) {
		CheckBox chbVoIP = (CheckBox) findViewById(R.id.connectionType_VoIP);

		if (element.getTag().toString().equalsIgnoreCase("gsm")) {
			// switching from VoIP to GSM shows a hint in a dialog first
			if (chbVoIP.isChecked()) {
				// VoIP stays selected while the dialog is open, so dismissing it without a button
				// leaves VoIP checked; only its OK button switches to GSM.
				connectionTypeEnableVoIP();
				showGsmInfoDialog();
			} else {
				connectionTypeEnableGsm();
			}
		} else if (element.getTag().toString().equalsIgnoreCase("wlan")) {
			connectionTypeEnableVoIPWLAN();
		} else {
			connectionTypeEnableVoIP();
		}
	}

	/**
	 * Each of the three connectionTypeEnable methods checks exactly one box and clears the other
	 * two.
	 */
	protected void connectionTypeEnableGsm() {
		CheckBox chbGSM = (CheckBox) findViewById(R.id.connectionType_GSM);
		CheckBox chbVoIP = (CheckBox) findViewById(R.id.connectionType_VoIP);
		CheckBox chbWlan = (CheckBox) findViewById(R.id.connectionType_VoIP_Wlan);
		chbGSM.setChecked(true);
		chbVoIP.setChecked(false);
		chbWlan.setChecked(false);
	}

	protected void connectionTypeEnableVoIP() {
		CheckBox chbGSM = (CheckBox) findViewById(R.id.connectionType_GSM);
		CheckBox chbVoIP = (CheckBox) findViewById(R.id.connectionType_VoIP);
		CheckBox chbWlan = (CheckBox) findViewById(R.id.connectionType_VoIP_Wlan);
		chbGSM.setChecked(false);
		chbVoIP.setChecked(true);
		chbWlan.setChecked(false);
	}

	protected void connectionTypeEnableVoIPWLAN() {
		CheckBox chbGSM = (CheckBox) findViewById(R.id.connectionType_GSM);
		CheckBox chbVoIP = (CheckBox) findViewById(R.id.connectionType_VoIP);
		CheckBox chbWlan = (CheckBox) findViewById(R.id.connectionType_VoIP_Wlan);
		chbGSM.setChecked(false);
		chbVoIP.setChecked(false);
		chbWlan.setChecked(true);
	}

	/**
	 * Explains GSM before switching: OK applies GSM, cancel keeps VoIP.
	 */
	public void showGsmInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.settings_dialoag_gsm_message).setTitle(R.string.dialog_info_title);

		builder.setPositiveButton(R.string.settings_dialoag_gsm_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				connectionTypeEnableGsm();
			}
		});
		builder.setNegativeButton(R.string.settings_dialoag_gsm_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				connectionTypeEnableVoIP();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Makes the caller-number checkboxes act like radio buttons: every child of phoneNumbers is
	 * cleared, then the tapped one is checked. Every child of that container must be a CheckBox,
	 * or the cast fails.
	 */
	public void changePhonenumber(View element) {
		LinearLayout phoneNumbers = (LinearLayout) findViewById(R.id.phoneNumbers);

		for (int i = 0; i < phoneNumbers.getChildCount(); ++i) {
			CheckBox phoneNumberCheck = (CheckBox) phoneNumbers.getChildAt(i);
			phoneNumberCheck.setChecked(false);
		}

		((CheckBox) element).setChecked(true);
	}

	/**
	 * Reads the form into the same JSON shape for both the change check and the save request. On
	 * an exception it logs and returns whatever keys were put so far, possibly an empty object.
	 */
	protected JSONObject getDataFromForm() {
		JSONObject data = new JSONObject();
		try {
			CheckBox chbAnnounceWelcome = (CheckBox) findViewById(R.id.announcement_welcome);
			CheckBox chbAnnounceDuration = (CheckBox) findViewById(R.id.announcement_duration);
			CheckBox chbAnnounceTariff = (CheckBox) findViewById(R.id.announcement_tarif);
			CheckBox chbPremiumQuality = (CheckBox) findViewById(R.id.premiumQuality);
			CheckBox chbGSM = (CheckBox) findViewById(R.id.connectionType_GSM);

			// Inverted on purpose: a checked welcome box means the prompt plays, so
			// "disableWelcomePrompt" is 0; unchecked gives 1.
			int playWelcomePrompt = (chbAnnounceWelcome.isChecked()) ? 0 : 1;

			int usePremiumQuality = (chbPremiumQuality.isChecked()) ? 1 : 0;

			// Only GSM is told apart here; VoIP and VoIP over WLAN both give "voip", so switching
			// between those two alone doesn't count as a change.
			String connectionType = (chbGSM.isChecked()) ? "gsm" : "voip";

			JSONObject announceType = new JSONObject();
			announceType.put("tarif", (chbAnnounceTariff.isChecked()) ? 1 : 0);
			announceType.put("time", (chbAnnounceDuration.isChecked()) ? 1 : 0);

			data.put("disableWelcomePrompt", playWelcomePrompt);
			data.put("premiumQuality", usePremiumQuality);
			data.put("connectionType", connectionType);
			data.put("announceType", announceType);

			// get phone number
			String phonenumber = "";
			// The tag of the first checked number box is the chosen number; with none checked it
			// stays "". Example: a box tagged "+4930123" that is checked gives
			// "phoneNumber":"+4930123".
			LinearLayout phoneNumbers = (LinearLayout) findViewById(R.id.phoneNumbers);
			CheckBox phoneNumberCheck;

			for (int i = 0; i < phoneNumbers.getChildCount(); ++i) {
				phoneNumberCheck = (CheckBox) phoneNumbers.getChildAt(i);

				if (phoneNumberCheck.isChecked()) {
					phonenumber = phoneNumberCheck.getTag().toString();
					break;
				}
			}

			data.put("phoneNumber", phonenumber);

		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}

		return data;
	}

	@Override
	public void onBackPressed() {
		// Same decision as onNavigateUp. A press is swallowed while a save is running, and the
		// first press after a change starts the save instead of leaving.
		if (initianalData == null) {
			super.onBackPressed();
		} else {
			// get all changes now since loading
			JSONObject dataFromForm = getDataFromForm();
			// compare modified data with the loaded data
			if (initianalData.toString().equalsIgnoreCase(dataFromForm.toString())) {
				// nothing has changed - go back without saving any settings
				super.onBackPressed();
			} else {
				// something has changed but has not been saved
				// data is currently saved?
				if (!saving) {
					// save only if not yet saved
					if (!hasSaved) {
						initSavingSettings();
					} else {
						super.onBackPressed();
					}

				}
			}
		}

	}

	/**
	 * Stores the connection type locally, sends the rest to the server, and marks a save as
	 * running. The form is read before anything else, so a retry from the saving error dialog
	 * sends the current form again.
	 */
	public void initSavingSettings() {
		JSONObject requestData = getDataFromForm();

		CheckBox chbGSM = (CheckBox) findViewById(R.id.connectionType_GSM);
		CheckBox chbVoIP = (CheckBox) findViewById(R.id.connectionType_VoIP);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
		SharedPreferences.Editor editor = sharedPref.edit();

		// "connectType" is what settingsLoaded reads back: "gsm", "voip" or "wlan", with "wlan"
		// whenever neither GSM nor VoIP is checked. Without SIP it is always "gsm".
		if (Telmy.CAN_SIP) {
			if (chbGSM.isChecked()) {
				editor.putString("connectType", "gsm");
			} else if (chbVoIP.isChecked()) {
				editor.putString("connectType", "voip");
			} else {
				editor.putString("connectType", "wlan");
			}
		} else {
			editor.putString("connectType", "gsm");
		}
		editor.commit();
		editor.apply();

		saveSettings(requestData);

		// Cleared again in saveSettingsResponse once an answer or failure arrives.
		saving = true;
	}

	/**
	 * Fetches the settings with the stored login. Username and password are lowercased and passed
	 * through Utility.sha1 before the call, the same way as in saveSettings.
	 */
	private void loadSettings() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
		String username = sharedPref.getString("loginUsername", "");
		String password = sharedPref.getString("loginPassword", "");
		retrofit2.Call<JsonObject> call = Client.getClient(this).create(Service.class).getSettings(Utility.sha1(username.toLowerCase()), Utility.sha1(password.toLowerCase()));

		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {

				JsonObject results = null;
				try {
					// Retrofit gives a null body for an unsuccessful HTTP status; settingsLoaded
					// then fails on null and shows the loading error dialog through its outer
					// catch.
					results = response.body();

					settingsLoaded(results);
				} catch (JsonIOException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
				Log.d("Error", t.toString());
				showErrorMessageAfterLoading();
			}

		});

	}

	/**
	 * Fills the form from the server answer. It needs "result" == 1 and reads each setting from
	 * data.<name>.value. Any failure outside the two inner try blocks, a null argument included,
	 * shows the loading error dialog, and initianalData then stays null.
	 */
	public void settingsLoaded(JsonObject data) {
		try {

			if (data.get("result").getAsInt() == 1) {
				data = data.get("data").getAsJsonObject();
				CheckBox chbAnnounceWelcome = (CheckBox) findViewById(R.id.announcement_welcome);
				CheckBox chbAnnounceDuration = (CheckBox) findViewById(R.id.announcement_duration);
				CheckBox chbAnnounceTariff = (CheckBox) findViewById(R.id.announcement_tarif);
				CheckBox chbPremiumQuality = (CheckBox) findViewById(R.id.premiumQuality);
				CheckBox chbGSM = (CheckBox) findViewById(R.id.connectionType_GSM);
				CheckBox chbVoIP = (CheckBox) findViewById(R.id.connectionType_VoIP);
				CheckBox chbWlan = (CheckBox) findViewById(R.id.connectionType_VoIP_Wlan);

				// Server value "0" means the prompt is not disabled, so the welcome box is
				// checked; the reverse of getDataFromForm's mapping.
				if (Integer.parseInt(data.get("disableWelcomePrompt").getAsJsonObject().get("value").getAsString()) == 0)
					chbAnnounceWelcome.setChecked(true);
				else
					chbAnnounceWelcome.setChecked(false);

				// "all" checks both boxes, "tariff" only the tariff box, "remainingTime" only the
				// duration box, and any other value neither; saveSettings maps them back the same
				// way.
				if (data.get("announceType").getAsJsonObject().get("value").getAsString().equalsIgnoreCase("all")) {
					chbAnnounceDuration.setChecked(true);
					chbAnnounceTariff.setChecked(true);
				} else if (data.get("announceType").getAsJsonObject().get("value").getAsString().equalsIgnoreCase("tariff")) {
					chbAnnounceDuration.setChecked(false);
					chbAnnounceTariff.setChecked(true);
				} else if (data.get("announceType").getAsJsonObject().get("value").getAsString().equalsIgnoreCase("remainingTime")) {
					chbAnnounceDuration.setChecked(true);
					chbAnnounceTariff.setChecked(false);
				} else {
					chbAnnounceDuration.setChecked(false);
					chbAnnounceTariff.setChecked(false);
				}

				// A missing or non-numeric premium value only leaves the box unchecked instead of
				// failing the whole load.
				try {
					chbPremiumQuality.setVisibility(View.VISIBLE);
					if (Integer.parseInt(data.get("premiumQuality").getAsJsonObject().get("value").getAsString()) == 1) {
						chbPremiumQuality.setChecked(true);
					} else {
						chbPremiumQuality.setChecked(false);
					}
				} catch (Exception e) {
					chbPremiumQuality.setChecked(false);
				}

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				// The connection type comes from local preferences, not from the server. An empty
				// or unknown value selects VoIP over WLAN when SIP is possible. Example: no
				// "connectType" saved yet gives "" and the WLAN box is checked.
				String connectType = sharedPref.getString("connectType", "");

				if (connectType.equalsIgnoreCase("gsm") || !Telmy.CAN_SIP) {
					chbGSM.setChecked(true);
					chbVoIP.setChecked(false);
					chbWlan.setChecked(false);
				} else if (connectType.equalsIgnoreCase("voip")) {
					chbGSM.setChecked(false);
					chbVoIP.setChecked(true);
					chbWlan.setChecked(false);
				} else {
					chbGSM.setChecked(false);
					chbVoIP.setChecked(false);
					chbWlan.setChecked(true);
				}

				boolean phoneDefault = true;
				// container for the phone numbers
				LinearLayout phoneNumbers = (LinearLayout) findViewById(R.id.phoneNumbers);

				// set the style for the checkboxes
				LinearLayout.LayoutParams phoneLayoutChecks = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				phoneLayoutChecks.setMargins(0, 0, 0, 5);

				// the first checkbox is the default phone number
				CheckBox phoneDefaultCheck = (CheckBox) findViewById(R.id.phonenumber_0);
				// The default number box starts checked and is cleared at the end only if a server
				// number matched the current value.
				phoneDefaultCheck.setChecked(true);

				// Errors in the number list are only printed, so the other settings still load and
				// the snapshot is still taken.
				try {
					// check if there are more possible numbers
					JsonArray phoneNumbersList = data.get("presentationSipNumber").getAsJsonObject().get("possibleValues").getAsJsonArray();

					if (phoneNumbersList.size() > 0) {
						for (int j = 0; j < phoneNumbersList.size(); ++j) {

							// don't add phone numbers shorter then 3 because no
							// real numbers
							if (phoneNumbersList.get(j).getAsString().length() >= 3) {
								Log.i(TAG, "adding phone number");
								// check phone number
								String phonenumber = phoneNumbersList.get(j).getAsString();
								// Only the label is shortened; the tag keeps the full number that
								// gets saved. Example: "+4930123" is shown as "030123" and tagged
								// "+4930123".
								String displayNumber = phonenumber.replace("+49", "0");

								final CheckBox phoneNumberCheckNew = new CheckBox(this);
								phoneNumberCheckNew.setLayoutParams(phoneLayoutChecks);
								phoneNumberCheckNew.setId(10000001);
								phoneNumberCheckNew.setText(displayNumber + " " + getString(R.string.settings_number_prepend));
								phoneNumberCheckNew.setTag(phonenumber);
								phoneNumberCheckNew.setClickable(true);
								phoneNumberCheckNew.setOnClickListener(numberClickListener);
								phoneNumberCheckNew.setBackgroundResource(R.drawable.clear);
								phoneNumberCheckNew.setButtonDrawable(R.drawable.checkbox);
								phoneNumberCheckNew.setTextColor(getResources().getColor(R.color.gray_text));

								// A JSON null value means no number is selected, so the new box
								// stays unchecked and the default keeps its check.
								if (!data.get("presentationSipNumber").getAsJsonObject().get("value").isJsonNull()) {
									if (data.get("presentationSipNumber").getAsJsonObject().get("value").getAsString().equalsIgnoreCase(phoneNumbersList.get(j).getAsString())) {
										phoneNumberCheckNew.setChecked(true);
										phoneDefault = false;
									} else {
										phoneNumberCheckNew.setChecked(false);
									}
								}

								phoneNumbers.addView(phoneNumberCheckNew);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!phoneDefault)
					phoneDefaultCheck.setChecked(false);

				// Taken only after every box is set, so the later comparison is form against form
				// in the same encoding; from now on back, up and pause can save.
				initianalData = getDataFromForm();
			} else {
				showErrorMessageAfterLoading();
			}
		} catch (Exception e) {
			e.printStackTrace();
			showErrorMessageAfterLoading();
		}
	}

	/**
	 * Builds the save request as one URL from Config.API_URI, with each setting as a path segment.
	 * Missing keys leave their segment empty. "telmyCallerPresentationSip" is always sent as 1,
	 * and the connection type is not sent.
	 */
	private void saveSettings(JSONObject requestData) {
		SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
		String username=sharedPref.getString("loginUsername", "");
		String password=sharedPref.getString("loginPassword", "");
		String playWelcomePrompt = "";
		String usePremiumQuality = "";
		String announceType = "";
		String phonenumber = "";
		try {
			if (requestData.has("disableWelcomePrompt")) {
				playWelcomePrompt = requestData.getInt("disableWelcomePrompt") + "";
			}
			if (requestData.has("premiumQuality")) {
				usePremiumQuality = requestData.getInt("premiumQuality") + "";
			}

			if(requestData.has("announceType")){
				JSONObject announceTypeObject = requestData.getJSONObject("announceType");
				// Reverse of the mapping in settingsLoaded. Example: tarif 1 and time 0 give
				// "tariff"; both 0 leave announceType as "".
				if ((announceTypeObject.getInt("tarif")==1) && (announceTypeObject.getInt("time")==1)) {
					announceType = "all";
				} else if (announceTypeObject.getInt("time")==1) {
					announceType = "remainingTime";
				} else if (announceTypeObject.getInt("tarif")==1) {
					announceType = "tariff";
				}
			}
			if (requestData.has("phoneNumber")) {
				phonenumber = (requestData.get("phoneNumber")) + "";
				// Example: "+4930123" is sent as "%2B4930123", so the plus is carried
				// percent-encoded in the path.
				phonenumber = phonenumber.replace("+", "%2B");
				}

		}
		catch (JSONException e) {
				e.printStackTrace();
		}
		String data = Config.API_URI + "account/save-settings/disableWelcomePrompt/"+playWelcomePrompt+
				"/premiumQuality/"+usePremiumQuality+"/announceType/"+announceType+"/telmyCallerPresentationSip/1/presentationSipNumber/"+phonenumber+
				"/username/"+Utility.sha1(username.toLowerCase())+"/password/"+Utility.sha1(password.toLowerCase());

		retrofit2.Call<JsonObject> call = Client.getClient(this).create(Service.class).saveSettings(data);
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
				try
				{
					JsonObject res = response.body();

					saveSettingsResponse(res);
				}
				catch (JsonIOException e)
				{
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
				Log.d("Error", t.toString());
				// no answer: the error dialog offers to save again
				saveSettingsResponse(null);
			}
		});
	}

	/**
	 * Handles both a server answer and a failed call (null). Result 1 marks the save done and
	 * closes the screen; anything else, null included, shows the saving error dialog.
	 */
	public void saveSettingsResponse(JsonObject data) {
		// the save has an answer: leaving is possible again
		saving = false;
		try {
			if (data.get("result").getAsInt() == 1) {
				// hasSaved lets a later back or up leave without another save, even if the form
				// differs from the snapshot.
				hasSaved = true;
				Utility.showToast(this, getString(R.string.settings_saved));
				Handler handler = new Handler();
				// The screen closes 400 ms later, leaving time for the toast to appear; the
				// Handler posts to the main thread it was created on.
				handler.postDelayed(new Runnable() {
					public void run() {
						context.isFinished();
					}
				}, 400);
			} else {
				showErrorMessageAfterSaving();
			}
		} catch (Exception e) {
			showErrorMessageAfterSaving();
		}
	}

	/**
	 * org.json counterpart of settingsLoaded, fed by asyncProcessLoadSettings. Here a missing
	 * premium value hides that box, the connection type only picks GSM or VoIP, and a result other
	 * than 1 changes nothing and shows no dialog.
	 */
	public void asyncProcessLoadingFinished(JSONObject data) {
		try {
			if (data.getInt("result") == 1) {
				data = data.getJSONObject("data");

				CheckBox chbAnnounceWelcome = (CheckBox) findViewById(R.id.announcement_welcome);
				CheckBox chbAnnounceDuration = (CheckBox) findViewById(R.id.announcement_duration);
				CheckBox chbAnnounceTariff = (CheckBox) findViewById(R.id.announcement_tarif);
				CheckBox chbPremiumQuality = (CheckBox) findViewById(R.id.premiumQuality);
				CheckBox chbGSM = (CheckBox) findViewById(R.id.connectionType_GSM);
				CheckBox chbVoIP = (CheckBox) findViewById(R.id.connectionType_VoIP);

				if (Integer.parseInt(data.getJSONObject("disableWelcomePrompt").getString("value")) == 0)
					chbAnnounceWelcome.setChecked(true);
				else
					chbAnnounceWelcome.setChecked(false);

				if (data.getJSONObject("announceType").getString("value").equalsIgnoreCase("all")) {
					chbAnnounceDuration.setChecked(true);
					chbAnnounceTariff.setChecked(true);
				} else if (data.getJSONObject("announceType").getString("value").equalsIgnoreCase("tariff")) {
					chbAnnounceDuration.setChecked(false);
					chbAnnounceTariff.setChecked(true);
				} else if (data.getJSONObject("announceType").getString("value").equalsIgnoreCase("remainingTime")) {
					chbAnnounceDuration.setChecked(true);
					chbAnnounceTariff.setChecked(false);
				} else {
					chbAnnounceDuration.setChecked(false);
					chbAnnounceTariff.setChecked(false);
				}

				try {
					chbPremiumQuality.setVisibility(View.VISIBLE);
					if (Integer.parseInt(data.getJSONObject("premiumQuality").getString("value")) == 1) {
						chbPremiumQuality.setChecked(true);
					} else {
						chbPremiumQuality.setChecked(false);
					}
				} catch (Exception e) {
					chbPremiumQuality.setVisibility(View.INVISIBLE);
				}

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				String connectType = sharedPref.getString("connectType", "");

				// Any saved type other than "gsm" selects VoIP here, "wlan" included.
				if (connectType.equalsIgnoreCase("gsm") || !Telmy.CAN_SIP) {
					chbGSM.setChecked(true);
					chbVoIP.setChecked(false);
				} else {
					chbGSM.setChecked(false);
					chbVoIP.setChecked(true);
				}

				boolean phoneDefault = true;
				// container for the phone numbers
				LinearLayout phoneNumbers = (LinearLayout) findViewById(R.id.phoneNumbers);

				// set the style for the checkboxes
				LinearLayout.LayoutParams phoneLayoutChecks = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				phoneLayoutChecks.setMargins(0, 0, 0, 5);

				// the first checkbox is the default phone number
				CheckBox phoneDefaultCheck = (CheckBox) findViewById(R.id.phonenumber_0);
				phoneDefaultCheck.setChecked(true);

				try {
					// check if there are more possible numbers
					JSONArray phoneNumbersList = data.getJSONObject("presentationSipNumber").getJSONArray("possibleValues");

					if (phoneNumbersList.length() > 0) {
						for (int j = 0; j < phoneNumbersList.length(); ++j) {

							// don't add phone numbers shorter then 3 because no real numbers
							if (phoneNumbersList.getString(j).length() >= 3) {
								Log.i(TAG, "adding phone number");
								// check phone number
								String phonenumber = phoneNumbersList.getString(j);
								String displayNumber = phonenumber.replace("+49", "0");

								final CheckBox phoneNumberCheckNew = new CheckBox(this);
								phoneNumberCheckNew.setLayoutParams(phoneLayoutChecks);
								phoneNumberCheckNew.setId(10000001);
								phoneNumberCheckNew.setText(displayNumber + " " + getString(R.string.settings_number_prepend));
								phoneNumberCheckNew.setTag(phonenumber);
								phoneNumberCheckNew.setClickable(true);
								phoneNumberCheckNew.setOnClickListener(numberClickListener);
								phoneNumberCheckNew.setBackgroundResource(R.drawable.clear);
								phoneNumberCheckNew.setButtonDrawable(R.drawable.checkbox);
								phoneNumberCheckNew.setTextColor(getResources().getColor(R.color.gray_text));

								// getString throws when the value is missing or null; the empty
								// catch below then ends the number list silently.
								if (data.getJSONObject("presentationSipNumber").getString("value").equalsIgnoreCase(phoneNumbersList.getString(j))) {
									phoneNumberCheckNew.setChecked(true);
									phoneDefault = false;
								} else {
									phoneNumberCheckNew.setChecked(false);
								}

								phoneNumbers.addView(phoneNumberCheckNew);
							}
						}
					}
				} catch (Exception ex) {

				}

				if (!phoneDefault)
					phoneDefaultCheck.setChecked(false);

				initianalData = getDataFromForm();
			}
		} catch (Exception e) {
			e.printStackTrace();
			showErrorMessageAfterLoading();
		}
	}

	/**
	 * Created with the instance, so it exists before any response adds number boxes; each added
	 * box gets it so a tap runs changePhonenumber.
	 */
	public View.OnClickListener numberClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			changePhonenumber(view);
		}
	};

	/**
	 * OK reloads from scratch through initLoadingSettings; cancel closes the screen.
	 */
	protected void showErrorMessageAfterLoading() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.settings_dialoag_loading_error_message).setTitle(R.string.dialog_error_title);

		builder.setPositiveButton(R.string.settings_dialoag_loading_error_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				initLoadingSettings();
			}
		});
		builder.setNegativeButton(R.string.settings_dialoag_loading_error_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				isFinished();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * OK repeats the save with the form's current values; cancel closes the screen without saving.
	 */
	protected void showErrorMessageAfterSaving() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.settings_dialoag_saving_error_message).setTitle(R.string.dialog_error_title);

		builder.setPositiveButton(R.string.settings_dialoag_saving_error_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				initSavingSettings();
			}
		});
		builder.setNegativeButton(R.string.settings_dialoag_saving_error_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				isFinished();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Called from both error dialogs and from the delayed close after a successful save.
	 */
	public void isFinished() {
		finish();
	}

	/**
	 * org.json counterpart of saveSettingsResponse, fed by asyncProcessSaveSettings: result 1
	 * marks the save done and closes after 400 ms, and anything else shows the saving error
	 * dialog.
	 */
	public void asyncProcessSavingFinished(JSONObject data) {
		try {
			if (data.getInt("result") == 1) {
				hasSaved = true;
				Utility.showToast(this, getString(R.string.settings_saved));
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						context.isFinished();
					}
				}, 400);
			} else {
				showErrorMessageAfterSaving();
			}
		} catch (Exception e) {
			showErrorMessageAfterSaving();
		}
	}

	/**
	 * The progress dialog appears as soon as the task is constructed, not when it runs. The load
	 * runs in the background through Api.loadSettings, and the dialog is dismissed on the UI
	 * thread before the result is handed on.
	 */
	public class asyncProcessLoadSettings extends AsyncTask<String, JSONObject, JSONObject> {
		private ProgressDialog dialog;

		public asyncProcessLoadSettings(Context context) {
			dialog = ProgressDialog.show(context, null, getString(R.string.settings_wait_while_loading));
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			Api api = new Api();
			JSONObject res = api.loadSettings();
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			dialog.dismiss();
			asyncProcessLoadingFinished(result);
		}

	}

	/**
	 * setRequestData must be called before execute, since doInBackground passes requestData to
	 * Api.saveSettings as it stands. Like the loading task, it shows its progress dialog at
	 * construction and dismisses it before handing on the result.
	 */
	public class asyncProcessSaveSettings extends AsyncTask<String, JSONObject, JSONObject> {
		private ProgressDialog dialog;
		protected JSONObject requestData;

		public asyncProcessSaveSettings(Context context) {
			dialog = ProgressDialog.show(context, null, getString(R.string.settings_wait_while_saving));
		}

		public void setRequestData(JSONObject requestData) {
			this.requestData = requestData;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			Api api = new Api();
			JSONObject res = api.saveSettings(requestData);
			return res;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			dialog.dismiss();
			asyncProcessSavingFinished(result);
		}

	}

}
