/*
 * Sends the user to the first setup or unlock screen that applies, routing as Navigation_Activity
 * does but without probing fingerprint support. It checks a stored passcode, a security question
 * and an email address in that order, opening the matching setup screen for the first one that is
 * empty. It then picks pattern or PIN unlock from the SETTINGS file. Each redirect finishes this
 * activity.
 */
package com.dorverix.safevault;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorverix.safevault.patternlockactivities.Confirm_Pattern_Activity;
import com.dorverix.safevault.patternlockactivities.Set_Pattern_Activity;
import com.dorverix.safevault.settings.Activity_Security_Question_Setup;
import com.dorverix.safevault.settings.Passcode_Setup_Activity;
import com.dorverix.safevault.settings.Settings_Email_Address_Setup_Activity;

public class Navigation_Activity_Hidden extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_activity);

        SharedPreferences mSharedPreferences = getSharedPreferences(
                "PASSWORD", Context.MODE_PRIVATE);
        // Empty means no passcode has been set up yet.
        String password = mSharedPreferences.getString("password", "");

        if (password.equals("")) {
            Intent i = new Intent(Navigation_Activity_Hidden.this,
                    Passcode_Setup_Activity.class);
            startActivity(i);
            finish();
            return;
        } else {
            SharedPreferences mSharedPreferencesSettings = getSharedPreferences(
                    "SETTINGS", Context.MODE_PRIVATE);
            // A missing unlock_type counts as pin.
            String unlockTypeEnabled = mSharedPreferencesSettings.getString("unlock_type", "pin");
            String patternSet = mSharedPreferencesSettings.getString("pattern", "");

            SharedPreferences sharedPref = getSharedPreferences("pref",
                    Context.MODE_PRIVATE);
            String question = sharedPref
                    .getString("question", "");
            if (question.equals("")) {
                startActivity(new Intent(
                        Navigation_Activity_Hidden.this,
                        Activity_Security_Question_Setup.class));
                finish();
                return;
            } else if (mSharedPreferencesSettings.getString("email_address", "").equals("")) {
                startActivity(new Intent(
                        Navigation_Activity_Hidden.this,
                        Settings_Email_Address_Setup_Activity.class));
                finish();
                return;
            } else if (unlockTypeEnabled.equals("pattern")) {
                // With no stored pattern the user must set one before it can be confirmed.
                if (patternSet.equals("")) {
                    startActivity(new Intent(Navigation_Activity_Hidden.this, Set_Pattern_Activity.class));
                } else {
                    startActivity(new Intent(Navigation_Activity_Hidden.this, Confirm_Pattern_Activity.class));
                }
                finish();
                return;
            } else if (unlockTypeEnabled.equals("pin")) {
                startActivity(new Intent(Navigation_Activity_Hidden.this, LoginActivityNew.class));
                finish();
                return;
            }

        }
    }
}
