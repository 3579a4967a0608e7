/*
 * Collects an email and password, checks them with a ContentResolver query in the OnRun step of a
 * LongWaitingThread, and handles the outcome in its OnFinished step. The two steps share the
 * passFail and error fields: the run step writes them, and the finish step reads them to either
 * pass the credentials to the OnLoginListener and dismiss, or show the error. Register opens a web
 * page through ApplicationUtility, and Cancel only dismisses.
 */
package com.solsazo.services;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.LongWaitingThread;
import com.solsazo.common.OnFinishedListener;
import com.solsazo.common.OnRunListener;
import com.solsazo.common.R;

public class LoginDialog extends Dialog {

	private String error;
	private EditText editTextEmail;
	private EditText editTextPassword;
	private TextView textViewError;
	private TextView textViewInfo;
	private Button buttonLogin;
	private Button buttonRegister;
	private Button buttonCancel;

	private ApplicationUtility applicationUtility;
	private OnLoginListener onLoginListener = null;
	/**
	 * True only when the query returned a row whose error column is null or empty.
	 */
	private boolean passFail = false;

	public LoginDialog(final Context context, final Uri contentURI, final ContentResolver contentResolver) {
		super(context);
		applicationUtility = new ApplicationUtility(context);
		setTitle("AppSuite - " + context.getText(R.string.labelLogin));
		setContentView(R.layout.login);

		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		textViewError = (TextView) findViewById(R.id.textViewError);
		textViewInfo = (TextView) findViewById(R.id.textViewInfo);

		buttonLogin = (Button) findViewById(R.id.buttonLogin);
		buttonRegister = (Button) findViewById(R.id.buttonRegister);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);

		buttonLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String email = editTextEmail.getText().toString();
				final String password = editTextPassword.getText().toString();
				new LongWaitingThread(new OnRunListener() {

					@Override
					public void OnRun() {
						// Reset at the start of every attempt so an earlier attempt's success or
						// message cannot carry over.
						passFail = false;
						error = "";
						String[] selectionArgs = { email, password };
						String[] projection = { "login" };
						// The credentials go in as selection arguments, with an empty selection
						// and sort order and a projection of only login; how they are matched is
						// up to the provider behind contentURI.
						Cursor cursor = contentResolver.query(contentURI, projection, "", selectionArgs, ""); //$NON-NLS-1$
						// Three outcomes: no cursor or no row gives the generic failure message; a
						// row with error text keeps that text and leaves passFail false; a row
						// whose error is null or empty counts as success.
						if (cursor != null && cursor.moveToFirst()) {
							int pos = cursor.getColumnIndex("error");
							error = cursor.getString(pos);
							if (error == null || error.equalsIgnoreCase(""))
								passFail = true;

						} else {

							error = context.getString(R.string.messageLoginFailed);
						}

						if (cursor != null)
							cursor.close();
					}
				}, new OnFinishedListener() {

					@Override
					public void OnFinished() {
						// Runs after the query, reading the flag and error written by the worker;
						// the listener is called before dismiss.
						if (passFail) {
							if (onLoginListener != null) {
								// The values read at the click are the ones the query verified, so
								// edits made while it ran do not reach the listener.
								onLoginListener.onLogin(email, password);
							}
							dismiss();
						} else {
							// The info view is made visible on the first failure, and nothing here
							// hides it again.
							displayError(error);
						}
					}
				}).start();
			}
		});

		buttonRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applicationUtility.showWebSite("AppSuite - " + context.getString(R.string.labelRegister), "https://mobile-services.example/mobile/maccount/androidembedregisterfromlogin"); //$NON-NLS-1$
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	/**
	 * Replaces any earlier listener; with null, a successful login only dismisses the dialog.
	 */
	public void SetOnLoginListener(OnLoginListener onLoginListener) {
		this.onLoginListener = onLoginListener;
	}

	/**
	 * Works only after construction, because the constructor is what looks up these views.
	 */
	public void setDefault(String email, String password) {
		editTextEmail.setText(email);
		editTextPassword.setText(password);
	}

	private void displayError(String error) {
		textViewError.setText(error);
		textViewInfo.setVisibility(View.VISIBLE);
	}
}
