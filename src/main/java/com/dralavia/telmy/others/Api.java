package com.dralavia.telmy.others;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dralavia.telmy.Telmy;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Api {

	// set helpers
	public static String TAG = "Api";
	

	/**
	 * Get User-Agent String from device details
	 * @return {String} user agent
	 */
	private String getUserAgent()
	{
        String userAgent = "";
        
        try {
            String manufacontor = Build.MANUFACTURER;
            String deviceversion = Build.MODEL;
            String releaseversion = Build.VERSION.RELEASE;
            String appversion = Telmy.getApplicationVersionName(Telmy.getContext());
            String appname = Telmy.getApplicationName(Telmy.getContext());

            userAgent = "Example Soft Ltd/" + appname + " "
                    + appversion + " (Android | " + releaseversion
                    + " |	 " + manufacontor + " " + deviceversion + ")";
            Log.i("user-agent", userAgent);
        } catch (Exception e) {
            Log.i("User Agent Exception", e.toString());
        }

        return userAgent;
    }
	
	/**
	 * Function to run a request by Url
	 * @param url
	 * @param json
	 * @param nameValuePairs
	 * @return JSONObject
	 */
	private JSONObject request(String url, JSONObject json, ArrayList<BasicNameValuePair> nameValuePairs)
	{
		try
		{
			// init new list
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			
			// get username + password by preference
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
			
			// get username + pass by preference
			String username = preferences.getString("loginUsername", "");
			String password = preferences.getString("loginPassword", "");

			if(username.length() > 1 && password.length() > 1)
			{
				data.add(new BasicNameValuePair("username", Utility.sha1(username.toLowerCase())));
				data.add(new BasicNameValuePair("password", Utility.sha1(password)));
			}
			
			if(json != null)
			{
				data.add(new BasicNameValuePair("json", json.toString()));
			}
			
			// add all other param
			if(nameValuePairs != null)
			{
				for(int i = 0; i < nameValuePairs.size(); i++)
				{
					data.add(nameValuePairs.get(i));
				}
			}
			
			// encode request
	    	UrlEncodedFormEntity ent = new UrlEncodedFormEntity(data);
	    	ent.setContentEncoding("UTF-8");
	    	
	    	// set request
	    	HttpPost req = new HttpPost(url);
	    	req.setEntity(ent);
	    	req.setHeader("User-Agent", getUserAgent());
	    	req.setHeader("Accept", "application/json");
	    	req.setHeader("Content-Type", "application/x-www-form-urlencoded");
			req.setHeader("Pragma", "no-cache");
			
			// creating a new parameter
			HttpParams httpParameters = new BasicHttpParams();
			
			// setting time out for connection
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			
			// create a new http client
			HttpClient client = new DefaultHttpClient(httpParameters);
			
			// execute request
			HttpResponse resp = client.execute(req);
			
			// get returned entity of server
	    	HttpEntity entity =  resp.getEntity();
	    	
			if (entity != null)
			{
				String jsonString = EntityUtils.toString(entity);
				
				try
				{
					return new JSONObject(jsonString);
				}
				catch(Exception json_exception)
				{
					Log.i("Json Convert exception:",json_exception.toString());
				}
			}
			else
			{
				return null;
			}
		}
		catch(Exception e)
		{
			Log.i("Request exception: ", e.toString());
		}
		
		return null;
	}

	/**
	 * Function to login in the telmy account
	 * @param username
	 * @param password
	 * @return JSonObject
	 */
	public JSONObject login(String username, String password)
	{
		String 								serial = new DeviceUuidFactory(Telmy.getContext()).getDeviceUuid().toString();
		ArrayList<BasicNameValuePair> 		arrays = new ArrayList<BasicNameValuePair>();
		
		// add important params
		arrays.add(new BasicNameValuePair("username", Utility.sha1(username.toLowerCase())));
		arrays.add(new BasicNameValuePair("password", Utility.sha1(password)));
		arrays.add(new BasicNameValuePair("device", "android"));
		arrays.add(new BasicNameValuePair("deviceSerial", serial));
		
		return request(Config.API_URI+"account/login", null, arrays);
	}

	/**
	 * Function to check if account is correct (username and password)
	 * @return JSONObject
	 */
	public JSONObject checkAccount()
	{
		return request(Config.API_URI+"account/login", null, null);
	}

	/**
	 * Function to save telmy user settings
	 * @param settings
	 * @return JSONObject
	 */
	public JSONObject saveSettings(JSONObject settings)
	{
		String param = "";

		try
		{
			if(settings.has("disableWelcomePrompt"))
				param += "&disableWelcomePrompt="+settings.getInt("disableWelcomePrompt");

			if(settings.has("premiumQuality"))
				param += "&premiumQuality="+settings.getInt("premiumQuality");

			if(settings.has("announceType"))
			{
				JSONObject announceType = settings.getJSONObject("announceType");

				param += "&announceType=";

				if(announceType.getInt("tarif") == 1 && announceType.getInt("time") == 1)
					param += "all";
				else if(announceType.getInt("time") == 1)
					param += "remainingTime";
				else if(announceType.getInt("tarif") == 1)
					param += "tariff";
			}

			if(settings.has("phoneNumber"))
			{
				param += "&telmyCallerPresentationSip=1";
				param += "&presentationSipNumber="+URLEncoder.encode(settings.getString("phoneNumber"), "UTF-8");
			}
			else
				param += "&telmyCallerPresentationSip=0";

		}
		catch(Exception e){}

		return request(Config.API_URI+"account/save-settings?"+param, null, null);
	}

	/**
	 * Function to load telmy user settings
	 * @return JSONObject
	 */
	public JSONObject loadSettings()
	{
		return request(Config.API_URI+"account/get-settings", null, null);
	}

	/**
	 * Function to load home informations
	 * @return JSONObject
	 */
	public JSONObject loadHomeInformations()
	{
		return request(Config.API_URI+"account/get-home-info", null, null);
	}

	/**
	 * Function to get the number to dial for a GSM call
	 * @param phoneNumber
	 * @return JSONObject
	 */
	public JSONObject getCallNumberForGSM(String phoneNumber)
	{
		ArrayList<BasicNameValuePair> arrays = new ArrayList<BasicNameValuePair>();
		arrays.add(new BasicNameValuePair("number", phoneNumber));
		
		return request(Config.API_URI+"telephonie/call-gsm", null, arrays);
	}
	
	/**
	 * Function to load tariff overview
	 * @param location
	 * @return JSONObject
	 */
	public JSONObject loadTariffOverview(String location)
	{
		return request(Config.API_URI+"tariffs/get-link-list?loc="+location, null, null);
	}
	
	/**
	 * Function to load destinations by selected letter
	 * @param letter
	 * @param location
	 * @return JSONObject
	 */
	public JSONObject loadTariffDestinations(String letter, String location)
	{
		return request(Config.API_URI+"tariffs/get-destinations?letter="+letter+"&loc="+location, null, null);
	}
	
	/**
	 * Function to load details by selected destination.
	 * @param country
	 * @param location
	 * @return JSONObject
	 */
	public JSONObject loadTariffDetails(String country, String location)
	{
		return request(Config.API_URI+"tariffs/get-details?country="+Uri.encode(country)+"&loc="+location, null, null);
	}
	
	/**
	 * Function to register an new user
	 * @param email
	 * @param pass1
	 * @param pass2
	 * @param readTerms
	 * @param phone
	 * @return JSONObject
	 */
	public JSONObject register(String email, String pass1, String pass2, boolean readTerms, String phone)
	{
		String 								serial = new DeviceUuidFactory(Telmy.getContext()).getDeviceUuid().toString();
		ArrayList<BasicNameValuePair> 		arrays = new ArrayList<BasicNameValuePair>();
		
		// add important params
		arrays.add(new BasicNameValuePair("email", email));
		arrays.add(new BasicNameValuePair("password1", pass1));
		arrays.add(new BasicNameValuePair("password2", pass2));
		arrays.add(new BasicNameValuePair("agb", readTerms ? "1":"0"));
		arrays.add(new BasicNameValuePair("phone1", phone));
		arrays.add(new BasicNameValuePair("device", "android"));
		arrays.add(new BasicNameValuePair("deviceSerial", serial));
		
		return request(Config.API_URI+"account/register-user", null, arrays);
	}
	
	/**
	 * Function to send an payed sms
	 * @param recipient
	 * @param text
	 * @return JSONObject
	 */
	public JSONObject sendSmsPayed(String recipient, String text)
	{
		return sendSms(recipient, text, false);
	}
	
	/**
	 * Function to send a free sms
	 * @param recipient
	 * @param text
	 * @return JSONObject
	 */
	public JSONObject sendSmsFree(String recipient, String text)
	{
		return sendSms(recipient, text, true);
	}
	
	/**
	 * Function to send payed(free) sms
	 * @param recipient
	 * @param text
	 * @param isFreeSms
	 * @return JSONObject
	 */
	private JSONObject sendSms(String recipient, String text, boolean isFreeSms)
	{
		ArrayList<BasicNameValuePair> 		arrays = new ArrayList<BasicNameValuePair>();
		
		// add important params
		arrays.add(new BasicNameValuePair("recipient", recipient));
		arrays.add(new BasicNameValuePair("text", text));
		arrays.add(new BasicNameValuePair("type", isFreeSms ? "FREE" : "PAYED"));
		
		return request(Config.API_URI+"telephonie/send-sms", null, arrays);
	}
	
	/**
	 * Function to get terms and condition
	 * @return {JSONObject}
	 */
	public JSONObject loadTermsAndCondition()
	{
		return request(Config.API_URI+"content/get-agb", null, null);
	}	
	
	/**
	 * Function to get different user data
	 * @return JSONObject
	 */
	public JSONObject getUserData()
	{
		return request(Config.API_URI+"account/get-user-data", null, null);
	}
	
	/**
	 * Function to set gcm code
	 * @param registrationId
	 * @return (JSONObject) response
	 */
	public JSONObject registerDevice(String registrationId)
	{
		// load different device infos
		String 	manufactor 	= Build.MANUFACTURER;
		String 	name 		= Build.MODEL;
		String 	serial 		= new DeviceUuidFactory(Telmy.getContext()).getDeviceUuid().toString();
		String	appversion 	= Telmy.getApplicationVersionName(Telmy.getContext());
        int 	appbuild 	= Telmy.getApplicationBuild(Telmy.getContext());
        String 	appname 	= Telmy.getApplicationName(Telmy.getContext());
        
        ArrayList<BasicNameValuePair> 		arrays = new ArrayList<BasicNameValuePair>();
        
		// add important params
		arrays.add(new BasicNameValuePair("registrationId", registrationId));
		arrays.add(new BasicNameValuePair("osName", "android"));
		arrays.add(new BasicNameValuePair("osVersion", Build.VERSION.RELEASE));
		arrays.add(new BasicNameValuePair("deviceName", name));
		arrays.add(new BasicNameValuePair("deviceManufactor", manufactor));
		arrays.add(new BasicNameValuePair("deviceSerial", serial));
		arrays.add(new BasicNameValuePair("appName", appname));
		arrays.add(new BasicNameValuePair("appVersion", appversion));
		arrays.add(new BasicNameValuePair("appBuild", String.valueOf(appbuild)));
        
		return request(Config.API_URI+"notification/register-device", null, arrays);
	}
	
	/**
	 * Function to remove device.
	 * @param registrationId
	 * @return Json Object
	 */
	public JSONObject unRegisterDevice(String registrationId)
	{
		if(registrationId != null && registrationId.length() > 0)
		{
			ArrayList<BasicNameValuePair> 		arrays = new ArrayList<BasicNameValuePair>();
			arrays.add(new BasicNameValuePair("registrationId", registrationId));
			
			return request(Config.API_URI+"notification/un-register-device", null, arrays);
		}
	
		return new JSONObject();
	}
	
	/**
	 * Function to get newest news
	 * @return JSONObject
	 */
	public JSONObject getNews()
	{
		return request(Config.API_URI+"news/index", null, null);
	}
	
}
