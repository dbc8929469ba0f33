/*
 * Callback that passes a phone number with its view type and favorite state.
 */
package com.dralavia.telmy.interfaces;

public interface PhonebookListenerInterface {
	public void success(String number, int viewType, int favoriteState);
}
