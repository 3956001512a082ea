/*
 * Sets the fake PIN: the user types it twice, and it is saved only when both entries match and
 * differ from the real PIN kept under "password" in the PASSWORD preferences. Two text watchers
 * keep submit disabled and grey while the first entry is shorter than four characters, or while
 * either entry is too short once the confirmation field changes. Submit first moves focus from the first
 * field to an empty confirmation field, then checks for empty fields, equality and difference from
 * the real PIN, in that order. On success the value is written under "fake_pin", updateLoginPin
 * receives the old and new values, and the screen closes.
 */
package com.dorverix.safevault.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorverix.safevault.R;
import com.dorverix.safevault.utils.ImageVaultDatabase;

/**************************************************************************************************************
 * This class is designed to check whether the new fake pin matches the
 * requirements or not. Requirements are: 1. Pin length should be at least 4
 * characters. 2. Both entered pins should match. 3. The fake pin should differ
 * from the real pin, else the change request shall be rejected.
 ****************************************************************************************************************/
public class FakePin_Change_Activity extends android.support.v7.app.AppCompatActivity {
	EditText pinEditText;
	EditText confirmPinEditText;
	TextView submitButton;
	TextView cancelButton;
	/**
	 * Status line that shows the length hint, the prompt to submit or the mismatch message.
	 */
	TextView messageText;

	/**********************************************************************************************************
	 * This routine causes an EditText to shake
	 *********************************************************************************************************/
	private void shakeView(EditText editText) {
		editText.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.shake));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_change_activity);

		// action bar setup
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(getResources()
					.getString(R.string.choose_new_fake_pin));
		}

		// initiate components
		pinEditText = (EditText) findViewById(R.id.editText1);
		confirmPinEditText = (EditText) findViewById(R.id.EditText01);
		// Focus starts in the first field; the submit handler uses that focus to decide whether to
		// move on to the confirmation field.
		pinEditText.requestFocus();
		submitButton = (TextView) findViewById(R.id.textViewSubmit);
		cancelButton = (TextView) findViewById(R.id.textViewCancel);
		messageText = (TextView) findViewById(R.id.textView1);
		// Submit starts disabled and grey because both fields start empty; from here on only the
		// watchers and the submit handler change it.
		submitButton.setTextColor(android.support.v4.content.ContextCompat.getColor(this,
				R.color.text_grey_color_light));
		submitButton.setEnabled(false);
		submitButton.setBackgroundResource(R.drawable.button_shadow_disable);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		/*************************************************************************************************************************
		 * This method will check for the pin matching the requirements and will
		 * set pin if requirements are accomplished
		 ************************************************************************************************************************/
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// A press while focus is in the first field and the confirmation is empty only
				// moves focus and disables submit again, so saving takes a second press, after the
				// confirm watcher has enabled submit again at four characters in both fields.
				if (pinEditText.hasFocus()
						&& confirmPinEditText.getText().toString().length() == 0) {
					// moving on to the confirmation field
					confirmPinEditText.requestFocus();
					submitButton.setTextColor(android.support.v4.content.ContextCompat
							.getColor(FakePin_Change_Activity.this,
									R.color.text_grey_color_light));
					submitButton.setEnabled(false);
					submitButton
							.setBackgroundResource(R.drawable.button_shadow_disable);

				} else if (pinEditText.getText().toString().equals("")) {
					// shaking EditText if any EditText is empty
					shakeView(pinEditText);
				} else if (confirmPinEditText.getText().toString().equals("")) {
					// shaking EditText if any EditText is empty
					shakeView(confirmPinEditText);
				} else if (pinEditText
						.getText()
						.toString()
						.equals(confirmPinEditText.getText().toString())) {// Verifying
																			// that
																			// pins
																			// are
																			// same

					SharedPreferences preferences = getSharedPreferences(
							"PASSWORD", MODE_PRIVATE);
					// checking that the fake pin differs from the real pin
					// before changing it
					if (!pinEditText.getText().toString()
							.equals(preferences.getString("password", ""))) {

						// All restrictions are satisfied so fake pin must
						// be changed
						String oldPin = preferences.getString("fake_pin", "");
						// Read before the write, so updateLoginPin receives the value being
						// replaced.
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("fake_pin", pinEditText.getText()
								.toString());
						// apply updates the preferences in memory at once and writes to disk in
						// the background, so finish below does not wait on storage.
						editor.apply();

						new ImageVaultDatabase(FakePin_Change_Activity.this)
								.updateLoginPin(oldPin, pinEditText.getText()
										.toString());
						finish();
					} else {
						// Fake pin is the same as the real pin so change
						// request shall be rejected
						Toast.makeText(
								FakePin_Change_Activity.this,
								getResources().getString(
										R.string.choose_different_pin),
								Toast.LENGTH_SHORT).show();
						// Both fields are cleared so the user starts over; clearing fires both
						// watchers, which disable submit again.
						pinEditText.setText("");
						confirmPinEditText.setText("");
					}
				} else {
					// On a mismatch both entries are kept, so the user can correct either one and
					// press submit again.
					shakeView(confirmPinEditText);
					// set message if pins are not same
					messageText.setText(getResources().getString(
							R.string.pins_not_match));
				}
			}
		});

		/*****************************************************************************************
		 * this watcher is listening for text change in the EditText and
		 * displays a message according to pin length
		 ****************************************************************************************/
		pinEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// checks pin lenth and enables the next step
				if (pinEditText.getText().toString().length() >= 4) {
					submitButton.setEnabled(true);
					submitButton.setTextColor(android.support.v4.content.ContextCompat.getColor(
							FakePin_Change_Activity.this,
							R.color.colorWhite));
					submitButton
							.setBackgroundResource(R.drawable.button_green);
					submitButton.setText((getResources())
							.getString(R.string.submit));
					messageText.setText(getResources().getString(
							R.string.submit_to_continue));
				} else if (pinEditText.getText().toString().length() >= 0) {
					messageText.setText(getResources().getString(
							R.string.pin_mustbe_4_characters));
					submitButton.setTextColor(android.support.v4.content.ContextCompat
							.getColor(FakePin_Change_Activity.this,
									R.color.text_grey_color_light));
					submitButton.setEnabled(false);
					submitButton
							.setBackgroundResource(R.drawable.button_shadow_disable);
				}
			}
		});

		/*****************************************************************************************
		 * this watcher is listening for text change in the EditText and
		 * displays a message according to pin length
		 ****************************************************************************************/
		confirmPinEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// checks pin lenth and enables the next step
				if (confirmPinEditText.getText().toString().length() >= 4
						&& pinEditText.getText().toString().length() >= 4) {
					submitButton.setEnabled(true);
					submitButton.setTextColor(android.support.v4.content.ContextCompat.getColor(
							FakePin_Change_Activity.this,
							R.color.colorWhite));
					submitButton
							.setBackgroundResource(R.drawable.button_green);
					messageText.setText(getResources().getString(
							R.string.submit_to_continue));
				} else {
					submitButton.setTextColor(android.support.v4.content.ContextCompat
							.getColor(FakePin_Change_Activity.this,
									R.color.text_grey_color_light));
					submitButton.setEnabled(false);
					submitButton
							.setBackgroundResource(R.drawable.button_shadow_disable);
					messageText.setText(getResources().getString(
							R.string.pin_mustbe_4_characters));
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up button pressed
		case android.R.id.home:
			// Up acts as Back; the superclass is still called after the break.
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
