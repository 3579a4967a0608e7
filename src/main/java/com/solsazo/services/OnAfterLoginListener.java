/*
 * Callback with no arguments, for code to run after a login.
 */
package com.solsazo.services;

public interface OnAfterLoginListener {
	void onAfterLogin();
	
}
