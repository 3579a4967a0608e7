/*
 * Callback through which LoginDialog passes the email, as username, and the accepted password.
 */
package com.solsazo.services;

public interface OnLoginListener {

	void onLogin(String username, String password);
}
