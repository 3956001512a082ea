/*
 * Controls whether the app has any launcher entry at all. The switch mirrors the hide_app value in
 * the SETTINGS preferences. Turning it on disables all eight Navigation_Activity components, and
 * turning it off re-enables only the default one. Both paths reset fake_icon_number to the app's
 * own name, so Activity_Fake_Icon then shows the default icon as selected. Two text links open
 * this app's system settings page or the dialer, and creation requests the PROCESS_OUTGOING_CALLS
 * permission on Android 6.0 and later, reporting a refusal with a toast.
 */
package com.dorverix.safevault;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

public class Activity_Hide_App_Icon extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences prefs;

    /**
     * Builds the component name from the package name plus a dot-prefixed suffix, the same way as
     * Activity_Fake_Icon.disableActivity.
     */
    private void disableAlias(String activityName) {
        PackageManager pm = getPackageManager();
        ComponentName name = new ComponentName(getPackageName(), getPackageName() + activityName);
        pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Expects a fully qualified class name rather than a suffix.
     */
    private void enableAlias(String activityName) {
        PackageManager packageManager = getPackageManager();
        ComponentName componentName =
                new ComponentName(this, activityName);
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onClick(View view) {
        // Both links call finish() after starting their target, so going back from the target does
        // not return to this screen.
        switch (view.getId()) {
            case R.id.textViewTryManageSpace:
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a "package" URI for this app so the settings screen opens on its details
                // page.
                i.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(i);
                finish();
                break;
            case R.id.textViewTryDialer:
                // ACTION_CALL_BUTTON opens the dialer without placing a call.
                startActivity(new Intent(Intent.ACTION_CALL_BUTTON));
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_app_icon);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getResources().getString(R.string.hide_app_icon));
        prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);

        TextView tryDialer = (TextView) findViewById(R.id.textViewTryDialer);
        TextView tryManageSpace = (TextView) findViewById(R.id.textViewTryManageSpace);

        tryDialer.setOnClickListener(this);
        tryManageSpace.setOnClickListener(this);

        SwitchCompat switchHideIconApp = (SwitchCompat) findViewById(R.id.SwitchHideApp);

        // Anything other than the exact string "true", including a missing key, leaves the switch
        // off.
        if (prefs.getString("hide_app", "false").equals("true")) {
            switchHideIconApp.setChecked(true);
        } else {
            switchHideIconApp.setChecked(false);
        }


        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not re-run the enable or disable calls.
        switchHideIconApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    // Every alias is disabled, so no launcher icon remains whichever disguise was
                    // active before.
                    disableAlias(".Navigation_Activity");
                    disableAlias(".Navigation_Activity_Clock");
                    disableAlias(".Navigation_Activity_Calculator");
                    disableAlias(".Navigation_Activity_Notes");
                    disableAlias(".Navigation_Activity_Weather");
                    disableAlias(".Navigation_Activity_Calendar");
                    disableAlias(".Navigation_Activity_Browser");
                    disableAlias(".Navigation_Activity_Radio");

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("hide_app", "true");
                    editor.putString("fake_icon_number", getResources().getString(R.string.app_name));
                    editor.apply();

                } else {
                    // Only the default entry comes back, not a previously chosen disguise, which
                    // is why fake_icon_number is reset to the app's name below.
                    enableAlias("com.dorverix.safevault.Navigation_Activity");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("hide_app", "false");
                    editor.putString("fake_icon_number", getResources().getString(R.string.app_name));
                    editor.apply();
                }
            }
        });

        requestCallPermission();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Runtime permission requests exist only from API 23 (M); earlier versions grant manifest
     * permissions at install time.
     */
    private void requestCallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Request code 100 must match the case handled in onRequestPermissionsResult.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS}, 100);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 100:
                // リクエストをキャンセルされた場合、結果を通知するを配列が空っぽになります。
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Shown both when the user denies and when the request is cancelled. Nothing
                    // else changes, so the switch keeps working without the permission.
                    Toast.makeText(this, getResources().getString(R.string.process_outgoing_call_permission_is_necessary), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

}
