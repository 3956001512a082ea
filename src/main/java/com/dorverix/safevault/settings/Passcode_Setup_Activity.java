/*
 * Lets the user create a PIN of at least four characters by typing it twice, then saves it and
 * moves on in the setup flow. Two text watchers keep the submit button disabled, greyed and
 * showing a length hint until the fields are long enough, and the click handler checks the fields
 * in order: first it moves focus to an empty confirm field, then it shakes whichever field is
 * empty, and finally it compares the two. A match is stored under "password" in the "PASSWORD"
 * preferences; if "pref" holds no security question, the PIN is also copied to "LOGIN" and the
 * user goes to security question setup, otherwise straight to MainActivity.
 */
package com.dorverix.safevault.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.dorverix.safevault.MainActivity;
import com.dorverix.safevault.R;

public class Passcode_Setup_Activity extends android.support.v7.app.AppCompatActivity {

    EditText pinEditText, confirmEditText;
    TextView submitButton;
    TextView errorText;

    /**
     * Plays the shake animation on the given field to flag it without a dialog.
     */
    private void shakeView(EditText editText) {
        editText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.passcode_setup_activity);
        setTitle(getResources().getString(R.string.setup));
        pinEditText = (EditText) findViewById(R.id.editText1);
        confirmEditText = (EditText) findViewById(R.id.EditText01);
        pinEditText.requestFocus();
        submitButton = (TextView) findViewById(R.id.TextView02);
        errorText = (TextView) findViewById(R.id.textView1);
        submitButton.setTextColor(getResources().getColor(R.color.text_grey_color_light));
        // Starts disabled; only the text watchers below enable it, once the PIN has at least four
        // characters.
        submitButton.setEnabled(false);
        submitButton.setBackgroundResource(R.drawable.button_shadow_disable);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A first press while still in the PIN field with an empty confirm field only
                // moves focus and disables the button again; the confirm watcher re-enables it
                // once both fields reach four characters.
                if (pinEditText.hasFocus() && confirmEditText.getText().toString().length() == 0) {

                    confirmEditText.requestFocus();
                    submitButton.setTextColor(getResources().getColor(R.color.text_grey_color_light));
                    submitButton.setEnabled(false);
                    submitButton.setBackgroundResource(R.drawable.button_shadow_disable);
                } else if (pinEditText.getText().toString().equals("")) {
                    shakeView(pinEditText);
                } else if (confirmEditText.getText().toString().equals("")) {
                    shakeView(confirmEditText);
                } else if (pinEditText.getText().toString().equals(confirmEditText.getText().toString())) {
                    SharedPreferences pass = getSharedPreferences("PASSWORD", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pass.edit();
                    editor.putString("password",
                            pinEditText.getText().toString());
                    editor.apply();
                    // An empty question string is read as no security question saved yet, which
                    // marks a first-time setup.
                    SharedPreferences security_prefs = getSharedPreferences("pref", MODE_PRIVATE);
                    String question = security_prefs.getString("question", "");


                    if (question.equals("")) {
                        SharedPreferences pass_login = getSharedPreferences("LOGIN", MODE_PRIVATE);
                        SharedPreferences.Editor editor_pass = pass_login.edit();
                        // Written only on the first-time path; when a question already exists the
                        // "LOGIN" entry is left as it was.
                        editor_pass.putString("LOGIN_PASS", pinEditText.getText().toString());
                        editor_pass.apply();
                        startActivity(new Intent(Passcode_Setup_Activity.this, Activity_Security_Question_Setup.class));
                        finish();

                    } else {
                        startActivity(new Intent(Passcode_Setup_Activity.this, MainActivity.class));
                        finish();
                    }

                } else {
                    // On a mismatch both fields keep their text and the error shows under them.
                    shakeView(confirmEditText);
                    errorText.setText(getResources().getString(R.string.pins_not_match));

                }
            }
        });
        pinEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables on PIN length alone: typing "1234" turns the button green even while the
                // confirm field is empty, and the click handler then moves focus to the confirm
                // field.
                if (pinEditText.getText().toString().length() >= 4) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources().getColor(R.color.colorWhite));
                    submitButton.setBackgroundResource(R.drawable.button_green);
                    submitButton.setText(getResources().getString(R.string.submit));
                    errorText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                } else if (pinEditText.getText().toString().length() >= 0) {

                    // Any shorter PIN, including an empty one, disables and greys the button
                    // again.
                    errorText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                    submitButton.setTextColor(getResources().getColor(R.color.text_grey_color_light));
                    submitButton.setEnabled(false);
                    submitButton.setBackgroundResource(R.drawable.button_shadow_disable);
                }

            }
        });
        confirmEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Here both fields need four or more characters; with "1234" and "12" the button
                // stays disabled.
                if (confirmEditText.getText().toString().length() >= 4
                        && pinEditText.getText().toString().length() >= 4) {

                    submitButton.setEnabled(true);
                    submitButton.setTextColor(getResources().getColor(R.color.colorWhite));
                    submitButton.setBackgroundResource(R.drawable.button_green);
                    errorText.setText(getResources().getString(R.string.submit_to_continue));
                } else {

                    submitButton.setTextColor(getResources().getColor(R.color.text_grey_color_light));
                    submitButton.setEnabled(false);
                    submitButton.setBackgroundResource(R.drawable.button_shadow_disable);

                    errorText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                }

            }
        });

        TextView step1TextView = (TextView) findViewById(R.id.TextView03);
        // Builds the prompt from two string resources joined by a space, so the app name comes
        // from resources.
        step1TextView.setText(getResources().getString(R.string.pin_is_required_to_launch) + " " + getResources().getString(R.string.app_name));


    }


    @Override
    public void onResume() {
        super.onResume();

    }

}
