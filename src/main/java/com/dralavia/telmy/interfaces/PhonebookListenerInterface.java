package com.dralavia.telmy.interfaces;

public interface PhonebookListenerInterface {
	public void success(String contacts, int type, int page);
}
