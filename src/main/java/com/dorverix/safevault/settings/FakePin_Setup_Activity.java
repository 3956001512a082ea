/*
 * Lets the user choose a second, "fake" PIN. The user types it twice, and it is stored in the
 * "PASSWORD" preferences under "fake_pin" only when both entries match and differ from the real
 * PIN stored there under "password". Two text watchers enable or grey out Submit as the field
 * lengths change. The Submit handler first moves the user from the first field to the second, then
 * validates and saves.
 */
package com.dorverix.safevault.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorverix.safevault.R;

public class FakePin_Setup_Activity extends AppCompatActivity{
	/**
	 * Plays the shake animation on the given field as feedback for an empty or mismatched entry.
	 */
	private void shake(EditText editText){
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		editText.startAnimation(shake);
	}

	/**
	 * Found in onCreate and read by every listener, so the listeners are attached only after these
	 * lookups; pinInput holds the new PIN and confirmInput its repeat.
	 */
	EditText pinInput;
	EditText confirmInput;
	TextView submitButton;
	TextView cancelButton;
	TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fake_pin_setup_activity);

		/* Show back button on support action bar*/
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(getResources().getString(R.string.setup_fake_pin));
		}

		/* Change description */
		TextView desc = (TextView)findViewById(R.id.TextView03);
		// Joins two strings around the app name with single spaces, so the name sits in the middle
		// of the sentence.
		desc.setText(getResources().getString(R.string.fake_pin_description1) + " " +
				getResources().getString(R.string.app_name) + " " +
				getResources().getString(R.string.fake_pin_description2));

		pinInput = (EditText) findViewById(R.id.editText1);
		confirmInput = (EditText) findViewById(R.id.editText2);
		submitButton = (TextView) findViewById(R.id.textViewSubmit);
		cancelButton = (TextView) findViewById(R.id.textViewCancel);
		statusText = (TextView) findViewById(R.id.TextView01);

		/* Set the submit button to disable */
		submitButton.setTextColor(ContextCompat.getColor(this, R.color.text_grey_color_light));
		// Submit starts disabled and only a text watcher turns it on, once at least four
		// characters are typed.
		submitButton.setEnabled(false);
		submitButton.setBackgroundResource(R.drawable.button_shadow_disable);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* If first input field has focus, then go to second input field */
				if (pinInput.hasFocus() && confirmInput.getText().toString().length() == 0) {
					// A press with four characters in the first field and an empty confirm field
					// only moves focus. Disabling Submit here means the confirm watcher must see
					// four characters in both fields before Submit works again.
					confirmInput.requestFocus();
					submitButton.setTextColor(ContextCompat.getColor(FakePin_Setup_Activity.this, R.color.text_grey_color_light));
					submitButton.setEnabled(false);
					submitButton.setBackgroundResource(R.drawable.button_shadow_disable);
				}/* If the text fields are empty */
				else if (pinInput.getText().toString().equals("")) {
					shake(pinInput);
				} else if (confirmInput.getText().toString().equals("")) {
					shake(confirmInput);
				}else if (pinInput.getText().toString().equals(confirmInput.getText().toString())) {
					// The entries are equal here, so only pinInput is compared with the stored
					// real PIN, to reject a fake PIN identical to it.
					SharedPreferences sharedPref = getSharedPreferences("PASSWORD", Context.MODE_PRIVATE);
					/* Fake pin same as real pin */
					if(pinInput.getText().toString().equals(sharedPref.getString("password", ""))){
						Toast.makeText(FakePin_Setup_Activity.this, getResources().getString(R.string.choose_different_pin), Toast.LENGTH_SHORT).show();
						// Clearing both fields fires both watchers, which grey out Submit and show
						// the four-character message again.
						pinInput.setText("");
						confirmInput.setText("");
					}else{
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("fake_pin", pinInput.getText().toString());
						// apply updates the in-memory preferences at once and writes to disk in
						// the background, so the new value can be read right after finish.
						editor.apply();
						finish();/* Go back to previous page */
					}
				} else {
					shake(confirmInput);
					// Both entries are kept on a mismatch; only the status line changes, so the
					// user can correct the repeat.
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
				// Only the first field's length is checked here. With "1234" typed there and "12"
				// in the confirm field, Submit is enabled; the confirm watcher applies the
				// stricter rule that both fields need four characters.
				if (pinInput.getText().toString().length() >= 4) {
					submitButton.setEnabled(true);
					submitButton.setTextColor(ContextCompat.getColor(FakePin_Setup_Activity.this, R.color.colorWhite));
					submitButton.setBackgroundResource(R.drawable.button_green);
					submitButton.setText(getResources().getString(R.string.submit));
					statusText.setText(getResources().getString(R.string.submit_to_continue));
				}/* Fewer than 4 characters, Submit button becomes disabled */
				else if (pinInput.getText().toString().length() >= 0) {
					statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
					submitButton.setTextColor(ContextCompat.getColor(FakePin_Setup_Activity.this, R.color.text_grey_color_light));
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
				// Both fields need four characters: "1234" with a confirm of "123" leaves Submit
				// greyed and shows the four-character message.
				if (confirmInput.getText().toString().length() >= 4 && pinInput.getText().toString().length() >= 4) {
					submitButton.setEnabled(true);
					submitButton.setTextColor(ContextCompat.getColor(FakePin_Setup_Activity.this, R.color.colorWhite));
					submitButton.setBackgroundResource(R.drawable.button_green);
					statusText.setText(getResources().getString(R.string.submit_to_continue));
				} else {
					submitButton.setTextColor(ContextCompat.getColor(FakePin_Setup_Activity.this, R.color.text_grey_color_light));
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
				// The toolbar's up arrow acts like the Back key; the superclass result is then
				// returned.
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
