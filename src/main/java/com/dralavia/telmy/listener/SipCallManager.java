/*
 * Fans out SIP audio call events to registered listeners. An instance is itself a
 * SipAudioCall.Listener, and each callback logs the event, stamps the static lastaction time, and
 * forwards the same arguments to the listeners in insertion order. A listener is skipped once
 * lastaction has moved past the time read for the current event, which happens when another event
 * is stamped while this one is still being delivered. addListener and removeListener change the
 * list, and close empties it.
 */
package com.dralavia.telmy.listener;

import android.net.sip.SipAudioCall;
import android.net.sip.SipAudioCall.Listener;
import android.net.sip.SipProfile;
import android.util.Log;

import java.util.ArrayList;

public class SipCallManager extends Listener{

	// set helpers
	protected static String 								TAG = "SipCallManager";
	/**
	 * Shared by all instances; holds the low 32 bits of the millisecond clock from the most recent
	 * event, starting at class load.
	 */
	protected static int 									lastaction = (int)System.currentTimeMillis();
	private ArrayList<SipAudioCall.Listener> 	mListener = new ArrayList<SipAudioCall.Listener>();
	
	/**
	 * Constructor to init important things
	 */
	public SipCallManager()
	{
		// init new arraylist
		mListener = new ArrayList<SipAudioCall.Listener>();
	}
	
	/**
	 * Checks whether an event with the given timestamp is not older than the last action
	 * @param ts
	 * @return true if the status may be pushed
	 */
	protected boolean canPushStatus(int ts)
	{
		// Example: an event read cts 1000, then another event stored lastaction 1005; this event's
		// remaining listeners see 1000 < 1005 and are skipped.
		if(ts < lastaction)
		{
			Log.i(TAG, "skip cause to old");
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Function to add an listener
	 * @param plistener
	 */
	public void addListener(Listener plistener)
	{
		Log.i(TAG, "add listener: "+plistener.toString());
		
		mListener.add(plistener);
	}
	
	/**
	 * Function to remove an listener
	 * @param plistener
	 */
	public void removeListener(Listener plistener)
	{
		Log.i(TAG, "remove listener: "+plistener.toString());
		
		mListener.remove(plistener);
	}
	
	/**
	 * Function to remove all listener
	 */
	public void close()
	{
		Log.i(TAG, "remove all listener");
		
		// Passing the list itself removes every element, leaving it empty but still usable by
		// addListener.
		mListener.removeAll(mListener);
	}
	
	@Override
	public void onRinging(SipAudioCall call, SipProfile callerProfile) 
	{
		Log.i(TAG, "onRinging");
		
		// lastaction is stored before cts is read, so normally cts is at least lastaction, and
		// only a stamp stored by another event in between makes the check fail.
		lastaction 	= (int)System.currentTimeMillis();
		int cts 	= (int)System.currentTimeMillis();
		
		for(Listener lis : mListener)
		{
			if(!canPushStatus(cts))
				continue;
			
			// Listeners receive the call and caller profile unchanged; an exception thrown by one
			// listener stops delivery to the ones after it.
			lis.onRinging(call, callerProfile);
		}
	}

	@Override
	public void onCallEstablished(SipAudioCall call) 
	{
		Log.i(TAG, "onCallEstablished");
		
		lastaction 	= (int)System.currentTimeMillis();
		int cts 	= (int)System.currentTimeMillis();
		
		for(Listener lis : mListener)
		{
			if(!canPushStatus(cts))
				continue;
			
			lis.onCallEstablished(call);
		}
	}

	@Override
	public void onCalling(SipAudioCall call) 
	{
		Log.i(TAG, "onCalling: "+call.getState());
		
		lastaction 	= (int)System.currentTimeMillis();
		int cts 	= (int)System.currentTimeMillis();
		
		for(Listener lis : mListener)
		{
			if(!canPushStatus(cts))
				continue;
			
			lis.onCalling(call);
		}
	}

	@Override
	public void onCallBusy(SipAudioCall call) 
	{
		Log.i(TAG, "onCallBusy: "+call.getState());
		
		lastaction 	= (int)System.currentTimeMillis();
		int cts 	= (int)System.currentTimeMillis();
		
		for(Listener lis : mListener)
		{
			if(!canPushStatus(cts))
				continue;
			
			lis.onCallBusy(call);
		}
	}

	@Override
	public void onError(SipAudioCall call, int errorCode, String errorMessage) 
	{
		Log.i(TAG, "onError: "+call.getState()+" | errorCode: "+errorCode+" | msg: "+errorMessage);
		
		lastaction 	= (int)System.currentTimeMillis();
		int cts 	= (int)System.currentTimeMillis();
		
		for(Listener lis : mListener)
		{
			if(!canPushStatus(cts))
				continue;
			
			lis.onError(call, errorCode, errorMessage);
		}
	}

	@Override
	public void onRingingBack(SipAudioCall call) 
	{
		Log.i(TAG, "onRingingBack...");
		
		lastaction 	= (int)System.currentTimeMillis();
		int cts 	= (int)System.currentTimeMillis();
		
		for(Listener lis : mListener)
		{
			if(!canPushStatus(cts))
				continue;
			
			lis.onRingingBack(call);
		}
	}

	@Override
	public void onReadyToCall(SipAudioCall call) 
	{
		Log.i(TAG, "onReadyToCall: "+call.getState());
		
		lastaction 	= (int)System.currentTimeMillis();
		int cts 	= (int)System.currentTimeMillis();
		
		for(Listener lis : mListener)
		{
			if(!canPushStatus(cts))
				continue;
			
			lis.onReadyToCall(call);
		}
	}

	@Override
	public void onCallEnded(SipAudioCall call) 
	{
		Log.i(TAG, "onCallEnded...");
		
		lastaction 	= (int)System.currentTimeMillis();
		int cts 	= (int)System.currentTimeMillis();
		
		for(Listener lis : mListener)
		{
			if(!canPushStatus(cts))
				continue;
			
			lis.onCallEnded(call);
		}
	}
	
}
