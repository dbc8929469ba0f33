/*
 * Callbacks that SipStatusManager calls on each SIP registration state change.
 */
package com.dralavia.telmy.listener;

public interface TelmySipRegisterListener {

	void 	registering();
	void	registered();
	void	disconnected();
	void	failed();
	void	closed();
	
}
