/*
 * Shows and edits the vault's settings and runs the bulk jobs that move images out of it. Toggle
 * handlers read and write string flags in the SETTINGS, PASSWORD and LOGIN preference files.
 * onResume starts two background loads that fill parallel lists from ImageVaultDatabase rows. One
 * set holds every row whose files still exist, the other only rows whose column 3 matches the
 * stored fake_pin. The unhide tasks walk those lists, decrypt each stored file with its row's
 * Base64 key and write it back to its recorded path, using java.io on primary storage or the
 * granted document tree on the SD card. Restore scans the hidden folders directly and decrypts
 * what it finds into a Safe Vault folder, so the lists must be loaded before the dialogs count
 * them or the tasks iterate them.
 */
package com.dorverix.safevault.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.SwitchCompat;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorverix.safevault.R;
import com.dorverix.safevault.patternlockactivities.Set_Pattern_Activity;
import com.dorverix.safevault.utils.ImageVaultDatabase;
import com.dorverix.safevault.utils.VaultFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The public methods that take a single View have the shape Android needs for handlers bound by
 * name from the layout's onClick attributes. None of them is called from inside this class, so
 * keep their names and signatures.
 */
public class SettingsActivity extends android.support.v7.app.AppCompatActivity {
    SwitchCompat passwordVisibleSwitch;
    SwitchCompat uninstallPreventionSwitch;
    SwitchCompat randomKeyboardSwitch;
    SwitchCompat selfieSwitch;

    /**
     * pinSwitch and patternSwitch are always set as a pair, one on and one off, mirroring the
     * unlock_type preference ("pin" or anything else).
     */
    SwitchCompat pinSwitch;
    SwitchCompat patternSwitch;
    SwitchCompat fingerprintSwitch;
    /**
     * Checked means pattern_visibility is "visible", which is also the default when the key is
     * missing.
     */
    SwitchCompat patternVisibilitySwitch;

    /**
     * The label's text doubles as state: Fake_PIN compares it with the setup_fake_pin string to
     * pick which activity to open.
     */
    TextView fakePinText;
    LinearLayout fakePinLayout;
    LinearLayout setupFakePinLayout;
    View fakePinRemoveView;
    View setupFakePinView;
    RelativeLayout uninstallPreventionLayout;

    /**
     * Rows are read by column index: 1 is the path an unhide writes to, 2 is the stored path (with
     * extension), 3 is compared with fake_pin, 4 holds the Base64 key and 5 an extra value.
     */
    ImageVaultDatabase imageDatabase;
    /**
     * Destination for images decrypted by RestoreLostImagesTask, on primary external storage; it
     * is created only when the user confirms a restore.
     */
    File safeVaultFolder;
    /**
     * Set by initDocumentFolder from the stored tree URI and left null when no tree is stored or
     * no SD path exists; the SD-card branches of the tasks call methods on it.
     */
    android.support.v4.provider.DocumentFile documentFolder;

    SharedPreferences passcodePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences loginPrefs;

    /**
     * The four normal lists are parallel: index i in each describes the same database row, so they
     * are filled, read and cleared together. normalPaths holds column 1 (destination) and
     * normalOriginalPaths column 2 (stored path).
     */
    ArrayList<String> normalPaths = new ArrayList<>();
    ArrayList<String> normalOriginalPaths = new ArrayList<>();
    ArrayList<String> normalKeys = new ArrayList<>();
    ArrayList<String> normalExtras = new ArrayList<>();

    /**
     * Same layout as the normal lists, but holding only rows whose column 3 equals the current
     * fake_pin.
     */
    ArrayList<String> fakePaths = new ArrayList<>();
    ArrayList<String> fakeOriginalPaths = new ArrayList<>();
    ArrayList<String> fakeKeys = new ArrayList<>();
    ArrayList<String> fakeExtras = new ArrayList<>();

    /**
     * Rebuilt from scratch on every findLostImages call, so repeated scans do not accumulate
     * duplicates.
     */
    ArrayList<String> restorableFiles = new ArrayList<>();

    String password = "";
    /**
     * LOGIN_PASS from the LOGIN preferences; when fake_pin equals it, the code treats the fake PIN
     * as the one in use (see Unhide_All and updateFakePinViews).
     */
    String loginPass = "";

    /**
     * Re-read from DEVICE_ADMIN in onResume and Uninstall_ImageVault rather than cached, because
     * uninstall prevention can change outside this screen.
     */
    String deviceAdminFlag = "";

    /**
     * Both are captured once in onCreate; an empty externalFolder means no SD path, which makes
     * getTreeDocumentFile return null and skips the SD scan in findLostImages.
     */
    String vaultFolder = "";
    String externalFolder = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        //Keep the screen on while this activity is visible
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.setTitle(getResources().getString(R.string.label_settings));
        }

        // These paths are built once here; getDocumentFile and the unhide tasks build their source
        // paths from them, so they reflect storage as it was when the activity was created.
        vaultFolder = VaultFileUtils.getHiddenDirPath();
        externalFolder = VaultFileUtils.getSdCardPath();
        // Only a File handle is made here; Restore_Data creates the folder on confirmation.
        safeVaultFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Safe Vault");

        imageDatabase = new ImageVaultDatabase(this);
        passcodePrefs = getSharedPreferences("PASSWORD", MODE_PRIVATE);
        password = passcodePrefs.getString("password", "");

        passwordVisibleSwitch = (SwitchCompat) findViewById(R.id.checkBox2);
        randomKeyboardSwitch = (SwitchCompat) findViewById(R.id.checkBox3);
        selfieSwitch = (SwitchCompat) findViewById(R.id.checkBoxSelfie);

        pinSwitch = (SwitchCompat) findViewById(R.id.SwitchPIN);
        patternSwitch = (SwitchCompat) findViewById(R.id.SwitchPattern);
        fingerprintSwitch = (SwitchCompat) findViewById(R.id.SwitchFingerprint);
        patternVisibilitySwitch = (SwitchCompat) findViewById(R.id.SwitchPatternVisibility);

        // Flags are stored as strings, not booleans, and any value other than the expected word
        // counts as off. Defaults: password_visible and random_keyboard off, selfie and
        // fingerprint on.
        settingsPrefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        if (settingsPrefs.getString("password_visible", "false").equals("true"))
            passwordVisibleSwitch.setChecked(true);
        else
            passwordVisibleSwitch.setChecked(false);
        if (settingsPrefs.getString("random_keyboard", "false").equals("true"))
            randomKeyboardSwitch.setChecked(true);
        else
            randomKeyboardSwitch.setChecked(false);
        // This flag uses the words "enable"/"disable" instead of "true"/"false"; Disable_Selfie
        // writes the same words and must keep matching them.
        if (settingsPrefs.getString("false_attempt_selfie", "enable").equals("enable"))
            selfieSwitch.setChecked(true);
        else
            selfieSwitch.setChecked(false);
        if (settingsPrefs.getString("fingerprint_unlock", "true").equals("true"))
            fingerprintSwitch.setChecked(true);
        else
            fingerprintSwitch.setChecked(false);

        //Fingerprint not supported
        LinearLayout fingerViewLayout = (LinearLayout) findViewById(R.id.layFingerprint);
        View fingerView = findViewById(R.id.viewFingerprint);
        // Only an explicit "false" hides the fingerprint row; a missing key keeps it visible.
        if (settingsPrefs.getString("fingerprint_supported", "true").equals("false")) {
            fingerViewLayout.setVisibility(View.GONE);
            fingerView.setVisibility(View.GONE);
        }

        fakePinLayout = (LinearLayout) findViewById(R.id.FakePinRipple);
        fakePinRemoveView = findViewById(R.id.fakepinremoveview);
        setupFakePinLayout = (LinearLayout) findViewById(R.id.setupfakepinlayout);
        setupFakePinView = findViewById(R.id.setupfakepinview);

        fakePinText = (TextView) findViewById(R.id.TextViewFakePIN);
        // An empty fake_pin means none is set. updateFakePinViews repeats this choice on every
        // resume, after the fake PIN screens may have changed it.
        if (passcodePrefs.getString("fake_pin", "").equals(""))
            fakePinText.setText(getResources().getString(R.string.setup_fake_pin));
        else
            fakePinText.setText(getResources().getString(R.string.change_fake_pin));

        loginPrefs = getSharedPreferences("LOGIN", MODE_PRIVATE);
        loginPass = loginPrefs.getString("LOGIN_PASS", "");

        uninstallPreventionSwitch = (SwitchCompat) findViewById(R.id.switchUninstallPrevention);
        uninstallPreventionLayout = (RelativeLayout) findViewById(R.id.UninstallPrevention);
        // Tapping the row asks for device admin (request 123), or removes it when it is active;
        // onResume sets the switch from DEVICE_ADMIN.
        uninstallPreventionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComponentName admin = new ComponentName(SettingsActivity.this, AdminReceiver.class);
                if (uninstallPreventionSwitch.isChecked()) {
                    ((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).removeActiveAdmin(admin);
                    settingsPrefs.edit().putString("DEVICE_ADMIN", "false").apply();
                    uninstallPreventionSwitch.setChecked(false);
                } else
                    startActivityForResult(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin), 123);
            }
        });

        TextView textViewDeviceAdminSummary = (TextView) findViewById(R.id.TextViewDeviceAdminSub);
        // The summary is joined from three resources with single spaces, with the app name in the
        // middle.
        textViewDeviceAdminSummary.setText(getResources().getString(R.string.prevent) + " " +
                getResources().getString(R.string.app_name) + " " +
                getResources().getString(R.string.prevent_desc));

        TextView textViewUninstallApp = (TextView) findViewById(R.id.TextViewUninstallApp);
        textViewUninstallApp.setText(getResources().getString(R.string.uninstall) + " " +
                getResources().getString(R.string.app_name));

        // Must run after externalFolder is assigned above, because getTreeDocumentFile returns
        // null while that path is empty.
        initDocumentFolder();
    }

    //Returns documentFile object for the folder at folderPath
    private android.support.v4.provider.DocumentFile getDocumentFile(String folderPath) {
        // Can be null when no tree URI is stored, in which case every path below resolves to null
        // as well.
        android.support.v4.provider.DocumentFile document = getTreeDocumentFile();

        Log.d("FOLDER PATH", folderPath);
        // The SD path with separator plus hiddenExtName removed is the tree root itself, so that
        // path keeps the root. Paths under the base of the hidden vault folder give null, and any
        // other path is resolved from the root by VaultFileUtils.findDocumentFileByPath.
        if (!externalFolder.replace(VaultFileUtils.pathSeparator + VaultFileUtils.hiddenExtName, "").equals(folderPath)) {
            if (!folderPath.contains(vaultFolder.replace(VaultFileUtils.pathSeparator + VaultFileUtils.hiddenDirName, "")))
                document = VaultFileUtils.findDocumentFileByPath(this, folderPath, document);
            else
                document = null;
        }

        return document;
    }

    /**
     * Runs synchronously on the calling thread; Restore_Data and Uninstall_ImageVault both call it
     * on the UI thread before deciding what to show.
     */
    private void findLostImages() {
        restorableFiles = new ArrayList<>();

        String vaultPath = VaultFileUtils.getHiddenDirPath();
        String externalPath = VaultFileUtils.getSdCardPath();

        File vaultFolder = new File(vaultPath).getAbsoluteFile();

        // Every existing entry of the hidden vault folder counts except thumbnails, which are
        // recognised only by the "_thumb" suffix.
        for (String path : vaultFolder.list()) {
            File file = new File(vaultPath + "/" + path);
            if (file != null) {
                if (file.exists() && !file.getAbsolutePath().endsWith("_thumb"))
                    restorableFiles.add(file.getAbsolutePath());
            }
        }

        // The SD scan runs only when an SD path is known. Its entries already present in
        // normalOriginalPaths, whose stored paths carry the extension the files lack, are
        // skipped, so the result depends on LoadImagesTask having finished.
        if (!externalPath.equals("")) {
            File externalFolder = new File(externalPath).getAbsoluteFile();
            ArrayList<String> trackedPaths = new ArrayList<>();
            for (String stored : normalOriginalPaths)
                trackedPaths.add(stored.substring(0, stored.lastIndexOf(".")));

            for (String path : externalFolder.list()) {
                File file = new File(externalPath + "/" + path);
                if (file != null) {
                    if (file.exists() && !trackedPaths.contains(file.getAbsolutePath()))
                        if (!file.getAbsolutePath().endsWith("_thumb"))
                            restorableFiles.add(file.getAbsolutePath());
                }
            }
        }
    }

    private android.support.v4.provider.DocumentFile getTreeDocumentFile() {
        // The tree URI is kept as a string under key "uri" in the "URI" preferences; an empty
        // string means no folder has been granted.
        SharedPreferences externalFolderPrefs = getSharedPreferences("URI", MODE_PRIVATE);
        String treeUri = externalFolderPrefs.getString("uri", "");

        android.support.v4.provider.DocumentFile pickedFolder = null;

        // Both the stored URI and the SD path must be non-empty; otherwise the method returns null
        // without touching the URI.
        if (!treeUri.equals("") && !externalFolder.equals("")) {
            Uri externalUri = Uri.parse(treeUri);

            if (externalUri != null)
                pickedFolder = android.support.v4.provider.DocumentFile.fromTreeUri(this, externalUri);
        }

        return pickedFolder;
    }

    private void initDocumentFolder() {
        android.support.v4.provider.DocumentFile pickedFolder = getTreeDocumentFile();

        // With no tree, documentFolder keeps its previous value, which is null on first creation.
        if (pickedFolder != null)
            documentFolder = pickedFolder.findFile(VaultFileUtils.hiddenExtName);
    }

    public void ChangePattern(View view) {
        startActivity(new Intent(this, Set_Pattern_Activity.class));
    }

    public void Change_Login_Theme(View view) {
        startActivity(new Intent(this, settings_change_login_theme.class));
    }

    public void Change_Password(View view) {
        startActivity(new Intent(this, Passcode_Confirm_Activity.class));
    }

    public void Change_Question(View view) {
        Intent intent = new Intent(this, Activity_Security_Question_Change.class);
        intent.putExtra("PASSWORD", "change");
        startActivity(intent);
    }

    /**
     * The handler flips the switch itself and writes the matching word, so switch and preference
     * agree after each call.
     */
    public void Disable_Selfie(View view) {
        if (selfieSwitch.isChecked()) {
            selfieSwitch.setChecked(false);
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putString("false_attempt_selfie", "disable");
            editor.apply();
        } else {
            selfieSwitch.setChecked(true);
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putString("false_attempt_selfie", "enable");
            editor.apply();
        }
    }

    public void Fake_PIN(View view) {
        // The label is set from fake_pin being empty or not, so an unset fake PIN opens setup and
        // a set one opens the change screen.
        if (fakePinText.getText().toString().equals(getResources().getString(R.string.setup_fake_pin)))
            startActivity(new Intent(this, FakePin_Setup_Activity.class));
        else
            startActivity(new Intent(this, FakePin_Change_Activity.class));
    }

    public void Fake_PIN_Remove(View view) {
        String text;

        // The count decides which description follows "there_are N": zero uses
        // remove_fake_pin_description and any other count remove_fake_pin_description2. For
        // example, 3 fake entries give "there_are 3 <description2>".
        if (fakeOriginalPaths.size() == 0)
            text = getResources().getString(R.string.there_are) + " " + fakeOriginalPaths.size() + " " + getResources().getString(R.string.remove_fake_pin_description);
        else
            text = getResources().getString(R.string.there_are) + " " + fakeOriginalPaths.size() + " " + getResources().getString(R.string.remove_fake_pin_description2);

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.are_you_sure))
                .setMessage(text)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Start progress dialog and unhiding
                        new UnhideFakePinImagesTask().execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void False_Attempts(View view) {
        startActivity(new Intent(this, Alerts_Failed_Login_Activity.class));
    }

    public void MakePatternVisible(View view) {
        // The new visibility is the inverse of the switch: checked becomes "invisible" and
        // unchecked "visible". Either way the unlock type is forced to pattern and the PIN switch
        // is turned off.
        if(patternVisibilitySwitch.isChecked()) {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putString("pattern_visibility", "invisible");
            editor.putString("unlock_type", "pattern");
            editor.apply();

            pinSwitch.setChecked(false);
            patternSwitch.setChecked(true);
            patternVisibilitySwitch.setChecked(false);
        } else {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putString("pattern_visibility", "visible");
            editor.putString("unlock_type", "pattern");
            editor.apply();

            pinSwitch.setChecked(false);
            patternSwitch.setChecked(true);
            patternVisibilitySwitch.setChecked(true);
        }

        // patternSwitch was just checked, so this only tests whether a pattern is saved. Request
        // code 11 makes onActivityResult fall back to PIN if the user leaves without saving one.
        if (patternSwitch.isChecked() && settingsPrefs.getString("pattern", "").equals("")) {
            Intent intent = new Intent(SettingsActivity.this, Set_Pattern_Activity.class);
            startActivityForResult(intent, 11);
        }
    }

    public void More_Apps_from_us(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio&hl=en"));
        startActivity(intent);
    }

    public void Password_Visiblity(View view) {
        // Same toggle scheme as Disable_Selfie, using "true"/"false" under password_visible.
        if (passwordVisibleSwitch.isChecked()) {
            passwordVisibleSwitch.setChecked(false);
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putString("password_visible", "false");
            editor.apply();
        } else {
            passwordVisibleSwitch.setChecked(true);
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putString("password_visible", "true");
            editor.apply();
        }
    }

    public void Random_Keyboard(View view) {
        // Same toggle scheme, stored under random_keyboard.
        if (randomKeyboardSwitch.isChecked()) {
            randomKeyboardSwitch.setChecked(false);
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putString("random_keyboard", "false");
            editor.apply();
        } else {
            randomKeyboardSwitch.setChecked(true);
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putString("random_keyboard", "true");
            editor.apply();
        }
    }

    public void Rate_this_App(View view) {
        Toast.makeText(this, "App not published", Toast.LENGTH_LONG).show();
    }

    public void Restore_Data(View view) {
        // Scans the folders on the UI thread so the count in the dialog matches what
        // RestoreLostImagesTask will walk.
        findLostImages();
        if (restorableFiles.size() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getResources().getString(R.string.no_lost_images_found))
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(restorableFiles.size() + " " + getResources().getString(R.string.lost_images_found_description))

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // mkdir creates only the last folder level, and its result is logged
                            // only; the task runs either way.
                            if (!safeVaultFolder.exists()) {
                                boolean result = safeVaultFolder.mkdir();
                                Log.d("RESULT", String.valueOf(result));
                            }

                            new RestoreLostImagesTask().execute();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    public void Set_Email(View view) {
        startActivity(new Intent(this, Settings_Email_Address_Change_Activity.class));
    }

    public void Share_Application(View view) {
        // Sends a plain-text share intent through the system chooser with a fixed subject and
        // body.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Folder Hide");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Download Link - Download link of application");
        startActivity(Intent.createChooser(shareIntent, "Share Via"));
    }

    public void Unhide_All(View view) {
        // When the fake PIN is the login PIN, only the fake-PIN rows are offered and unhidden.
        // Otherwise every loaded row is, which includes fake-PIN rows, because LoadImagesTask does
        // not filter by column 3.
        if (passcodePrefs.getString("fake_pin", "").equals(loginPass)) {
            //Fake Pin enabled
            if (fakeOriginalPaths.size() == 0)
                Toast.makeText(this, getResources().getString(R.string.no_images_found_in_vault), Toast.LENGTH_LONG).show();
            else {
                // The emptiness test uses the original-path list and the message uses the
                // destination list; both are parallel, so their sizes are equal.
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.are_you_sure))
                        .setMessage(getResources().getString(R.string.there_are) + " " +
                                fakePaths.size() + " " +
                                getResources().getString(R.string.unhideall_description))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Start progress dialog and unhiding
                                new UnhideFakePinImagesTask().execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        } else {
            //Fake Pin not enabled
            if (normalOriginalPaths.size() == 0)
                Toast.makeText(this, getResources().getString(R.string.no_images_found_in_vault), Toast.LENGTH_LONG).show();
            else {
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.are_you_sure))
                        .setMessage(getResources().getString(R.string.there_are) + " " +
                                normalPaths.size() + " " +
                                getResources().getString(R.string.unhideall_description))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Start progress dialog and unhiding
                                new UnhideAllImagesTask().execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    public void Uninstall_ImageVault(View view) {
        // The admin flag is re-read here because uninstall prevention may have been switched since
        // onResume.
        deviceAdminFlag = settingsPrefs.getString("DEVICE_ADMIN", "false");

        findLostImages();
        // Uninstall prevention blocks first, before lost files are considered. For example, flag
        // "false" with 2 lost files shows the restore prompt, and flag "false" with 0 lost files
        // opens the system uninstall screen for this package.
        if (deviceAdminFlag.equals("true")) {
            showMessageDialog("Disable uninstall prevention",
                    "To uninstall " + getResources().getString(R.string.app_name) + " you need to first disable uninstall prevention.");
            return;
        }

        if (restorableFiles.size() == 0) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } else {
            showMessageDialog(getResources().getString(R.string.retore_hidden_images),
                    getResources().getString(R.string.retore_hidden_images_description) + " " +
                            getResources().getString(R.string.app_name) + ".");
        }
    }

    public void UnlockWithFingerprint(View view) {
        SharedPreferences.Editor editor = settingsPrefs.edit();

        // Inverts the current switch state and stores the matching "true"/"false", committing once
        // after either branch.
        if(fingerprintSwitch.isChecked()) {
            editor.putString("fingerprint_unlock", "false");
            fingerprintSwitch.setChecked(false);
        } else {
            editor.putString("fingerprint_unlock", "true");
            fingerprintSwitch.setChecked(true);
        }

        editor.apply();
    }

    public void UnlockWithPIN(View view) {
        SharedPreferences.Editor editor = settingsPrefs.edit();
        // Choosing PIN needs no check because a PIN is assumed set, unlike the pattern path below.
        editor.putString("unlock_type", "pin");
        editor.apply();

        pinSwitch.setChecked(true);
        patternSwitch.setChecked(false);
    }

    public void UnlockWithPattern(View view) {
        SharedPreferences.Editor editor = settingsPrefs.edit();
        editor.putString("unlock_type", "pattern");
        editor.apply();

        pinSwitch.setChecked(false);
        patternSwitch.setChecked(true);

        // The switch was just checked, so in effect this opens pattern setup whenever no pattern
        // is saved yet, with request code 11 handled in onActivityResult.
        if (patternSwitch.isChecked() && settingsPrefs.getString("pattern", "").equals("")) {
            Intent intent = new Intent(SettingsActivity.this, Set_Pattern_Activity.class);
            startActivityForResult(intent, 11);
        }
    }

    /*******************************
     * UTILITY METHODS
     *******************************/
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void showMessageDialog(String title, String message) {
        // Not cancelable, so the dialog closes only through its OK button.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)

                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /*******************************
     * UI METHODS
     *******************************/
    public void updateFakePinViews() {
        // There are three states. If fake_pin equals the login PIN, all fake PIN rows are hidden.
        // If no fake PIN is set, only the setup row shows, with the setup label. If a different
        // fake PIN is set, both rows show, with the change label. When fake_pin and loginPass are
        // both empty they compare equal, so the first case applies.
        if (passcodePrefs.getString("fake_pin", "").equals(loginPass)) {
            //Fake Pin enabled, clear Fake Pin views
            fakePinLayout.setVisibility(View.GONE);
            fakePinRemoveView.setVisibility(View.GONE);

            setupFakePinLayout.setVisibility(View.GONE);
            setupFakePinView.setVisibility(View.GONE);
        } else {
            fakePinLayout.setVisibility(View.VISIBLE);
            fakePinRemoveView.setVisibility(View.VISIBLE);

            setupFakePinLayout.setVisibility(View.VISIBLE);
            setupFakePinView.setVisibility(View.VISIBLE);

            if (passcodePrefs.getString("fake_pin", "").equals("")) {
                //No fake pin has been set, clear Fake Pin views
                fakePinText.setText(getResources().getString(R.string.setup_fake_pin));
                fakePinLayout.setVisibility(View.GONE);
                fakePinRemoveView.setVisibility(View.GONE);
            } else { //Fake pin has been set, show Fake Pin views
                fakePinText.setText(getResources().getString(R.string.change_fake_pin));
                fakePinLayout.setVisibility(View.VISIBLE);
                fakePinRemoveView.setVisibility(View.VISIBLE);
            }
        }
    }

    /*******************************
     * START OF ACTIVITY
     *******************************/
    @Override
    public void onResume() {
        super.onResume();

        // Both loads restart on every resume and recreate their lists in onPreExecute, so entries
        // are not doubled across resumes. The lists fill asynchronously after this method returns.
        new LoadImagesTask().execute();
        new LoadFakePinImagesTask().execute();

        updateFakePinViews();

        TextView change_pattern = (TextView) this.findViewById(R.id.textViewChangePattern);
        TextView change_pattern_sub = (TextView) this.findViewById(R.id.textViewChangePatternSub);

        // The pattern entry reads "set" or "change" depending on whether a pattern is stored.
        if (settingsPrefs.getString("pattern", "").equals("")) {
            change_pattern.setText(getString(R.string.set_pattern));
            change_pattern_sub.setText(getString(R.string.set_login_pattern));
        } else {
            change_pattern.setText(getString(R.string.change_pattern));
            change_pattern_sub.setText(getString(R.string.change_login_pattern));
        }

        if(settingsPrefs.getString("pattern_visibility", "visible").equals("visible")) {
            patternVisibilitySwitch.setChecked(true);
        } else {
            patternVisibilitySwitch.setChecked(false);
        }

        // Any unlock_type other than "pin" shows the pattern switch as on.
        if(settingsPrefs.getString("unlock_type", "pin").equals("pin")) {
            pinSwitch.setChecked(true);
            patternSwitch.setChecked(false);
        } else {
            pinSwitch.setChecked(false);
            patternSwitch.setChecked(true);
        }

        // The switch is driven only by DEVICE_ADMIN, which the row's device admin request and
        // removal write.
        deviceAdminFlag = settingsPrefs.getString("DEVICE_ADMIN", "false");
        if (deviceAdminFlag.equals("true"))
            uninstallPreventionSwitch.setChecked(true);
        else
            uninstallPreventionSwitch.setChecked(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception in result handling is caught and shown as a toast instead of ending the
        // activity.
        try {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == 123) {
                if (resultCode == RESULT_OK)
                    settingsPrefs.edit().putString("DEVICE_ADMIN", "true").apply();
            } else if (requestCode == 11) {
                // Returning from pattern setup with no saved pattern puts unlock_type back to
                // "pin". This way this screen never leaves the pattern type selected without a
                // pattern.
                if (settingsPrefs.getString("pattern", "").equals("")) {
                    Toast.makeText(this, getString(R.string.pattern_not_saved), Toast.LENGTH_SHORT).show();

                    SharedPreferences.Editor editor = settingsPrefs.edit();
                    editor.putString("unlock_type", "pin");
                    editor.apply();

                    pinSwitch.setChecked(true);
                    patternSwitch.setChecked(false);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home triggers the back action, and the item is still passed to the superclass
            // afterwards.
            case android.R.id.home:
                this.onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Works through the normal lists on a background thread and posts a 1-based progress count for
     * the dialog. Each row is written to its column-1 path, and its stored files and database row
     * are removed only when writing succeeded.
     */
    private class UnhideAllImagesTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog = null;

        protected Void unhideAllImages(Void... voids) {
            for (int i = 0; i < normalPaths.size(); i++) {
                publishProgress(i + 1);

                String filename = normalPaths.get(i);
                // The last segment of the destination path, extension included; the stored
                // encrypted file is named after it without the extension.
                String hiddenImageName = filename.substring(filename.lastIndexOf("/") + 1, filename.length());

                //If destination path is external storage
                if (normalPaths.get(i).contains(Environment.getExternalStorageDirectory() + "")) {
                    File saveFile = new File(normalPaths.get(i));
                    File sourceFile = new File(normalOriginalPaths.get(i));

                    // An existing file at the destination is never overwritten. The row is left in
                    // the database and in place, and the loop goes on to the next index.
                    if (saveFile.exists()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.file_name_already_exists), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        //Create missing folders
                        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // Builds every missing parent folder. For destination
                        // /storage/emulated/0/DCIM/Camera/a.jpg under root /storage/emulated/0,
                        // noRootPath is /DCIM/Camera/a.jpg and parentPath is /DCIM/Camera. That
                        // gives 2 slashes, so the loop collects Camera then DCIM, and reversing
                        // yields DCIM, Camera, created one level at a time.
                        String noRootPath = normalPaths.get(i).replace(rootPath, "");
                        String parentPath = noRootPath.substring(0, noRootPath.lastIndexOf("/"));
                        String searchQuery = "/";

                        int matches = parentPath.length() - parentPath.replaceAll(searchQuery, "").length();
                        ArrayList<String> parentPathList = new ArrayList<>();

                        for (int j = 0; j < matches; j++) {
                            parentPathList.add(parentPath.substring(parentPath.lastIndexOf("/") + 1, parentPath.length()));
                            parentPath = parentPath.substring(0, parentPath.lastIndexOf("/"));
                            Log.d("PARENT " + j, parentPath);
                        }

                        //Create folders
                        Collections.reverse(parentPathList);
                        for (int j = 0; j < parentPathList.size(); j++) {
                            rootPath = rootPath + "/" + parentPathList.get(j);
                            if (!new File(rootPath).exists())
                                new File(rootPath).mkdir();
                        }

                        //Decrypt all images
                        String key = normalKeys.get(i);

                        boolean fileSaved = false;
                        boolean deleted = false;

                        // The key is the row's column-4 value, decoded from Base64 before use.
                        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
                        try {
                            //DECRYPTED IMAGE
                            byte[] decryptedBytes = VaultFileUtils.decryptAes(keyBytes, org.apache.commons.io.FileUtils.readFileToByteArray(new File(vaultFolder + "/" + hiddenImageName.substring(0, hiddenImageName.lastIndexOf(".")))));
                            VaultFileUtils.writeBytesToFile(saveFile, decryptedBytes);

                            // The encrypted file and its _thumb sibling are deleted only after the
                            // decrypted bytes were written. If anything earlier throws, both flags
                            // stay false and the row is kept.
                            new File(vaultFolder + "/" + hiddenImageName.substring(0, hiddenImageName.lastIndexOf("."))).delete();
                            new File(vaultFolder + "/" + hiddenImageName.substring(0, hiddenImageName.lastIndexOf(".")) + "_thumb").delete();
                            deleted = true;

                            fileSaved = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (deleted && fileSaved) {
                            VaultFileUtils.scanMediaFile(getContentResolver(), SettingsActivity.this, saveFile.toString(), true);

                            //Delete file from database
                            imageDatabase.deleteVaultByNewPath(sourceFile.toString());
                        }
                    }
                } else {//If destination path is external SD card
                    File saveFile = new File(normalPaths.get(i));
                    File sourceFile = new File(normalOriginalPaths.get(i));

                    if (saveFile.exists()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.file_name_already_exists), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // The destination's parent folder is resolved through the document tree,
                        // because this branch writes with VaultFileUtils.saveImageToDocument and
                        // not with java.io.
                        String parentStr = normalPaths.get(i);
                        parentStr = parentStr.substring(0, parentStr.lastIndexOf("/"));
                        android.support.v4.provider.DocumentFile directory = getDocumentFile(parentStr);

                        //Decrypt all images
                        String key = normalKeys.get(i);

                        byte[] hiddenData;
                        boolean sourceDelted = false;
                        boolean saveCreated = false;

                        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
                        try {
                            // On the SD card the encrypted file is read from externalFolder, again
                            // under the image name minus its extension.
                            hiddenData = org.apache.commons.io.FileUtils.readFileToByteArray(new File(externalFolder + "/" + hiddenImageName.substring(0, hiddenImageName.lastIndexOf("."))));
                            hiddenData = VaultFileUtils.decryptAes(keyBytes, hiddenData);
                            // Saved only once read and decrypted, so a failure keeps saveCreated false
                            saveCreated = VaultFileUtils.saveImageToDocument(getContentResolver(), directory, hiddenData, hiddenImageName);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (saveCreated) {
                            String imageName = hiddenImageName.substring(0, hiddenImageName.lastIndexOf("."));
                            // Both the encrypted file and its thumbnail are removed through
                            // documentFolder, but only the thumbnail deletion's result is kept in
                            // sourceDelted.
                            documentFolder.findFile(imageName).delete();
                            sourceDelted = documentFolder.findFile(imageName + "_thumb").delete();
                        }

                        Log.d("SOURCE DELETED", sourceDelted + "");
                        Log.d("DESTINATION CREATED", saveCreated + "");
                        // The media scan and the database removal need both the new file and the
                        // deletion; otherwise a generic error toast is posted to the UI thread.
                        if (saveCreated && sourceDelted) {
                            VaultFileUtils.scanMediaFile(getContentResolver(), SettingsActivity.this, saveFile.toString(), true);

                            //Delete file from database
                            imageDatabase.deleteVaultByNewPath(sourceFile.toString());
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(getResources().getString(R.string.something_happened));
                                }
                            });
                        }
                    }
                }
            }

            // All four lists are emptied after the loop whatever happened per item, so the size
            // check in onPostExecute passes after every run; onResume reloads them.
            normalOriginalPaths.clear();
            normalPaths.clear();
            normalKeys.clear();
            normalExtras.clear();

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Shows "decrypting i of N images"; N is read from normalPaths when each update is
            // handled.
            String temp = getResources().getString(R.string.decrypting) + " " + progress[0] + " " +
                    getResources().getString(R.string.of) + " " +
                    normalPaths.size() + " images";
            progressDialog.setMessage(temp);
        }

        protected Void doInBackground(Void... voids) {
            return unhideAllImages(voids);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the UI thread after the loop.
         */
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();

            if (normalOriginalPaths.size() == 0) {
                showToast(getResources().getString(R.string.unhide_complete));
            }

            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable, so the screen stays blocked until the task finishes.
            progressDialog = new ProgressDialog(SettingsActivity.this);

            String temp = getResources().getString(R.string.decrypting) + " " + "0" + " " +
                    getResources().getString(R.string.of) + " " +
                    normalPaths.size() + " images";
            progressDialog.setMessage(temp);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    private class UnhideFakePinImagesTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog = null;

        /**
         * Same flow as UnhideAllImagesTask, but over the fake-PIN lists. On the SD-card branch,
         * success needs only the saved file and not the deletion.
         */
        protected Void unhideFakePinImages(Void... voids) {
            for (int i = 0; i < fakePaths.size(); i++) {
                publishProgress(i + 1);

                String filename = fakePaths.get(i);
                // Name of the destination file with extension; the stored copy is named after it
                // without the extension.
                String hiddenImageName = filename.substring(filename.lastIndexOf("/") + 1, filename.length());

                //If destination path is external storage
                if (fakePaths.get(i).contains(Environment.getExternalStorageDirectory() + "")) {
                    File saveFile = new File(fakePaths.get(i));
                    File sourceFile = new File(fakeOriginalPaths.get(i));

                    // An existing destination is skipped without deleting anything, so that row
                    // stays in the database.
                    if (saveFile.exists()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.file_name_already_exists), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        //Create missing folders
                        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // Creates missing parent folders from the root down, exactly as the normal
                        // task does: count the slashes in the parent path, peel off segments from
                        // the end, then reverse.
                        String noRootPath = fakePaths.get(i).replace(rootPath, "");
                        String parentPath = noRootPath.substring(0, noRootPath.lastIndexOf("/"));
                        String searchQuery = "/";

                        int matches = parentPath.length() - parentPath.replaceAll(searchQuery, "").length();
                        ArrayList<String> parentPathList = new ArrayList<>();

                        for (int j = 0; j < matches; j++) {
                            parentPathList.add(parentPath.substring(parentPath.lastIndexOf("/") + 1, parentPath.length()));
                            parentPath = parentPath.substring(0, parentPath.lastIndexOf("/"));
                            Log.d("PARENT " + j, parentPath);
                        }

                        //Create folders
                        Collections.reverse(parentPathList);
                        for (int j = 0; j < parentPathList.size(); j++) {
                            rootPath = rootPath + "/" + parentPathList.get(j);
                            if (!new File(rootPath).exists())
                                new File(rootPath).mkdir();
                        }

                        //Decrypt all images
                        String key = fakeKeys.get(i);

                        boolean fileSaved = false;
                        boolean deleted = false;

                        // The per-row key from column 4, decoded from Base64.
                        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
                        try {
                            //DECRYPTED IMAGE
                            byte[] decryptedBytes = VaultFileUtils.decryptAes(keyBytes, org.apache.commons.io.FileUtils.readFileToByteArray(new File(vaultFolder + "/" + hiddenImageName.substring(0, hiddenImageName.lastIndexOf(".")))));
                            VaultFileUtils.writeBytesToFile(saveFile, decryptedBytes);

                            new File(vaultFolder + "/" + hiddenImageName.substring(0, hiddenImageName.lastIndexOf("."))).delete();
                            new File(vaultFolder + "/" + hiddenImageName.substring(0, hiddenImageName.lastIndexOf(".")) + "_thumb").delete();
                            deleted = true;

                            fileSaved = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Both flags are set together after the deletes, so this is true exactly
                        // when no exception was thrown above.
                        if (deleted && fileSaved) {
                            VaultFileUtils.scanMediaFile(getContentResolver(), SettingsActivity.this, saveFile.toString(), true);

                            //Delete file from database
                            imageDatabase.deleteVaultByNewPath(sourceFile.toString());
                        }
                    }
                } else {//If destination path is external SD card
                    File saveFile = new File(fakePaths.get(i));
                    File sourceFile = new File(fakeOriginalPaths.get(i));

                    if (saveFile.exists()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.file_name_already_exists), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        String parentStr = fakePaths.get(i);
                        parentStr = parentStr.substring(0, parentStr.lastIndexOf("/"));
                        // The document folder for the destination's parent, taken from the granted
                        // tree.
                        android.support.v4.provider.DocumentFile directory = getDocumentFile(parentStr);

                        //Decrypt all images
                        String key = fakeKeys.get(i);

                        byte[] hiddenData;
                        boolean sourceDelted = false;
                        boolean saveCreated = false;

                        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
                        try {
                            // Source for this branch is the SD hidden folder, named after the
                            // image without its extension.
                            hiddenData = org.apache.commons.io.FileUtils.readFileToByteArray(new File(externalFolder + "/" + hiddenImageName.substring(0, hiddenImageName.lastIndexOf("."))));
                            hiddenData = VaultFileUtils.decryptAes(keyBytes, hiddenData);
                            // Saved only once read and decrypted, so a failure keeps saveCreated false
                            saveCreated = VaultFileUtils.saveImageToDocument(getContentResolver(), directory, hiddenData, hiddenImageName);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (saveCreated) {
                            String imageName = hiddenImageName.substring(0, hiddenImageName.lastIndexOf("."));
                            // Deletes the encrypted file and thumbnail through documentFolder once
                            // the save has succeeded.
                            documentFolder.findFile(imageName).delete();
                            sourceDelted = documentFolder.findFile(imageName + "_thumb").delete();
                        }

                        Log.d("SOURCE DELETED", sourceDelted + "");
                        Log.d("DESTINATION CREATED", saveCreated + "");
                        // Unlike the normal task, the row is removed from the database whenever
                        // the save succeeded, whatever the deletion result.
                        if (saveCreated) {
                            VaultFileUtils.scanMediaFile(getContentResolver(), SettingsActivity.this, saveFile.toString(), true);

                            //Delete file from database
                            imageDatabase.deleteVaultByNewPath(sourceFile.toString());
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(getResources().getString(R.string.something_happened));
                                }
                            });
                        }
                    }
                }
            }

            // Clearing the fake lists here is what lets onPostExecute treat the run as finished.
            fakeOriginalPaths.clear();
            fakePaths.clear();
            fakeKeys.clear();
            fakeExtras.clear();

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Progress reads fakePaths.size() at each update, for the "i of N" text.
            String temp = getResources().getString(R.string.decrypting) + " " + progress[0] + " " +
                    getResources().getString(R.string.of) + " " +
                    fakePaths.size() + " images";
            progressDialog.setMessage(temp);
        }

        protected Void doInBackground(Void... voids) {
            return unhideFakePinImages(voids);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the UI thread once the loop is done.
         */
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();

            if (fakeOriginalPaths.size() == 0) {
                // fake_pin is cleared only when it differs from the login PIN, so the value that
                // loginPass matches is kept.
                if (!passcodePrefs.getString("fake_pin", "").equals(loginPass)) { //Fake pin not enabled
                    //Remove the fake PIN
                    SharedPreferences.Editor editor = passcodePrefs.edit();
                    editor.putString("fake_pin", "");
                    editor.apply();
                }

                // Refreshing here hides the change and remove rows once fake_pin has been cleared.
                updateFakePinViews();
            } else
                showToast(getResources().getString(R.string.something_happened));

            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog blocks the screen while the fake-PIN entries are being
            // decrypted.
            progressDialog = new ProgressDialog(SettingsActivity.this);

            String temp = getResources().getString(R.string.decrypting) + " " + "0" + " " +
                    getResources().getString(R.string.of) + " " +
                    fakePaths.size() + " images";
            progressDialog.setMessage(temp);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Reads every vault row on a background thread into the normal lists, keeping only rows whose
     * encrypted file and thumbnail both still exist.
     */
    private class LoadImagesTask extends AsyncTask<String, String, String> {
        protected String loadNormalEntries(String... args) {
            Cursor cursor = imageDatabase.getAllVaults();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Derives both paths from column 2 by dropping the extension. A stored
                        // path of .../a.jpg checks .../a for the encrypted file and .../a_thumb
                        // for the thumbnail.
                        String thumbPath = cursor.getString(2);
                        thumbPath = thumbPath.substring(0, thumbPath.lastIndexOf(".")) + "_thumb";

                        File file = new File(cursor.getString(2).substring(0, cursor.getString(2).lastIndexOf(".")));
                        File thumbFile = new File(thumbPath);
                        if (file.exists() && thumbFile.exists()) {
                            // All four values are appended together so the lists stay
                            // index-aligned.
                            normalPaths.add(cursor.getString(1));
                            normalOriginalPaths.add(cursor.getString(2));
                            normalKeys.add(cursor.getString(4));
                            normalExtras.add(cursor.getString(5));
                        }
                    } while (cursor.moveToNext());
                }
                // The cursor is closed only after every row has been read.
                cursor.close();
            }

            return null;
        }

        /**
         * No UI work happens after loading; the lists are read later by the dialogs and tasks.
         */
        protected void onNormalEntriesLoaded(String result) {
            super.onPostExecute("");
        }

        protected String doInBackground(String... args) {
            return loadNormalEntries(args);
        }

        protected void onPostExecute(String result) {
            onNormalEntriesLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, replacing the field lists so that
            // each load starts empty.
            normalPaths = new ArrayList<>();
            normalOriginalPaths = new ArrayList<>();
            normalKeys = new ArrayList<>();
            normalExtras = new ArrayList<>();
        }
    }

    /**
     * Same as LoadImagesTask, but keeps only rows whose column 3 equals fake_pin.
     */
    private class LoadFakePinImagesTask extends AsyncTask<String, String, String> {
        protected String loadFakePinEntries(String... args) {
            Cursor cursor = imageDatabase.getAllVaults();

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do { //Collect the entries hidden under the fake PIN
                        // fake_pin is read for each row; when it is empty, rows with an empty
                        // column 3 match.
                        if (cursor.getString(3).equals(passcodePrefs.getString("fake_pin", ""))) {
                            String thumbPath = cursor.getString(2);
                            thumbPath = thumbPath.substring(0, thumbPath.lastIndexOf(".")) + "_thumb";

                            // The same existence check as the normal load: both the encrypted file
                            // and its _thumb must exist.
                            File file = new File(cursor.getString(2).substring(0, cursor.getString(2).lastIndexOf(".")));
                            File thumbFile = new File(thumbPath);
                            if (file.exists() && thumbFile.exists()) {
                                fakePaths.add(cursor.getString(1));
                                fakeOriginalPaths.add(cursor.getString(2));
                                fakeKeys.add(cursor.getString(4));
                                fakeExtras.add(cursor.getString(5));
                            }
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            return null;
        }

        /**
         * Like the normal load, nothing else happens after loading.
         */
        protected void onFakePinEntriesLoaded(String result) {
            super.onPostExecute("");
        }

        protected String doInBackground(String... args) {
            return loadFakePinEntries(args);
        }

        protected void onPostExecute(String result) {
            onFakePinEntriesLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            // New, empty lists are installed before the background query starts.
            fakePaths = new ArrayList<>();
            fakeOriginalPaths = new ArrayList<>();
            fakeKeys = new ArrayList<>();
            fakeExtras = new ArrayList<>();
        }
    }

    /**
     * Decrypts the files found by findLostImages into safeVaultFolder. It uses the key from
     * VaultFileUtils.getAesKey, because these files come from a directory scan and not from
     * database rows with their own keys.
     */
    private class RestoreLostImagesTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog = null;

        protected Void restoreImages(Void... voids) {
            for (int i = 0; i < restorableFiles.size(); i++) {
                publishProgress(i + 1);

                String filename = restorableFiles.get(i);
                String hiddenImageName = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
                // Restored files always get a .jpg name, so .../hidden/abc becomes Safe
                // Vault/abc.jpg.
                hiddenImageName = hiddenImageName + ".jpg";

                //If the lost file is on external storage
                if (restorableFiles.get(i).contains(Environment.getExternalStorageDirectory() + "")) {
                    File destinationFile = new File(safeVaultFolder + "/" + hiddenImageName);

                    // An existing file of that name is skipped and its source left in place.
                    if (destinationFile.exists()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.file_name_already_exists), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        //Decrypt the image
                        byte[] keyBytes = VaultFileUtils.getAesKey();
                        try {
                            //DECRYPTED IMAGE
                            byte[] decryptedBytes = VaultFileUtils.decryptAes(keyBytes, org.apache.commons.io.FileUtils.readFileToByteArray(new File(vaultFolder + "/" + hiddenImageName.substring(0, hiddenImageName.lastIndexOf(".")))));
                            VaultFileUtils.writeBytesToFile(destinationFile, decryptedBytes);

                            // The listed file and its _thumb sibling are deleted only after the
                            // write succeeded, since an exception jumps past them.
                            new File(restorableFiles.get(i)).delete();
                            new File(restorableFiles.get(i) + "_thumb").delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // On the SD card the listed file is read directly by its absolute path.
                    File saveFile = new File(safeVaultFolder.getAbsolutePath() + "/" + hiddenImageName);

                    if (saveFile.exists()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.file_name_already_exists), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        //Decrypt the image
                        byte[] keyBytes = VaultFileUtils.getAesKey();
                        try {
                            byte[] fileBytes = org.apache.commons.io.FileUtils.readFileToByteArray(new File(restorableFiles.get(i)));
                            byte[] decryptedBytes = VaultFileUtils.decryptAes(keyBytes, fileBytes);
                            VaultFileUtils.writeBytesToFile(new File(safeVaultFolder.getAbsolutePath() + "/" + hiddenImageName), decryptedBytes);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Nothing was restored, so the encrypted file and its thumbnail stay
                            continue;
                        }

                        // Deletes the encrypted file and its thumbnail through documentFolder,
                        // using the name without the .jpg.
                        String imageName = hiddenImageName.substring(0, hiddenImageName.lastIndexOf("."));
                        documentFolder.findFile(imageName).delete();
                        documentFolder.findFile(imageName + "_thumb").delete();
                    }
                }
            }

            // Clears the normal lists, not restorableFiles, so the size check in onPostExecute
            // passes after every run; onResume reloads them.
            normalOriginalPaths.clear();
            normalPaths.clear();
            normalKeys.clear();
            normalExtras.clear();

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // The total comes from restorableFiles, which this task does not change.
            String temp = getResources().getString(R.string.decrypting) + " " + progress[0] + " " +
                    getResources().getString(R.string.of) + " " +
                    restorableFiles.size() + " images";
            progressDialog.setMessage(temp);
        }

        protected Void doInBackground(Void... voids) {
            return restoreImages(voids);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();

            // Shows restore_complete once the normal lists are empty, which the clearing above
            // ensures.
            if (normalOriginalPaths.size() == 0) {
                showToast(getResources().getString(R.string.restore_complete));
            }

            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable progress dialog keeps the screen blocked until every lost file has
            // been handled.
            progressDialog = new ProgressDialog(SettingsActivity.this);

            String temp = getResources().getString(R.string.decrypting) + " " + "0" + " " +
                    getResources().getString(R.string.of) + " " +
                    restorableFiles.size() + " images";
            progressDialog.setMessage(temp);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }
    }
}
