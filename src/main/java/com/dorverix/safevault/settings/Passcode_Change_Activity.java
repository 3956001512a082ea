/*
 * Replaces the real PIN. The user types the new PIN twice, and on a match that differs from the
 * stored fake PIN the code overwrites "password" in the "PASSWORD" preferences. It then calls
 * ImageVaultDatabase.updateLoginPin with the old and new PIN, and updates LOGIN_PASS in "LOGIN" if
 * that still held the old PIN. Both fields are masked or shown according to the "password_visible"
 * setting. Two text watchers set the state of Submit, and its click handler moves focus,
 * validates, saves and closes, in that order.
 */
package com.dorverix.safevault.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorverix.safevault.R;
import com.dorverix.safevault.utils.ImageVaultDatabase;

public class Passcode_Change_Activity extends AppCompatActivity{
	/**
	 * Plays the shake animation on the given field for an empty or mismatched entry.
	 */
	private void shake(EditText editText){
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		editText.startAnimation(shake);
	}

	/**
	 * Looked up in onCreate and shared by all the listeners below.
	 */
	EditText 	pinInput;
	EditText 	confirmInput;
	TextView 	submitButton;
	TextView 	cancelButton;
	TextView 	statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.passcode_change_activity);

		/* Show back button on support action bar*/
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(getResources().getString(R.string.choose_new_pin));
		}

		pinInput = (EditText) findViewById(R.id.editText1);
		confirmInput = (EditText) findViewById(R.id.EditText01);

		// Focus starts in the first field, so the Submit handler's first branch, which checks
		// pinInput.hasFocus(), applies on the first press.
		pinInput.requestFocus();/* Focus on the first input field */

		/* To get the password_visible value */
		SharedPreferences sharedPref = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		/* If user set password invisible */
		if(sharedPref.getString("password_visible", "false").equals("false")){
			// The setting is stored as a string. A missing key defaults to "false" and masks both
			// fields, while any other stored value shows the digits.
			pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			confirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}/* If user set password visible */
		else{
			// HideReturnsTransformationMethod shows the characters as typed and only hides
			// carriage returns.
			pinInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			confirmInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}

		submitButton = (TextView) findViewById(R.id.textViewSubmit);
		cancelButton = (TextView) findViewById(R.id.textViewCancel);
		statusText = (TextView) findViewById(R.id.textView1);

		/* Set the submit button to disable */
		submitButton.setTextColor(ContextCompat.getColor(this, R.color.text_grey_color_light));
		// Disabled until a text watcher counts at least four characters.
		submitButton.setEnabled(false);
		submitButton.setBackgroundResource(R.drawable.button_shadow_disable);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel uses onBackPressed, the same path as the toolbar up arrow.
				onBackPressed();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* If first input field has focus, then go to second input field */
				if (pinInput.hasFocus() && confirmInput.getText().toString().length() == 0) {
					// The first press only moves focus to the confirm field. Submit is disabled
					// again until that field also reaches four characters.
					confirmInput.requestFocus();
					submitButton.setTextColor(ContextCompat.getColor(Passcode_Change_Activity.this, R.color.text_grey_color_light));
					submitButton.setEnabled(false);
					submitButton.setBackgroundResource(R.drawable.button_shadow_disable);
				}/* If the text fields are empty */
				else if (pinInput.getText().toString().equals("")) {
					shake(pinInput);
				} else if (confirmInput.getText().toString().equals("")) {
					shake(confirmInput);
				} else if (pinInput.getText().toString().equals(confirmInput.getText().toString())) {
					// The entries are equal here, so only pinInput is checked against the stored
					// fake PIN.
					SharedPreferences sharedPref = getSharedPreferences("PASSWORD", Context.MODE_PRIVATE);
					/* Real pin same as fake pin */
					if (pinInput.getText().toString().equals(sharedPref.getString("fake_pin", ""))) {
						Toast.makeText(Passcode_Change_Activity.this, getResources().getString(R.string.choose_different_from_fake_pin), Toast.LENGTH_SHORT).show();
						pinInput.setText("");
						confirmInput.setText("");
						// Returning leaves the stored PIN unchanged; clearing the fields makes
						// their watchers grey out Submit.
						return;
					}
					// The old PIN is read before putString replaces it. Reading it afterwards
					// would return the new value, because apply updates the in-memory preferences
					// at once. The old value is needed for the database call and for the
					// LOGIN_PASS check.
					String oldPin = sharedPref.getString("password", "");
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("password", pinInput.getText().toString());
					editor.apply();
					/* The vault rows and the current login follow the new PIN */
					new ImageVaultDatabase(Passcode_Change_Activity.this).updateLoginPin(oldPin, pinInput.getText().toString());
					SharedPreferences loginPrefs = getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
					// LOGIN_PASS changes only if it held the old PIN. With old "1111" and new
					// "2222", a LOGIN_PASS of "1111" becomes "2222" and any other value stays as
					// it was.
					if (loginPrefs.getString("LOGIN_PASS", "").equals(oldPin))
						loginPrefs.edit().putString("LOGIN_PASS", pinInput.getText().toString()).apply();
					// When this screen was opened from Passcode_Confirm_Activity, that screen has
					// already finished itself, so closing here does not go back to it.
					finish();
				} else {
					shake(confirmInput);
					// On a mismatch the entries stay in place and only the status line changes.
					statusText.setText(getResources().getString(R.string.pins_not_match));
				}
			}
		});

		pinInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the first field is counted here, so editing it can enable Submit while the
				// confirm field is shorter. The confirm watcher requires both fields to reach four
				// characters.
				if (pinInput.getText().toString().length() >= 4) {
					submitButton.setEnabled(true);
					submitButton.setTextColor(ContextCompat.getColor(Passcode_Change_Activity.this, R.color.colorWhite));
					submitButton.setBackgroundResource(R.drawable.button_green);
					submitButton.setText(getResources().getString(R.string.submit));
					statusText.setText(getResources().getString(R.string.submit_to_continue));
				}/* Fewer than 4 characters, Submit button becomes disabled */
				else if (pinInput.getText().toString().length() >= 0) {
					statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
					submitButton.setTextColor(ContextCompat.getColor(Passcode_Change_Activity.this, R.color.text_grey_color_light));
					submitButton.setEnabled(false);
					submitButton.setBackgroundResource(R.drawable.button_shadow_disable);
				}
			}
		});

		confirmInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both fields need at least four characters; "5678" with a confirm of "56" keeps
				// Submit greyed.
				if (confirmInput.getText().toString().length() >= 4 && pinInput.getText().toString().length() >= 4) {
					submitButton.setEnabled(true);
					submitButton.setTextColor(ContextCompat.getColor(Passcode_Change_Activity.this, R.color.colorWhite));
					submitButton.setBackgroundResource(R.drawable.button_green);
					statusText.setText(getResources().getString(R.string.submit_to_continue));
				} else {
					submitButton.setTextColor(ContextCompat.getColor(Passcode_Change_Activity.this, R.color.text_grey_color_light));
					submitButton.setEnabled(false);
					submitButton.setBackgroundResource(R.drawable.button_shadow_disable);
					statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
				}
			}
		});
	}

	/*	Listen for toolbar item selected */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow behaves like the Back key before the superclass handles the item.
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
