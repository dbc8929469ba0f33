/*
 * Constant endpoints and contact details; Api builds every request URL from API_URI.
 */
package com.dralavia.telmy.others;

public class Config {

	// domain informations
	public final static String DOMAIN_URI		  		= System.getProperty("telmy.domain", "https://www.voicelink.example/");
	/**
	 * DOMAIN_URI is declared first, so it is already set before this concatenation runs; a
	 * "telmy.domain" system property, when present, replaces the default domain.
	 */
	public final static String API_URI		  			= Config.DOMAIN_URI+"spai/";
	public final static String FACEBOOK_APP_URL			= "fb://page/000000000000000";
	public final static String FACEBOOK_WWW_URL			= "https://www.facebook.com/voicelinkapp";
	
	// support informations
	public final static String SUPPORT_EMAIL			= "info@voicelink.example";
	public final static String SUPPORT_PHONE_NUMBER		= "0180 000 00 00";
	
	// gcm informations
	public final static String GCM_SENDER_ID			= "YOUR_GCM_SENDER_ID";
}
