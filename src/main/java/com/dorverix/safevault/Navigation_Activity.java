/*
 * Sends app start to the first setup or unlock screen that applies, after recording whether
 * fingerprint sensing is usable. Stored values are checked in a fixed order: passcode, security
 * question, email address, then unlock type. The first that is empty or matches starts the next
 * screen and finishes this activity. The fingerprint helper is built before routing, stopped in
 * onStop and released in onDestroy.
 */
package com.dorverix.safevault;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.yzfinger.fingerprintAuthHelper.FingerprintAuthHelper;
import com.yzfinger.fingerprintAuthHelper.FingerprintAuthListener;
import com.dorverix.safevault.patternlockactivities.Confirm_Pattern_Activity;
import com.dorverix.safevault.patternlockactivities.Set_Pattern_Activity;
import com.dorverix.safevault.settings.Activity_Security_Question_Setup;
import com.dorverix.safevault.settings.Passcode_Setup_Activity;
import com.dorverix.safevault.settings.Settings_Email_Address_Setup_Activity;

public class Navigation_Activity extends AppCompatActivity implements FingerprintAuthListener {

    /**
     * Built in onCreate before any redirect, so it is set by the time onStop or onDestroy runs.
     */
    FingerprintAuthHelper fingerprintHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_activity);

        SharedPreferences mSharedPreferences = getSharedPreferences(
                "PASSWORD", Context.MODE_PRIVATE);
        // An empty string marks the passcode as not yet set.
        String password = mSharedPreferences.getString("password", "");

        setUpFingerprint();

        if (password.equals("")) {
            Intent i = new Intent(Navigation_Activity.this,
                    Passcode_Setup_Activity.class);
            startActivity(i);
            finish();
            return;
        } else {
            SharedPreferences mSharedPreferencesSettings = getSharedPreferences(
                    "SETTINGS", Context.MODE_PRIVATE);
            // unlock_type defaults to pin, so a missing setting leads to LoginActivityNew.
            String unlockTypeEnabled = mSharedPreferencesSettings.getString("unlock_type", "pin");
            String patternSet = mSharedPreferencesSettings.getString("pattern", "");
            String fingerprintUnlock = mSharedPreferencesSettings.getString("fingerprint_unlock", "true");

            SharedPreferences sharedPref = getSharedPreferences("pref",
                    Context.MODE_PRIVATE);
            String question = sharedPref
                    .getString("question", "");
            if (question.equals("")) {
                startActivity(new Intent(
                        Navigation_Activity.this,
                        Activity_Security_Question_Setup.class));
                finish();
                return;
            } else if (mSharedPreferencesSettings.getString("email_address", "").equals("")) {
                startActivity(new Intent(
                        Navigation_Activity.this,
                        Settings_Email_Address_Setup_Activity.class));
                finish();
                return;
            } else if (unlockTypeEnabled.equals("pattern")) {
                // Pattern mode with no stored pattern sends the user to set one first, otherwise
                // to confirm it.
                if (patternSet.equals("")) {
                    startActivity(new Intent(Navigation_Activity.this, Set_Pattern_Activity.class));
                } else {
                    startActivity(new Intent(Navigation_Activity.this, Confirm_Pattern_Activity.class));
                }
                finish();
                return;
            } else if (unlockTypeEnabled.equals("pin")) {
                startActivity(new Intent(Navigation_Activity.this, LoginActivityNew.class));
                finish();
                return;
            }

        }
    }

    /**
     * Stores "true" or "false" under fingerprint_supported in SETTINGS, true only when the helper
     * reports both hardware and that it can listen. The helper takes this activity as both context
     * and listener, with MainActivity's simple class name as its key name.
     */
    private void setUpFingerprint() {
//set up fingerprint auth
        fingerprintHelper = new FingerprintAuthHelper.Builder(this, this).setTryTimeout(90000L).setKeyName(MainActivity.class.getSimpleName()).setLoggingEnabled(true).build();
        boolean isFingerAvailable = fingerprintHelper.isHardwareAvailable() && fingerprintHelper.canListen();
        SharedPreferences sharedPref = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("fingerprint_supported", isFingerAvailable + "");
        // apply writes to disk asynchronously, but later reads of SETTINGS in this process see the
        // new value at once.
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fingerprintHelper.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fingerprintHelper.stopListening();
    }


    /**
     * Neither listener callback acts here; the activity uses the helper only to probe fingerprint
     * support.
     */
    @Override
    public void onFingerprintAuthError(boolean authSuccessful, int errorCode, CharSequence message) {

    }

    @Override
    public void onFingerprintAttempt(boolean success, long remainingSeconds) {

    }
}
