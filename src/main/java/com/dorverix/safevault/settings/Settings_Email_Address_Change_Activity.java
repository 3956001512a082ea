/*
 * Lets the user edit the stored e-mail address. The field is prefilled from "email_address" in the
 * "SETTINGS" preferences, and Save stores a new value only when it matches the platform's e-mail
 * pattern. Cancel or the action bar Up arrow closes the screen without saving, while empty or
 * invalid input shakes the field and keeps the screen open.
 */
package com.dorverix.safevault.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.dorverix.safevault.R;

public class Settings_Email_Address_Change_Activity extends android.support.v7.app.AppCompatActivity {
    TextView cancelText;
    EditText emailEditText;
    TextView saveText;

    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private void shakeEmailField() {
        Animation shake = AnimationUtils.loadAnimation(Settings_Email_Address_Change_Activity.this, R.anim.shake);
        emailEditText.startAnimation(shake);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_email_address_change_activity);
        // The action bar can be absent depending on the theme, so Up navigation and the title are
        // set only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(getResources().getString(
                    R.string.change_email_address));

        }
        emailEditText = (EditText) findViewById(R.id.editText1);
        cancelText = (TextView) findViewById(R.id.textView1);
        saveText = (TextView) findViewById(R.id.textView2);
        SharedPreferences prefs = getSharedPreferences("SETTINGS",
                MODE_PRIVATE);

        emailEditText.setText(prefs.getString("email_address", ""));
        // Selecting the prefilled address lets the first keystroke replace it.
        emailEditText.selectAll();
        cancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();

            }
        });
        saveText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // An empty field and an invalid address both end in the same shake, and neither
                // writes anything.
                if (emailEditText.getText().toString().equals(""))
                    shakeEmailField();
                else if (isValidEmail(emailEditText.getText().toString())) {
                    SharedPreferences prefs = getSharedPreferences("SETTINGS",
                            MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("email_address", emailEditText
                            .getText().toString());
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so screens reading "email_address" after finish see the new value.
                    editor.apply();
                    finish();
                } else {
                    shakeEmailField();

                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes without saving, like Cancel, and the call still falls through to
            // super.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


}
