/*
 * Guards the vault with a pattern check, optionally accepts a fingerprint, and photographs the
 * front camera after wrong patterns. isStealthModeEnabled is the setup point: it hides the action
 * bar, starts the camera-then-storage permission chain, opens the alerts database, loads SETTINGS
 * and configures the fingerprint helper. onResume registers the surface callbacks. surfaceCreated
 * opens the front camera, and surfaceChanged sets the preview size and builds the picture
 * callback. A wrong pattern runs SelfieTask, and the callback saves a portrait JPEG and records it
 * in the database. A matching pattern or fingerprint leaves for MainActivity, or for
 * security-question setup when no question is stored.
 */
package com.dorverix.safevault.patternlockactivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.yzfinger.fingerprintAuthHelper.FingerprintAuthHelper;
import com.yzfinger.fingerprintAuthHelper.FingerprintAuthListener;
import com.dorverix.safevault.MainActivity;
import com.dorverix.safevault.R;
import com.dorverix.safevault.settings.Activity_Security_Question_Forget;
import com.dorverix.safevault.settings.Activity_Security_Question_Setup;
import com.dorverix.safevault.utils.ImageVaultDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.patternlock.PatternView;

public class Confirm_Pattern_Activity extends me.zhanghai.android.patternlock.ConfirmPatternActivity
        implements SurfaceHolder.Callback, FingerprintAuthListener {
    /**
     * Created in isStealthModeEnabled; the picture callback adds one row per photo that was
     * written successfully.
     */
    ImageVaultDatabase alertsDatabase;
    /**
     * Front camera opened in surfaceCreated and released in surfaceDestroyed; null when the device
     * has no front camera or after release, and every use is guarded by the instance lock.
     */
    private Camera camera;
    private Camera.Parameters cameraParameters;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Built in surfaceChanged, so it exists only after the surface has been sized with a camera
     * open.
     */
    Camera.PictureCallback pictureCallback;
    private Bitmap photo;
    /**
     * The SETTINGS file, assigned in isStealthModeEnabled; onResume reads it, so that assignment
     * must happen first.
     */
    SharedPreferences preferences;
    private FingerprintAuthHelper fingerprintHelper;

    private void showNoMatchMessage() {
        mMessageText.setText(getString(R.string.no_match));
    }

    /**
     * Rotates about the origin with a matrix, and createBitmap shifts the result back into view;
     * the filter flag smooths the resampling. A 270 degree turn swaps the sides, so a 1280x960
     * bitmap becomes 960x1280.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Writes a quality-60 JPEG into the alerts folder, replacing any file of the same name, and
     * returns its absolute path. It returns null on any failure, for example when the folder was
     * never created, and the caller then skips the database row.
     */
    private String savePhoto(Bitmap bmp, String fileName) {
        File imageFileFolder = new File(Environment.getExternalStorageDirectory() + "/Safe Vault/.Alerts");
        File photoFile = new File(imageFileFolder, fileName);

        if (photoFile.exists()) {
            photoFile.delete();
        }

        // try-with-resources closes the stream even when compress or flush throws.
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return photoFile.getAbsolutePath();
    }

    /**
     * First step of the permission chain, used only on API 23 and later. If the camera is already
     * granted it moves on to storage; otherwise the answer arrives in onRequestPermissionsResult
     * under code 100, which continues the chain.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 100);
            } else
                requestStoragePermission();
        }
    }

    /**
     * Second step: if storage is granted the alerts folder is created now; otherwise creation
     * waits for the result under code 101.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else
                createAlertsDirectory();
        }
    }

    private void createAlertsDirectory() {
        File alertsFolder = new File(Environment.getExternalStorageDirectory() + "/Safe Vault/.Alerts");
        if (!alertsFolder.exists()) {
            // mkdirs also creates any missing parent folders.
            new File(Environment.getExternalStorageDirectory() + "/Safe Vault/.Alerts").mkdirs();
        }
    }

    // Runs on the selfie task's thread; synchronized with surfaceDestroyed, which releases the camera on the main thread.
    private synchronized void takePicture() {
        if (camera != null) {
            // A capture needs a running preview, so the preview is restarted before each
            // takePicture.
            camera.startPreview();
            camera.takePicture(null, null, pictureCallback);
        }
    }
    
    /**
     * Returns the index of the first front-facing camera, or -1 if there is none. With a back
     * camera at 0 and a front camera at 1 it returns 1.
     */
    private int findFrontCameraId() 
    {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) 
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 
            {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    private void setupFingerprint() {
        // A try timeout of 90000 ms is 90 seconds; the key is named after MainActivity's simple
        // class name.
        fingerprintHelper = new FingerprintAuthHelper.Builder(this, this)
                .setTryTimeout(90000L)
                .setKeyName(MainActivity.class.getSimpleName())
                .setLoggingEnabled(true)
                .build();

        if (fingerprintHelper.isHardwareAvailable() && fingerprintHelper.canListen()) {
            mMessageText.setText(getString(R.string.use_fingerprint_or_enter_pattern));
        } else {
            Log.d("TAG", "Fingerprint not supported");
        }

        // The defaults differ: fingerprint_supported falls back to "false" and fingerprint_unlock
        // to "true". Fingerprint therefore stays off unless support was stored as "true", and it
        // is also off whenever unlock was stored as "false". This override runs after the hardware
        // check, so its message replaces the fingerprint prompt.
        String isFingerprintSupported = preferences.getString("fingerprint_supported", "false");
        String isFingerprintSet = preferences.getString("fingerprint_unlock", "true");
        if (isFingerprintSupported.equals("false") || isFingerprintSet.equals("false")) {
            fingerprintHelper.stopListening();
            mMessageText.setText(getString(R.string.pl_draw_pattern_to_unlock));
        }
    }

    private void goToMainActivity() {
        Intent intent = new Intent(Confirm_Pattern_Activity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void showFingerprintPrompt() {
        mMessageText.setText(getString(R.string.use_fingerprint_or_enter_pattern));
    }

    @Override
    public void onFingerprintAuthError(boolean authSuccessful, int errorCode, CharSequence message) {
        if (authSuccessful) {
            goToMainActivity();
        } else if (fingerprintHelper != null) {
            switch (errorCode) {
                case -104:
                case -102:
                    mMessageText.setText(getString(R.string.pl_draw_pattern_to_unlock));
                    break;
                case 208:
                    mMessageText.setText(message);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onFingerprintAttempt(boolean success, long remainingSeconds) {
        if (success) {
            showFingerprintPrompt();
        } else {
            showNoMatchMessage();
        }

        if (remainingSeconds > 0) {

            mMessageText.setText(getString(R.string.no_match));
        }

    }

    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences securityPreferences = getSharedPreferences("pref", MODE_PRIVATE);
        String savedPattern = prefs.getString("pattern", null);
        if (TextUtils.equals(me.zhanghai.android.patternlock.PatternUtils.patternToSha1String(pattern), savedPattern)) {
            String question = securityPreferences.getString("question", "");

            if (question.equals("")) {
                Intent intent = new Intent(Confirm_Pattern_Activity.this, Activity_Security_Question_Setup.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(Confirm_Pattern_Activity.this, MainActivity.class);
                startActivity(intent);
            }
            finish();
        }
        return TextUtils.equals(me.zhanghai.android.patternlock.PatternUtils.patternToSha1String(pattern), savedPattern);
    }

    @Override
    protected boolean isStealthModeEnabled() {
        getSupportActionBar().hide();
        requestCameraPermission();
        alertsDatabase = new ImageVaultDatabase(this);

        preferences = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        setupFingerprint();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen bounds; the flag is
            // applied only from KitKat on.
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // The pattern is hidden unless it is set to visible
        SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        String patternVisibility = prefs.getString("pattern_visibility", "visible");
        return !patternVisibility.equals("visible");
    }

    @Override
    protected void onWrongPattern() {
        SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        // Defaults to "enable", so photos are taken unless the setting was stored with another
        // value; each wrong pattern starts a new SelfieTask.
        String falseAttemptSelfie = prefs.getString("false_attempt_selfie", "enable");
        if (falseAttemptSelfie.equals("enable")) {
            new SelfieTask().execute();
        }
    }

    @Override
    protected void onForgotPassword() {
        Intent intent = new Intent(Confirm_Pattern_Activity.this, Activity_Security_Question_Forget.class);
        // FROM_PATTERN="true" makes the forget screen send a correct answer to
        // Set_Pattern_Activity.
        intent.putExtra("FROM_PATTERN", "true");
        startActivity(intent);
        super.onForgotPassword();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Relies on setupFingerprint having assigned the helper.
        fingerprintHelper.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                } else {
                    Toast.makeText(Confirm_Pattern_Activity.this, "CAMERA permission is necessary for Break-in Alerts", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createAlertsDirectory();
                } else {
                    Toast.makeText(Confirm_Pattern_Activity.this, "WRITE_EXTERNAL_STORAGE permission is necessary for Break-in Alerts", Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The helper's state is restored and saved together with the activity's, so a recreated
        // screen keeps its fingerprint attempt state.
        fingerprintHelper.onRestoreInstanceState(state);
    }


    @Override
    public void onResume() {
        super.onResume();

        surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        String isFingerprintSupported = preferences.getString("fingerprint_supported", "false");
        String isFingerprintSet = preferences.getString("fingerprint_unlock", "true");
        if (isFingerprintSupported.equals("true") && isFingerprintSet.equals("true")) {
            fingerprintHelper.startListening();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        fingerprintHelper.onSaveInstanceState(state);
    }

    @Override
    protected void onStop() {

        super.onStop();
        fingerprintHelper.stopListening();
    }

    /**
     * Runs takePicture off the main thread; its result string is not used.
     */
    private class SelfieTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            takePicture();
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            cameraParameters = camera.getParameters();


            int desiredWidth = 320, desiredHeight = 240;

            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            for (int counter = 0; counter < sizes.size(); counter++) {
                if (sizes.get(counter).width > 1200 && sizes.get(counter).width < 1400) {
                    desiredHeight = sizes.get(counter).height;
                    desiredWidth = sizes.get(counter).width;
                }
            }

            if (desiredWidth != 0 && desiredHeight != 0) {
                cameraParameters.setPreviewSize(desiredWidth, desiredHeight);
            }

            camera.setParameters(cameraParameters);
            camera.startPreview();

            pictureCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Landscape frames are turned 270 degrees into portrait, so 1280x960 becomes
                    // 960x1280.
                    photo = BitmapFactory.decodeByteArray(data, 0, data.length);

                    if (photo.getHeight() < photo.getWidth()) {
                        photo = rotateBitmap(photo, 270f);
                    }

                    // The timestamp is precise to the second and becomes the dot-prefixed file
                    // name. Two captures in the same second share a name, and savePhoto replaces
                    // the first.
                    String timeStamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
                    String path = savePhoto(photo, "." + timeStamp);

                    String password = "12345";
                    // A row is written only for a photo that was actually saved.
                    if (path != null)
                        alertsDatabase.insertFailedLogin(timeStamp, path, password);
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            //open the camera
            int cameraId = this.findFrontCameraId();

            if (cameraId != -1)
            {
                camera = Camera.open(cameraId);
                camera.setPreviewDisplay(holder);
            }

        } catch(IOException e) {
            camera.release();
            camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        // stop the preview
        if(camera != null)
        {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
