/*
 * Asks for the current real PIN before it can be changed. The single field is checked on Submit
 * against "password" in the "PASSWORD" preferences. On a match the code opens
 * Passcode_Change_Activity and finishes itself, so Back from the change screen skips this one. A
 * wrong entry clears the field, shows a message and shakes it.
 */
package com.dorverix.safevault.settings;

import android.content.Context;
import android.content.Intent;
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

import com.dorverix.safevault.R;

public class Passcode_Confirm_Activity extends AppCompatActivity{
	private void shake(EditText editText) {
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		editText.startAnimation(shake);
	}

	EditText 	pinInput;
	TextView 	submitButton;
	TextView 	cancelButton;
	TextView 	statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.passcode_confirm_activity);

		/* Show back button on support action bar*/
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(getResources().getString(R.string.confirm_pin));
		}

		pinInput = (EditText) findViewById(R.id.editText1);

		// Focus starts in the only field, so the user can type at once.
		pinInput.requestFocus();/* Focus on the first input field */

		/* To get the password_visible value */
		SharedPreferences sharedPref = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		/* If user set password invisible */
		if (sharedPref.getString("password_visible", "false").equals("false")) {
			// The same "password_visible" string setting as the change screen; a missing key masks
			// the entry.
			pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		} else {
			pinInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}

		submitButton = (TextView) findViewById(R.id.textViewSubmit);
		cancelButton = (TextView) findViewById(R.id.textViewCancel);
		statusText = (TextView) findViewById(R.id.textView1);

		/* Set the submit button to disable */
		submitButton.setTextColor(ContextCompat.getColor(this, R.color.text_grey_color_light));
		// Submit stays disabled until the watcher counts four characters.
		submitButton.setEnabled(false);
		submitButton.setBackgroundResource(R.drawable.button_shadow_disable);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* If the text fields are empty */
				if (pinInput.getText().toString().equals("")) {
					// An empty field reaches this branch. That can happen after a wrong PIN clears
					// the field, because the watcher leaves Submit enabled at length zero.
					shake(pinInput);
					statusText.setText(getResources().getString(R.string.enter_your_pin));

				} else {
					SharedPreferences sharedPref = getSharedPreferences("PASSWORD", Context.MODE_PRIVATE);
					/* If typed pin same as real password user pin */
					if (pinInput.getText().toString().equals(sharedPref.getString("password", ""))) {
						Intent intent = new Intent(Passcode_Confirm_Activity.this, Passcode_Change_Activity.class);
						startActivity(intent);
						// Finishing removes this screen from the back stack before the change
						// screen appears.
						finish();
					}
					else {
						// Clearing triggers the watcher with length zero, which changes nothing,
						// so Submit keeps its enabled look.
						pinInput.setText("");/* Clear the input field */
						statusText.setText(getResources().getString(R.string.pin_not_match_try_again));
						shake(pinInput);/* Show shake animation */
					}
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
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
				// Four or more characters enable Submit and one to three disable it. At length
				// zero the state is left as it was.
				if (pinInput.getText().toString().length() >= 4) {
					submitButton.setEnabled(true);
					submitButton.setTextColor(ContextCompat.getColor(Passcode_Confirm_Activity.this, R.color.colorWhite));
					submitButton.setBackgroundResource(R.drawable.button_green);
				}/* Between 1 and 3 characters, Submit button becomes disabled */
				else if (pinInput.getText().toString().length() > 0) {
					submitButton.setTextColor(ContextCompat.getColor(Passcode_Confirm_Activity.this, R.color.text_grey_color_light));
					submitButton.setEnabled(false);
					submitButton.setBackgroundResource(R.drawable.button_shadow_disable);
				}
			}
		});
	}

	/*	Listen for toolbar item selected */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow acts like Back; the superclass result is returned afterwards.
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
