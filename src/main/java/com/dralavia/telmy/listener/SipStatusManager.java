package com.dralavia.telmy.listener;

import android.net.sip.SipRegistrationListener;
import android.util.Log;

import java.util.ArrayList;

public class SipStatusManager implements SipRegistrationListener {

	// set helpers
	protected static String 											TAG 				= "SipStatusManager";
	protected static int 													lastaction 			= (int)System.currentTimeMillis();
	protected static int 													SIP_STATUS 			= 3;
	
	public static int 														SIP_STATUS_CONNECTING = 1;
	public static int 														SIP_STATUS_CONNECTED = 2;
	public static int 														SIP_STATUS_DISONNECTED = 3;
	public static int 														SIP_STATUS_ERROR = 4;
	public static int 														SIP_STATUS_CLOSED = 5;
	
	private ArrayList<TelmySipRegisterListener> 	mListener 			= new ArrayList<TelmySipRegisterListener>();

	/**
	 * Constructor to init important things
	 */
	public SipStatusManager()
	{
		// init new array list
		mListener = new ArrayList<TelmySipRegisterListener>();
		
		// Log
		Log.i(TAG, "create new sip status manager");
	}
	
	
	/**
	 * Checks whether an event with the given timestamp is not older than the last action
	 * @param ts
	 * @return true if the status may be pushed
	 */
	protected boolean canPushStatus(int ts)
	{
		if(ts < lastaction)
			return false;
		
		return true;
	}
	
	/**
	 * Function to get current sip status
	 * @return {int} 
	 */
	public int getCurrentStatus()
	{
		return SIP_STATUS;
	}
	
	/**
	 * Function to add an listener
	 * @param plistener
	 */
	public void addListener(TelmySipRegisterListener plistener)
	{
		mListener.add(plistener);
	}
	
	/**
	 * Function to remove an listener
	 * @param plistener
	 */
	public void removeListener(TelmySipRegisterListener plistener)
	{
		mListener.remove(plistener);
	}
	
	/**
	 * Function to remove all listener
	 */
	public void close()
	{
		for(TelmySipRegisterListener lis : mListener)
		{
			lis.closed();
		}
		
		mListener.removeAll(mListener);
	}
	
	public void onRegistering(String localProfileUri)
	{
		Log.i(TAG, "onRegistering");
		
		SIP_STATUS 	= SIP_STATUS_CONNECTING;
		lastaction 	= (int)System.currentTimeMillis();
		int cts 	= (int)System.currentTimeMillis();
		
		for(TelmySipRegisterListener lis : mListener)
		{
			if(!canPushStatus(cts))
				continue;
			
			Log.i(TAG, "onRegistering: "+lis.toString()+" notify");
	            
           	lis.registering();
		}
	}
	
	public void onRegistrationDone(String localProfileUri, long expiryTime)
	{
		Log.i(TAG, "onRegistrationDone");
		
		SIP_STATUS 	= SIP_STATUS_CONNECTED;
		lastaction 	= (int)System.currentTimeMillis();
		int cts 	= (int)System.currentTimeMillis();
		
		for(TelmySipRegisterListener lis : mListener)
		{
			if(!canPushStatus(cts))
				continue;
			
			Log.i(TAG, "onRegistrationDone: "+lis.toString()+" notify");
	            
           	lis.registered();
		}
	}
	
	public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage)
	{
		// Log the error
		Log.i(TAG, "onRegistrationFailed: -> "+errorCode+" -> "+errorMessage);
		
		// set status + last action
		if(errorCode == -10)
			SIP_STATUS 	= SIP_STATUS_DISONNECTED;
		else
			SIP_STATUS 	= SIP_STATUS_ERROR;
		
        lastaction 	= (int)System.currentTimeMillis();
		int cts 	= (int)System.currentTimeMillis();
		
		// inform listener
		for(TelmySipRegisterListener lis : mListener)
		{
			if(!canPushStatus(cts))
				continue;
			
			Log.i(TAG, "onRegistrationFailed: "+lis.toString()+" notify");
            
            if(SIP_STATUS == SIP_STATUS_DISONNECTED)
            	lis.disconnected();
            else
            	lis.failed();
		}
	}
}
