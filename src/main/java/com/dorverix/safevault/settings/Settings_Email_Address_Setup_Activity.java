/*
 * Collects an e-mail address and a user name on first setup, saves both to the "SETTINGS"
 * preferences and opens MainActivity. onCreate builds the form and then checks the GET_ACCOUNTS
 * permission; if it is already granted, or once the user grants it, fillGmailAddress prefills the
 * e-mail field from the device accounts. The submit handler checks the fields in a fixed order so
 * the user is pointed at the first problem: an empty e-mail, then a missing user name, then an
 * invalid address.
 */
package com.dorverix.safevault.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.dorverix.safevault.MainActivity;
import com.dorverix.safevault.R;

import java.util.regex.Pattern;

public class Settings_Email_Address_Setup_Activity extends android.support.v7.app.AppCompatActivity {
    private EditText emailEditText, userNameEditText;

    /**
     * Null or empty text returns false without running the pattern.
     */
    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Scans every account and writes each name that is a well-formed address containing "gmail"
     * into the field, so when several match, the last one in the list stays filled in; with no
     * match the field is left untouched.
     */
    private void fillGmailAddress() {
        Account[] list = AccountManager.get(Settings_Email_Address_Setup_Activity.this).getAccounts();
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        for (Account account : list) {

            if (pattern.matcher(account.name).matches()) {
                if (account.name.contains("gmail")) {
                    String possibleEmail = account.name;
                    emailEditText.setText(possibleEmail);
                    emailEditText.selectAll();
                }
            }
        }
    }

    /**
     * Request code 111 ties the later callback in onRequestPermissionsResult to this request; when
     * the permission is already granted, the field is filled at once without prompting.
     */
    private void requestAccountsPermission() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Settings_Email_Address_Setup_Activity.this, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            fillGmailAddress();

        } else {
            android.support.v4.app.ActivityCompat.requestPermissions(Settings_Email_Address_Setup_Activity.this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    111);
        }
    }

    private void shakeEmailField() {
        Animation shake = AnimationUtils.loadAnimation(Settings_Email_Address_Setup_Activity.this, R.anim.shake);
        emailEditText.startAnimation(shake);
    }

    private void shakeUserNameField() {
        Animation shake = AnimationUtils.loadAnimation(Settings_Email_Address_Setup_Activity.this, R.anim.shake);
        userNameEditText.startAnimation(shake);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_email_address_setup_activity);
        setTitle(getResources().getString(R.string.setup));
        userNameEditText = (EditText) findViewById(R.id.EditText01);
        emailEditText = (EditText) findViewById(R.id.editText1);
        emailEditText.requestFocus();
        Button submitButton = (Button) findViewById(R.id.textView1);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // An empty e-mail is checked first and shakes the e-mail field even when the user
                // name is also empty.
                if (emailEditText.getText().toString().equals(""))
                    shakeEmailField();
                else if (isValidEmail(emailEditText.getText().toString())
                        && userNameEditText.getText().toString().equals("")) {
                    // A valid address with no user name moves focus to the name field and shakes
                    // it, without saving.
                    userNameEditText.requestFocus();
                    shakeUserNameField();

                } else if (isValidEmail(emailEditText.getText().toString())
                        && !userNameEditText.getText().toString()
                        .equals("")) {
                    // Both values are written in one edit so they are applied together.
                    SharedPreferences prefs = getSharedPreferences("SETTINGS",
                            MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("email_address", emailEditText
                            .getText().toString());
                    editor.putString("user_name", userNameEditText
                            .getText().toString());
                    editor.apply();
                    Intent haveSettings = new Intent(
                            Settings_Email_Address_Setup_Activity.this,
                            MainActivity.class);
                    startActivity(haveSettings);
                    // Finishing removes the setup screen from the back stack, so Back from
                    // MainActivity does not return here.
                    finish();
                } else
                    shakeEmailField();
            }
        });
        requestAccountsPermission();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 111, used in requestAccountsPermission, is handled.
        switch (requestCode) {
            case 111: {
                // An empty result array comes from a cancelled request; both it and a denial leave
                // the field for manual entry.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                } else {
                    fillGmailAddress();
                }
            }
        }

    }

}
