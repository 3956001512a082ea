/*
 * Shows a lock screen that unlocks either when the user taps a PIN on a ten-key pad or by
 * fingerprint, then moves on to the next screen. Each digit handler appends its key's current
 * label to enteredPin and calls checkPin. checkPin compares the entry with the real and decoy PINs
 * that onCreate loads from the PASSWORD preferences. A wrong entry of full length shakes the
 * display and briefly locks the pad. When the false-attempt selfie setting allows, it also has the
 * front camera take a photo, which is saved to external storage and logged with the wrong PIN; the
 * SurfaceHolder callbacks open that camera. A forgot-password menu leads either to a
 * security-question screen or to an email check that mails the stored password from a background
 * task.
 */
package com.dorverix.safevault;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorverix.safevault.settings.Activity_Security_Question_Forget;
import com.dorverix.safevault.settings.Settings_Email_Address_Setup_Activity;
import com.dorverix.safevault.utils.ImageVaultDatabase;
import com.dorverix.safevault.utils.MailSender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements SurfaceHolder.Callback so the preview surface drives opening and releasing the front
 * camera. Implements the fingerprint listener so scan results arrive in onFingerprintAuthError and
 * onFingerprintAttempt.
 */
public class LoginActivityNew extends AppCompatActivity implements SurfaceHolder.Callback, com.yzfinger.fingerprintAuthHelper.FingerprintAuthListener {


    /* ----------------------------------vars---------------------------------- */

    TextView digitButton1, digitButton2, digitButton3, digitButton4, digitButton5,
            digitButton6, digitButton7, digitButton8, digitButton9, digitButton10;


    /**
     * Found under the id TextView01 but typed as ImageView; it serves as the anchor view for the
     * forgot-password popup menu.
     */
    ImageView anchorImage;

    /**
     * Layout variant read from the SETTINGS key "Theme" (default 3). Values 1 to 4 pick the layout
     * in onCreate, and 3 also moves clicks and letter labels to the circle layout's key cells.
     */
    int theme;
    /**
     * Last captured camera frame, set by the picture callback and rotated and saved by
     * saveIntruderPhoto, so the callback and the save task share it.
     */
    Bitmap photo;
    /**
     * Base64 text of the raw JPEG bytes from the last capture.
     */
    String photoBase64;
    /**
     * Four separate preference files: THEME holds the custom color, PASSWORD the real and fake
     * PINs, LOGIN the PIN last used to unlock, and SETTINGS the user's options.
     */
    SharedPreferences themePrefs, passwordPrefs, loginPrefs, settingsPrefs;

    TextView pinDisplay;
    TextView wrongPinText;
    /**
     * Digits typed so far; it grows by one key label per press, shrinks in BACK, and is reset
     * after a wrong full-length entry.
     */
    String enteredPin = "";
    /**
     * Real PIN from PASSWORD/"password"; its length also decides when an entry counts as a
     * complete wrong attempt.
     */
    String savedPassword = "";
    /**
     * Second accepted PIN from PASSWORD/"fake_pin"; checkPin treats a match with it exactly like a
     * match with the real one.
     */
    String fakePin = "";
    /**
     * Password copied from savedPassword just before the recovery mail is sent; written to
     * preferences on success and cleared on failure.
     */
    String resetPassword = "";
    /**
     * Address the recovery mail goes to, set only after the typed address matches the stored one.
     */
    String recoveryEmail = "";

    private Typeface typefaceLight, typefaceBold, typefaceMedium, typefaceRegular, typefaceThin;

    LinearLayout pinPadLayout;
    RelativeLayout mainLayout;
    TextView statusText;
    /**
     * Built in setupFingerprint at the end of onCreate. onDestroy, onStop, onResume and the
     * instance-state methods call it without a null check, so it has to be built first.
     */
    private com.yzfinger.fingerprintAuthHelper.FingerprintAuthHelper fingerprintHelper;


    private void showFingerprintHint() {
        statusText.setText(getString(R.string.use_fingerprint_or_enter_pin));
    }

    private void showNoMatch() {
        statusText.setText(getString(R.string.no_match));
    }

    /**
     * Converts dp to pixels, adding 0.5 before truncating so the result rounds to the nearest
     * pixel: at density 1.5, 9 dp gives 13.5 + 0.5 = 14.0, so 14 px.
     */
    private int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density) + 0.5f);
        return px;
    }

    /**
     * Returns a new bitmap turned by rotationAngle degrees, with filtering on so the rotated
     * pixels are smoothed; a 640x480 input rotated by 270 comes back as 480x640.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float rotationAngle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);

        // Rotating Bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    /**
     * Writes bmp as a JPEG at quality 60 into the hidden .Alerts folder under "Safe Vault" on
     * external storage, creating the folder when needed and replacing any file of the same name.
     * Returns the absolute path, or null when writing fails; saveIntruderPhoto takes null as the
     * signal to skip the database record.
     */
    private String saveBitmap(Bitmap bmp, String fileName) {
        if (!new File(Environment.getExternalStorageDirectory() + "/Safe Vault/.Alerts").exists()) {
            new File(Environment.getExternalStorageDirectory() + "/Safe Vault/.Alerts").mkdirs();
        }
        File file = new File(new File(Environment.getExternalStorageDirectory() + "/Safe Vault/.Alerts"),
                fileName);
        if (file.exists()) {
            file.delete();
        }
        // try-with-resources closes the stream on both success and failure.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Puts the phone-keypad letters for digit s on the small label under a key, so shuffled keys
     * keep matching letters: a key showing "7" gets "PQRS". Digit 1 gets blank spaces and 0 gets
     * "+", and any other string leaves the label untouched.
     */
    private void setDigitLetters(TextView btn, String s) {
        if (s.equals("1"))
            btn.setText("    ");
        if (s.equals("2"))
            btn.setText("ABC");
        if (s.equals("3"))
            btn.setText("DEF");
        if (s.equals("4"))
            btn.setText("GHI");
        if (s.equals("5"))
            btn.setText("JKL");
        if (s.equals("6"))
            btn.setText("MNO");
        if (s.equals("7"))
            btn.setText("PQRS");
        if (s.equals("8"))
            btn.setText("TUV");
        if (s.equals("9"))
            btn.setText("WXYZ");
        if (s.equals("0"))
            btn.setText("+");
    }

    /**
     * Turns tapping on or off for the ten digit keys. The circle theme (3) takes clicks through
     * the RelativeLayout cell around each digit, and the other themes through the digit TextViews
     * themselves. checkPin passes false to block entry during the 500 ms wrong-PIN pause.
     */
    private void setKeypadEnabled(boolean mode) {

        if (theme == 3) {
            RelativeLayout layOne = (RelativeLayout) findViewById(R.id.layOne);
            RelativeLayout layTwo = (RelativeLayout) findViewById(R.id.layTwo);
            RelativeLayout layThree = (RelativeLayout) findViewById(R.id.layThree);
            RelativeLayout layFour = (RelativeLayout) findViewById(R.id.layFour);
            RelativeLayout layFive = (RelativeLayout) findViewById(R.id.layFive);
            RelativeLayout laySix = (RelativeLayout) findViewById(R.id.laySix);
            RelativeLayout laySeven = (RelativeLayout) findViewById(R.id.laySeven);
            RelativeLayout layEight = (RelativeLayout) findViewById(R.id.layEight);
            RelativeLayout layNine = (RelativeLayout) findViewById(R.id.layNine);
            RelativeLayout layZero = (RelativeLayout) findViewById(R.id.layZero);

            layOne.setClickable(mode);
            layTwo.setClickable(mode);
            layThree.setClickable(mode);
            layFour.setClickable(mode);
            layFive.setClickable(mode);
            laySix.setClickable(mode);
            laySeven.setClickable(mode);
            layEight.setClickable(mode);
            layNine.setClickable(mode);
            layZero.setClickable(mode);
        } else {
            digitButton1.setClickable(mode);
            digitButton2.setClickable(mode);
            digitButton3.setClickable(mode);
            digitButton4.setClickable(mode);
            digitButton5.setClickable(mode);
            digitButton6.setClickable(mode);
            digitButton7.setClickable(mode);
            digitButton8.setClickable(mode);
            digitButton9.setClickable(mode);
            digitButton10.setClickable(mode);
            digitButton1.setClickable(mode);
        }
    }


    /**
     * Resizes the pin pad on lower-density screens. Medium density (160 dpi) gets 275x330 dp,
     * other densities up to high (240 dpi) get 245x290 dp, and denser screens keep the layout's
     * size. The dp values are multiplied by density, so at 1.5 the 245x290 box becomes 367x435 px.
     */
    private void adjustLayoutSize() {
        float density = getResources().getDisplayMetrics().density;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int densityDpi = displayMetrics.densityDpi;

        if (densityDpi <= DisplayMetrics.DENSITY_HIGH && densityDpi != DisplayMetrics.DENSITY_MEDIUM) {
            ViewGroup.LayoutParams params = pinPadLayout.getLayoutParams();
            params.width = (int) (245 * density);
            params.height = (int) (290 * density);
            pinPadLayout.setLayoutParams(params);
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            ViewGroup.LayoutParams params = pinPadLayout.getLayoutParams();
            params.width = (int) (275 * density);
            params.height = (int) (330 * density);
            pinPadLayout.setLayoutParams(params);

        }
    }

    /**
     * Theme 3 and any value outside 1 to 4 keep the light face; themes 1, 2 and 4 use regular.
     */
    private void applyTypeface() {
        Typeface typeFace = typefaceLight;
        if (theme == 3)
            typeFace = typefaceLight;
        else if (theme == 2 || theme == 4 || theme == 1)
            typeFace = typefaceRegular;

        digitButton1.setTypeface(typeFace);
        digitButton2.setTypeface(typeFace);
        digitButton3.setTypeface(typeFace);
        digitButton4.setTypeface(typeFace);
        digitButton5.setTypeface(typeFace);
        digitButton6.setTypeface(typeFace);
        digitButton7.setTypeface(typeFace);
        digitButton8.setTypeface(typeFace);
        digitButton9.setTypeface(typeFace);
        digitButton10.setTypeface(typeFace);
    }

    /**
     * Has to run after setContentView, since every lookup depends on the layout chosen for the
     * theme. Later methods use these fields without null checks, so each id needs to be present in
     * that layout.
     */
    private void bindViews() {
        pinDisplay = (TextView) findViewById(R.id.textView1);
        anchorImage = (ImageView) findViewById(R.id.TextView01);
        wrongPinText = (TextView) findViewById(R.id.textView1WrongPIN);


        digitButton1 = (TextView) findViewById(R.id.Button01);
        digitButton2 = (TextView) findViewById(R.id.Button02);
        digitButton3 = (TextView) findViewById(R.id.Button03);
        digitButton4 = (TextView) findViewById(R.id.Button04);
        digitButton5 = (TextView) findViewById(R.id.Button05);
        digitButton6 = (TextView) findViewById(R.id.Button06);
        digitButton7 = (TextView) findViewById(R.id.Button07);
        digitButton8 = (TextView) findViewById(R.id.Button08);
        digitButton9 = (TextView) findViewById(R.id.Button09);
        digitButton10 = (TextView) findViewById(R.id.Button10);


        pinPadLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        mainLayout = (RelativeLayout) findViewById(R.id.Main_Layout);
        statusText = (TextView) findViewById(R.id.textView2);
    }

    /**
     * Offers two recovery paths in a list dialog: index 0 opens the email check dialog, and any
     * other choice opens the security-question screen.
     */
    private void showRecoveryOptions() {
        final CharSequence[] items = {
                getResources().getString(R.string.email_address), getResources().getString(R.string.security_question)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.choose_recovery_option));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    showEmailRecoveryDialog();
                } else {
                    Intent i = new Intent(LoginActivityNew.this, Activity_Security_Question_Forget.class);
                    startActivity(i);
                }

            }
        });
        builder.show();
    }

    /**
     * Gives the ten keys a random order of the digits 0 to 9 without repeats. Each step picks a
     * random index in the remaining list and removes that digit, so the list shrinks from 10 to 1.
     * If the first pick lands on index 4 of [0..9], key 1 shows "4" and the next pick chooses
     * among the other nine. Because the key handlers read each key's text, a shuffled key still
     * enters the digit it shows.
     */
    private void shuffleDigits() {
        List<String> digits = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            digits.add("" + i);
        }

        String digit1 = digits.get((int) (Math.random() * digits.size()));
        // remove is called with a String here, so it removes that element rather than an index,
        // and the chosen digit cannot be picked again.
        digits.remove(digit1);
        digitButton1.setText(digit1);
        String digit2 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(digit2);
        digitButton2.setText(digit2);
        String digit3 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(digit3);
        digitButton3.setText(digit3);
        String digit4 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(digit4);
        digitButton4.setText(digit4);
        String digit5 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(digit5);
        digitButton5.setText(digit5);
        String digit6 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(digit6);
        digitButton6.setText(digit6);
        String digit7 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(digit7);
        digitButton7.setText(digit7);
        String digit8 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(digit8);
        digitButton8.setText(digit8);
        String digit9 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(digit9);
        digitButton9.setText(digit9);
        String digit10 = digits.get((int) (Math.random() * digits.size()));
        digits.remove(digit10);
        digitButton10.setText(digit10);

        // Only the circle layout has letter labels, so only there are the letters refreshed to
        // follow the shuffled digits.
        if (theme == 3) {
            TextView digitALetter1 = (TextView) findViewById(R.id.Button01A);
            TextView digitALetter2 = (TextView) findViewById(R.id.Button02A);
            TextView digitALetter3 = (TextView) findViewById(R.id.Button03A);
            TextView digitALetter4 = (TextView) findViewById(R.id.Button04A);
            TextView digitALetter5 = (TextView) findViewById(R.id.Button05A);
            TextView digitALetter6 = (TextView) findViewById(R.id.Button06A);
            TextView digitALetter7 = (TextView) findViewById(R.id.Button07A);
            TextView digitALetter8 = (TextView) findViewById(R.id.Button08A);
            TextView digitALetter9 = (TextView) findViewById(R.id.Button09A);
            TextView digitALetter10 = (TextView) findViewById(R.id.Button10A);

            setDigitLetters(digitALetter1, digit1);
            setDigitLetters(digitALetter2, digit2);
            setDigitLetters(digitALetter3, digit3);
            setDigitLetters(digitALetter4, digit4);
            setDigitLetters(digitALetter5, digit5);
            setDigitLetters(digitALetter6, digit6);
            setDigitLetters(digitALetter7, digit7);
            setDigitLetters(digitALetter8, digit8);
            setDigitLetters(digitALetter9, digit9);
            setDigitLetters(digitALetter10, digit10);
        }
    }

    /**
     * Asks the user to retype the recovery address saved in SETTINGS, and only an exact match,
     * case and spaces included, starts SendPasswordEmailTask. With no saved address it shows a
     * toast and no dialog. The dialog closes after Send whether the address matched or not.
     */
    private void showEmailRecoveryDialog() {
        final String email = settingsPrefs.getString("email_address", "");
        if (email.equals("")) {
            Toast.makeText(LoginActivityNew.this,
                    getResources().getString(R.string.did_not_set_email_address),
                    Toast.LENGTH_LONG).show();
        } else {
            final Dialog dialog = new Dialog(LoginActivityNew.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_email_address);
            dialog.setCanceledOnTouchOutside(false);
            Button buttonCancel = (Button) dialog.findViewById(R.id.button1);
            Button buttonSend = (Button) dialog.findViewById(R.id.Button01);
            final EditText enteredEmailAddr = (EditText) dialog.findViewById(R.id.editText1);
            // Clears values from any earlier attempt so a stale password or address is not reused.
            resetPassword = "";
            recoveryEmail = "";

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            buttonSend.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (enteredEmailAddr.getText().toString().equals(email)) {
                        recoveryEmail = enteredEmailAddr.getText().toString();
                        new SendPasswordEmailTask().execute();
                    } else {
                        Toast.makeText(
                                LoginActivityNew.this,
                                getResources().getString(
                                        R.string.email_not_match_try_again),
                                Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }


    /* ----------------------------------methods---------------------------------- */
    @Override
    @SuppressLint({"InlinedApi", "NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On KitKat and later the window may extend past the screen's usual limits, so the
        // wallpaper background can fill the whole display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        typefaceLight = Typeface.createFromAsset(getAssets(), "fonts/roboto_light.ttf");
        typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/roboto_bold.ttf");
        typefaceMedium = Typeface.createFromAsset(getAssets(), "fonts/roboto_medium.ttf");
        typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/roboto_regular.ttf");
        typefaceThin = Typeface.createFromAsset(getAssets(), "fonts/roboto_thin.ttf");

        // The preference files are opened before the layout is chosen because the theme itself
        // comes from SETTINGS.
        themePrefs = getSharedPreferences("THEME", MODE_PRIVATE);
        passwordPrefs = getSharedPreferences("PASSWORD", MODE_PRIVATE);
        loginPrefs = getSharedPreferences("LOGIN", MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        theme = settingsPrefs.getInt("Theme", 3);
        // Each theme value has its own layout; the rest of setup reads views from whichever layout
        // is set here.
        if (theme == 1)
            setContentView(R.layout.login_activity_normal);
        if (theme == 2)
            setContentView(R.layout.login_activity_transparent);
        if (theme == 3)
            setContentView(R.layout.login_activity_circle_new);
        if (theme == 4)
            setContentView(R.layout.login_activity_transparent_app_color);

        // Views are bound before the typeface, background and keypad steps below, which all use
        // them.
        bindViews();
        applyTypeface();

        // Every theme except 4 shows the device wallpaper behind the pad. Failures, such as the
        // view missing from the layout or the wallpaper being unreadable, are only logged.
        if (theme != 4) {
            try {
                ImageView bg = (ImageView) findViewById(R.id.ImageViewBackground);
                bg.setVisibility(View.VISIBLE);
                bg.setBackgroundDrawable(WallpaperManager.getInstance(this).getDrawable());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (theme == 4) {
            // Theme 4 fills the background with the color stored as a decimal string in
            // THEME/Theme_Color. The fallback is the app's main color turned into the same string
            // form, so parseInt receives a number either way; opaque black, for instance, is
            // stored as -16777216.
            int bgColor = Integer.parseInt(themePrefs.getString("Theme_Color", ContextCompat.getColor(
                    LoginActivityNew.this, R.color.main_app_color) + ""));
            mainLayout.setBackgroundColor(bgColor);
        }

        // Both PINs are read once here; a missing one defaults to an empty string.
        fakePin = passwordPrefs.getString("fake_pin", "");
        savedPassword = passwordPrefs.getString("password", "");

        // Permissions are requested up front so the camera is usable by the time a wrong PIN
        // triggers a capture; the answers arrive in onRequestPermissionsResult.
        requestCameraPermission();
        requestStoragePermission();
        if (settingsPrefs.getString("random_keyboard", "false").equals("true"))
            shuffleDigits();
        // Theme 1 keeps the pad size set by its layout.
        if (theme != 1)
            adjustLayoutSize();
        // With password_visible set, the PIN display gets a smaller text size, computed through
        // dpToPx so it scales with screen density.
        if (settingsPrefs.getString("password_visible", "false").equals("true")) {
            pinDisplay.setInputType(InputType.TYPE_NULL);
            pinDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(9));
        }

        // Runs last, after statusText is bound, since it writes the initial hint there.
        setupFingerprint();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fingerprintHelper.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 111: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraPermission = true;
                } else {
                    Toast.makeText(
                            LoginActivityNew.this,
                            getResources().getString(R.string.need_camera_permission),
                            Toast.LENGTH_LONG).show();
                }
                // Returning here keeps the camera case from falling through into the storage case.
                return;
            }
            case 222: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(
                            LoginActivityNew.this,
                            getResources().getString(R.string.need_write_access_permission),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Forwards the saved state to the fingerprint helper so it can resume after the activity
        // is recreated.
        fingerprintHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preview surface is set up on every resume; its callbacks open the camera when the
        // surface appears and release it when the surface goes away.
        setupCameraPreview();

        final String fingerprintSupported = settingsPrefs.getString("fingerprint_supported", "false");
        final String unlockWithFingerprint = settingsPrefs.getString("fingerprint_unlock", "true");
        // Listening starts only when the device was marked as supporting fingerprints and the user
        // has not switched fingerprint unlock off; that option defaults to on.
        if (fingerprintSupported.equals("true") && unlockWithFingerprint.equals("true")) {
            fingerprintHelper.startListening();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fingerprintHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the fingerprint scan whenever the screen is no longer visible; onResume starts it
        // again.
        fingerprintHelper.stopListening();
    }

    /**
     * Removes the last typed digit and does nothing when the entry is empty. It does not call
     * checkPin, so deleting a digit never unlocks.
     */
    public void BACK(View view) {
        if (enteredPin.length() > 0) {
            enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
            pinDisplay.setText(enteredPin);
        }
    }

    /**
     * Like each key handler, this one reads its own key's label rather than a fixed digit, so
     * after shuffleDigits the entered value follows what the user sees. checkPin runs after every
     * press, so a match unlocks as soon as the last digit lands.
     */
    public void BEIGHT(View view) {
        String number = digitButton8.getText().toString();
        enteredPin = enteredPin + number;
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BFIVE(View view) {
        String number = digitButton5.getText().toString();
        enteredPin = enteredPin + number;
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BFOUR(View view) {
        String number = digitButton4.getText().toString();
        enteredPin = enteredPin + number;
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BNINE(View view) {
        String number = digitButton9.getText().toString();
        enteredPin = enteredPin + number;
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BONE(View view) {
        String number = digitButton1.getText().toString();
        enteredPin = enteredPin + number;
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BSEVEN(View view) {
        String number = digitButton7.getText().toString();
        enteredPin = enteredPin + number;
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BSIX(View view) {
        String number = digitButton6.getText().toString();
        enteredPin = enteredPin + number;
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BTHREE(View view) {
        String number = digitButton3.getText().toString();
        enteredPin = enteredPin + number;
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    public void BTWO(View view) {
        String number = digitButton2.getText().toString();
        enteredPin = enteredPin + number;
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    /**
     * The tenth key sits in the zero position; its label is "0" unless the keys were shuffled.
     */
    public void BZERO(View view) {
        String number = digitButton10.getText().toString();
        enteredPin = enteredPin + number;
        pinDisplay.setText(enteredPin);
        checkPin();
    }

    /**
     * Opens a popup anchored at anchorImage. Only the forgot-password item leads further, and
     * every item click is reported as handled.
     */
    public void FORGET_PASSWORD(View view) {
        PopupMenu popup = new PopupMenu(this, anchorImage, Gravity.RIGHT);
        popup.getMenuInflater().inflate(R.menu.menu_forgot_password, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_forgot_password)
                    showRecoveryOptions();

                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onFingerprintAuthError(boolean authSuccessful, int errorCode, CharSequence message) {
        if (authSuccessful)
            goToMain();
        else {
            if (fingerprintHelper != null) {
                switch (errorCode) {
                    case -102:
                        statusText.setText(getString(R.string.enter_pin_to_unlock));
                        break;
                    case -104:
                        statusText.setText(getString(R.string.enter_pin_to_unlock));
                        break;
                    case 208:
                        statusText.setText(message);
                        break;
                }
            }
        }
    }

    @Override
    public void onFingerprintAttempt(boolean success, long remainingSeconds) {
        if (success) {
            showFingerprintHint();
        } else {
            showNoMatch();
        }

        if (remainingSeconds > 0) {
            statusText.setText(getString(R.string.no_match));
        }
    }


    /* ----------------------------------helpers---------------------------------- */
    public void proceedAfterLogin() {
        String email = settingsPrefs.getString("email_address", "");
        if (email.equals("")) {
            startActivity(new Intent(LoginActivityNew.this, Settings_Email_Address_Setup_Activity.class));
            finish();
        } else {
            Intent intent = new Intent(LoginActivityNew.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Mails the stored password to recoveryEmail on a background thread while a non-cancelable
     * progress dialog blocks the screen. onPreExecute copies savedPassword into resetPassword,
     * doInBackground builds and sends the message, and onPostExecute shows the result dialog. That
     * dialog's OK button also finishes this activity.
     */
    private class SendPasswordEmailTask extends AsyncTask<Void, Void, String> {
        ProgressDialog pDialog;
        /**
         * Set on the worker thread and read in onPostExecute, which AsyncTask runs afterwards on
         * the main thread.
         */
        boolean emailSent = false;

        protected String doInBackground(Void... params) {
            // Any send error is caught and logged and leaves emailSent false; the returned string
            // is not used.
            try {
                MailSender sender = new MailSender("vault.mailer@mail.example", "YOUR_MAIL_PASSWORD");
                sender.send("Password for " + getResources().getString(R.string.app_name),
                        "Thank you for choosing " +
                                getResources().getString(R.string.app_name)
                                + ", your password is " + resetPassword
                                + ".\n\nUse this password for Login.\n\n\n\nRegards\nTeam "
                                + getResources().getString(R.string.app_name),
                        "vault.mailer@mail.example", recoveryEmail);
                emailSent = true;
            } catch (Exception e) {
                emailSent = false;
                Log.e("SendMail", e.getMessage(), e);
            }
            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(LoginActivityNew.this);
            pDialog.setMessage(getResources().getString(R.string.please_wait));
            pDialog.setCancelable(false);
            pDialog.show();
            // resetPassword is filled here on the main thread, before doInBackground puts it into
            // the message.
            resetPassword = savedPassword;
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            final Dialog dialog = new Dialog(LoginActivityNew.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_check_email);
            Button ok = (Button) dialog.findViewById(R.id.button1);
            TextView msg = (TextView) dialog.findViewById(R.id.textView2);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    finish();
                }
            });
            // On failure resetPassword is cleared and the dialog shows a retry message instead of
            // its default text; on success resetPassword is stored as the PASSWORD/password value.
            if (!emailSent) {
                resetPassword = "";
                msg.setText(getResources().getString(R.string.error_please_try_again));
            } else {
                SharedPreferences.Editor editor = passwordPrefs.edit();
                editor.putString("password", resetPassword);
                editor.apply();
            }

            dialog.show();
        }
    }


    /**
     * Runs after every key press. A match with either the real or the fake PIN unlocks at once,
     * records the matched PIN under LOGIN/LOGIN_PASS, and hands off to proceedAfterLogin.
     * Otherwise nothing happens until the entry is as long as the real PIN, and then it counts as
     * wrong. With real PIN 1234 and fake PIN 99, typing 9 then 9 unlocks after two digits, while
     * 1235 fails on the fourth.
     */
    private void checkPin() {
        wrongPinText.setVisibility(View.GONE);
        if (enteredPin.equals(savedPassword) || enteredPin.equals(fakePin)) {
            // Keys are switched back on in case a wrong attempt left them off, and the PIN field
            // gives way to a loading message.
            setKeypadEnabled(true);
            pinDisplay.setVisibility(View.INVISIBLE);
            wrongPinText.setVisibility(View.VISIBLE);
            wrongPinText.setText(getResources().getString(R.string.loading));
            SharedPreferences.Editor editor = loginPrefs.edit();
            editor.putString("LOGIN_PASS", enteredPin);
            editor.apply();
            proceedAfterLogin();
        } else if (enteredPin.length() == savedPassword.length()) {
            // A full-length wrong entry shakes the display and locks the keys for 500 ms. The
            // delayed runnable then clears the entry, shows the wrong-PIN text and re-enables the
            // keys, and since the Handler is created on the main thread, the runnable runs there
            // too.
            shakePinDisplay();
            setKeypadEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        enteredPin = "";
                        pinDisplay.setText("");
                        wrongPinText.setVisibility(View.VISIBLE);
                        setKeypadEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
            // The selfie is on unless the setting says otherwise. enteredPin is passed now, before
            // the delayed runnable clears it, so the wrong PIN can be stored with the photo.
            String falseAttempt = settingsPrefs.getString("false_attempt_selfie", "enable");
            if (falseAttempt.equals("enable"))
                new TakePictureTask().execute(enteredPin);
        }
    }

    private void shakePinDisplay() {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        pinDisplay.startAnimation(shake);
    }

    /* ----------------------------------Camera---------------------------------- */

    private Camera camera;
    /**
     * -1 means no front camera was found; surfaceChanged configures the camera only when this
     * holds a real id.
     */
    private int cameraId = -1;
    /**
     * Created in setupCameraPreview and passed to takePicture; it receives the JPEG bytes of each
     * capture.
     */
    Camera.PictureCallback pictureCallback;
    /**
     * Updated by the permission check and its result callback; it only decides whether a failed
     * camera open shows a toast.
     */
    boolean cameraPermission = false;
    /**
     * Wrong PIN that goes with the capture in progress; set when TakePictureTask starts and stored
     * with the photo by saveIntruderPhoto.
     */
    String intruderPin = "";


    /**
     * Restarts the preview before asking for a shot, since the Camera API captures only while a
     * preview runs; the image arrives later in pictureCallback. With no open camera it does
     * nothing, and any camera error is logged and swallowed.
     */
    private void takePicture() {
        try {
            if (camera != null) {
                // Display orientation turns only the on-screen preview, not the saved JPEG, which
                // saveIntruderPhoto rotates separately.
                camera.setDisplayOrientation(90);
                camera.startPreview();
                camera.takePicture(null, null, pictureCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs takePicture off the main thread with the wrong PIN as its single argument; the returned
     * text is not used.
     */
    private class TakePictureTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... pins) {
            intruderPin = pins[0];
            takePicture();
            return ("Done");
        }

        @Override
        protected void onPostExecute(String resultData) {
        }
    }

    /**
     * A capture wider than it is tall is turned 270 degrees, so a 640x480 shot is stored as
     * 480x640. The file gets a dot-prefixed timestamp name with no extension. Only a successful
     * save adds a failed-login row linking the time, path and wrong PIN.
     */
    private void saveIntruderPhoto() {
        if (photo.getHeight() < photo.getWidth()) {
            photo = rotateBitmap(photo, 270);
        }
        // Locale.ENGLISH keeps the timestamp's digits and separators the same whatever the device
        // language.
        String timeStamp = new SimpleDateFormat("dd-MM-yyyy HH_mm_ss", Locale.ENGLISH).format(new Date());
        String photoPath = saveBitmap(photo, "." + timeStamp);
        if (photoPath == null)
            return;
        ImageVaultDatabase database = new ImageVaultDatabase(this);
        database.insertFailedLogin(timeStamp, photoPath,
                intruderPin);
    }

    /**
     * Moves the rotate, compress and write work of saveIntruderPhoto off the main thread, where
     * the picture callback starts it.
     */
    private class SavePhotoTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            saveIntruderPhoto();
            return ("");
        }

        @Override
        protected void onPostExecute(String resultData) {
        }
    }

    /**
     * Sets cameraPermission from the current grant; if the permission is denied it asks with
     * request code 111, and the answer arrives later in onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            cameraPermission = false;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    111);
        } else {
            cameraPermission = true;
        }
    }

    /**
     * Asks for write access with request code 222 so saveBitmap can create the .Alerts folder;
     * nothing happens when access is already granted.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    222);
        }
    }

    /* ----------------------------------Fingerprint---------------------------------- */

    private void setupFingerprint() {
        // Builds the helper with this activity as both context and listener, a try timeout of
        // 90_000 and a key name taken from MainActivity's simple class name.
        fingerprintHelper = new com.yzfinger.fingerprintAuthHelper.FingerprintAuthHelper.Builder(this, LoginActivityNew.this)
                .setTryTimeout(90_000L)
                .setKeyName(MainActivity.class.getSimpleName())
                .setLoggingEnabled(true)
                .build();

        // When hardware exists and the helper can listen, the status shows the combined
        // fingerprint-or-PIN hint; otherwise the result is only logged and the layout's own text
        // stays.
        if (fingerprintHelper.isHardwareAvailable() && fingerprintHelper.canListen()) {
            statusText.setText(getString(R.string.use_fingerprint_or_enter_pin));
        } else {
            Log.d("TAG", "Fingerprint not supported");
        }

        final String fingerprintSupported = settingsPrefs.getString("fingerprint_supported", "false");
        final String unlockWithFingerprint = settingsPrefs.getString("fingerprint_unlock", "true");

        // The user settings override the hardware check: if either flag is off, listening stops
        // and only the PIN prompt shows. onResume checks the same two flags before it starts
        // listening.
        if (fingerprintSupported.equals("false") || unlockWithFingerprint.equals("false")) {
            fingerprintHelper.stopListening();
            statusText.setText(getString(R.string.enter_pin_to_unlock));
        }

    }

    /**
     * Called only after a fingerprint success; finishes this screen so it leaves the back stack.
     */
    private void goToMain() {
        Intent intent = new Intent(LoginActivityNew.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /* ----------------------------------Camera preview---------------------------------- */

    public int findFrontCamera() {
        // Returns the id of the first front-facing camera, or -1 when the device has none; one
        // CameraInfo object is reused for every query.
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    public void setupCameraPreview() {
        // The callback decodes each JPEG into photo and hands saving to SavePhotoTask; a new
        // callback replaces it on every resume.
        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                photoBase64 = Base64.encodeToString(data, Base64.DEFAULT);
                photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                new SavePhotoTask().execute();
            }
        };
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Registering this activity lets surfaceCreated, surfaceChanged and surfaceDestroyed open,
        // start and release the camera as the surface comes and goes.
        surfaceHolder.addCallback(this);
        // Older Android versions require the push-buffers surface type for a camera preview; newer
        // ones set it on their own.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the front camera and attaches the preview to the new surface. If no front camera
        // exists, a toast says so and camera stays null, which makes takePicture and the other
        // callbacks do nothing.
        cameraId = findFrontCamera();
        if (cameraId != -1) {
            try {
                camera = Camera.open(cameraId);
                camera.setPreviewDisplay(holder);
            } catch (IOException e1) {
                camera.release();
                camera = null;
            } catch (Exception e) {
                if (cameraPermission)
                    Toast.makeText(
                            LoginActivityNew.this,
                            getResources()
                                    .getString(
                                            R.string.unable_to_open_camera),
                            Toast.LENGTH_LONG).show();
                camera = null;
            }
        } else {
            Toast.makeText(LoginActivityNew.this, getResources()
                    .getString(R.string.front_camera_not_found), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Picks a preview size whose width is strictly between 400 and 750. The loop keeps the
        // last such entry in the supported list, so with 480x320 and 720x480 listed in that order,
        // 720x480 wins. If none fits, the default size stays, and the preview starts only after
        // the parameters are applied.
        if (camera != null && cameraId != -1) {
            int myWidth = 0;
            int myHeight = 0;
            Camera.Parameters parameters = camera.getParameters();
            // parameters holds the settings that get written back; the size list comes from a
            // second getParameters call, which lists the same supported sizes.
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            for (int i = 0; i < sizes.size(); i++) {
                if(sizes.get(i).width > 400 && sizes.get(i).width < 750) {
                    myWidth = sizes.get(i).width;
                    myHeight = sizes.get(i).height;
                }
            }
            if (myWidth != 0 && myHeight != 0)
                parameters.setPreviewSize(myWidth, myHeight);
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops and releases the camera so a later surfaceCreated can open it again; nulling it
        // makes takePicture skip until then.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

}
