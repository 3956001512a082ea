/*
 * Robolectric tests of the disguise, hide and settings screens. They check outcomes through
 * SharedPreferences values, launcher component states and the intents, dialogs and toasts each
 * screen produces. setUp stores the PIN "1234" that the dialling tests rely on, and keeps the
 * "SETTINGS" preferences that most assertions read. The helpers find views by visible text and
 * click the row a finger would hit, then drain the main looper so posted work has finished before
 * the asserts. dial runs an outgoing-call broadcast through the app's receivers and reports what
 * is left of the number.
 */
package com.dorverix.safevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import com.dorverix.safevault.more.More_Activity;
import com.dorverix.safevault.patternlockactivities.Set_Pattern_Activity;
import com.dorverix.safevault.settings.AdminReceiver;
import com.dorverix.safevault.settings.SettingsActivity;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Icon disguise and hiding, the ways back while hidden, the settings switches, uninstall prevention and the links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Suffixes of the eight launcher entries Navigation_Activity*, with "" as the default entry.
     * The disguise test relies on grid position 2 mapping to "_Calculator".
     */
    private static final String[] LAUNCHERS = {"", "_Clock", "_Calculator", "_Weather", "_Calendar", "_Notes", "_Browser", "_Radio"};
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences settings;

    @Before
    public void setUp() {
        // commit writes synchronously, so the PIN is in place before any activity or receiver
        // reads it.
        app.getSharedPreferences("PASSWORD", Context.MODE_PRIVATE).edit().putString("password", "1234").commit();
        settings = app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    }

    private int state(String suffix) {
        // Reads the enabled state of one launcher alias built from the suffix, for example
        // "com.dorverix.safevault.Navigation_Activity_Clock".
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "com.dorverix.safevault.Navigation_Activity" + suffix));
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the string, in child
     * order. Returns null when nothing matches.
     */
    private static View byText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = byText(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Labels are usually not clickable themselves, so the loop climbs to the nearest clickable
     * ancestor that owns the click handler. Idling the main looper runs anything the handler
     * posted.
     */
    private static void tap(Activity a, String text) { // where a finger on that text lands: the text's clickable row
        View v = byText(a.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the switch's parent row rather than the switch, so the row's own click handling is
     * what gets tested.
     */
    private static void tapRowOf(Activity a, int id) {
        ((View) a.findViewById(id).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Choosing a disguise leaves exactly that launcher entry enabled, stores its label and marks it.
    @Test
    public void chosenDisguiseIsTheOnlyLauncherEntryAndIsMarked() {
        Activity_Fake_Icon activity = Robolectric.buildActivity(Activity_Fake_Icon.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridView1);
        assertEquals(8, grid.getAdapter().getCount());
        // Position 2 is chosen, which the loop below expects to be the "_Calculator" entry.
        grid.performItemClick(null, 2, 0);

        for (String suffix : LAUNCHERS)
            assertEquals(suffix, suffix.equals("_Calculator") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(suffix));
        assertEquals("Calculator", settings.getString("fake_icon_number", ""));
        assertEquals("com.dorverix.safevault.Navigation_Activity_Calculator", app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());

        // A second, fresh activity shows the choice was read back from storage, not kept in the
        // first activity's memory.
        Activity_Fake_Icon again = Robolectric.buildActivity(Activity_Fake_Icon.class).setup().get();
        GridView grid2 = again.findViewById(R.id.gridView1);
        for (int i = 0; i < 8; i++)
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, grid2.getAdapter().getView(i, null, grid2).findViewById(R.id.imageViewIconSelected).getVisibility());
    }

    // The switch disables all eight launcher entries; off brings back only the default one.
    @Test
    public void hideSwitchRemovesEveryLauncherEntryAndOffRestoresTheDefault() {
        Activity_Hide_App_Icon activity = Robolectric.buildActivity(Activity_Hide_App_Icon.class).setup().get();
        // The description must tell the user both ways back in while hidden: dialling the PIN and
        // the system's Manage space link.
        String text = ((TextView) byText(activity.getWindow().getDecorView(), activity.getString(R.string.hide_app_icon_description))).getText().toString();
        assertTrue(text.contains("dialling your PIN") && text.contains("Manage space"));
        SwitchCompat hide = activity.findViewById(R.id.SwitchHideApp);

        hide.performClick();
        for (String suffix : LAUNCHERS) assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(suffix));
        assertNull(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals("true", settings.getString("hide_app", ""));
        // A fresh activity confirms the checked state is restored from the stored "hide_app"
        // value.
        assertTrue(((SwitchCompat) Robolectric.buildActivity(Activity_Hide_App_Icon.class).setup().get().findViewById(R.id.SwitchHideApp)).isChecked());

        // Turning the switch off re-enables only the default entry. A disguise such as "_Clock"
        // stays disabled.
        hide.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(""));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("_Clock"));
        assertEquals("false", settings.getString("hide_app", ""));
    }

    /**
     * Sends an ordered outgoing-call broadcast whose initial result data is the number. The final
     * receiver captures the result data after every app receiver has run, so null means some
     * receiver cancelled the call. The one-element array lets the anonymous receiver write its
     * result back.
     */
    private String dial(String number) {
        String[] result = new String[1];
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) { result[0] = getResultData(); }
                }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    // While hidden, dialling the passcode cancels the call and opens Navigation_Activity_Hidden, which routes to unlock.
    @Test
    public void dialledPasscodeOpensTheHiddenEntryAndTheManageSpaceLinkDoesToo() throws Exception {
        // "1234" is the PIN stored in setUp, so the app's receiver must clear the number and start
        // the hidden entry.
        assertNull(dial("1234"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Navigation_Activity_Hidden.class.getName(), started.getComponent().getClassName());
        // The start comes from a receiver context, which needs FLAG_ACTIVITY_NEW_TASK to launch an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The manifest's manage-space activity is the same hidden entry, giving the second way
        // back in.
        assertEquals(Navigation_Activity_Hidden.class.getName(), app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).manageSpaceActivityName);

        // With a security question and an email already stored, the hidden entry is expected to go
        // straight to LoginActivityNew and finish itself.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("question", "Pet?").commit();
        settings.edit().putString("email_address", "me@example.com").commit();
        Activity hidden = Robolectric.buildActivity(Navigation_Activity_Hidden.class, started).setup().get();
        assertEquals(LoginActivityNew.class.getName(), shadowOf(hidden).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hidden.isFinishing());
    }

    @Test
    public void otherNumbersLeaveTheCallAlone() {
        // A number that is not the PIN passes through unchanged and starts nothing.
        assertEquals("5551234", dial("5551234"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Each switch flips once per tap, is stored, and shows again on the next visit.
    @Test
    public void settingsSwitchesFlipStoreAndShowAgain() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The four arrays are parallel: switch id, preference key, and the value stored after one
        // tap from the default state.
        int[] ids = {R.id.checkBox2, R.id.checkBox3, R.id.checkBoxSelfie, R.id.SwitchFingerprint};
        String[] keys = {"password_visible", "random_keyboard", "false_attempt_selfie", "fingerprint_unlock"};
        String[] after = {"true", "true", "disable", "false"};
        for (int i = 0; i < ids.length; i++) {
            boolean was = ((SwitchCompat) activity.findViewById(ids[i])).isChecked();
            tapRowOf(activity, ids[i]);
            assertEquals(keys[i], !was, ((SwitchCompat) activity.findViewById(ids[i])).isChecked());
            assertEquals(keys[i], after[i], settings.getString(keys[i], ""));
        }
        // A fresh activity must show the same checked states as the first one after its taps,
        // proving each state is read back from preferences.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < ids.length; i++)
            assertEquals(keys[i], ((SwitchCompat) activity.findViewById(ids[i])).isChecked(), ((SwitchCompat) again.findViewById(ids[i])).isChecked());
        // Tapping checkBox2 a second time flips it back and stores "false".
        tapRowOf(again, R.id.checkBox2);
        assertEquals("false", settings.getString("password_visible", ""));
    }

    // Pattern unlock with no stored pattern opens set-up; abandoning it returns to PIN.
    @Test
    public void patternUnlockWithoutPatternOpensSetupAndAbandoningReturnsToPin() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRowOf(activity, R.id.SwitchPattern);
        ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Set_Pattern_Activity.class.getName(), setup.intent.getComponent().getClassName());
        // Request code 11 is the one the result below is delivered with.
        assertEquals(11, setup.requestCode);
        // "pattern" is stored before set-up finishes, so the cancel path must undo it.
        assertEquals("pattern", settings.getString("unlock_type", ""));

        // A cancelled set-up reverts the unlock type to "pin", re-checks the PIN switch and shows
        // the pattern_not_saved toast.
        shadowOf(activity).receiveResult(setup.intent, Activity.RESULT_CANCELED, null);
        assertEquals("pin", settings.getString("unlock_type", ""));
        assertTrue(((SwitchCompat) activity.findViewById(R.id.SwitchPIN)).isChecked());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.SwitchPattern)).isChecked());
        assertEquals(activity.getString(R.string.pattern_not_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withAStoredPatternUnlockTypeAndVisibilityAreStoredAndShownAgain() {
        // Any non-empty stored pattern counts as existing, so no set-up screen is started.
        settings.edit().putString("pattern", "stored").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRowOf(activity, R.id.SwitchPatternVisibility);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("invisible", settings.getString("pattern_visibility", ""));
        assertEquals("pattern", settings.getString("unlock_type", ""));

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((SwitchCompat) again.findViewById(R.id.SwitchPatternVisibility)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.SwitchPattern)).isChecked());
        // Choosing PIN stores "pin" and unchecks the pattern switch on the same screen.
        tapRowOf(again, R.id.SwitchPIN);
        assertEquals("pin", settings.getString("unlock_type", ""));
        assertFalse(((SwitchCompat) again.findViewById(R.id.SwitchPattern)).isChecked());
    }

    /**
     * Creates the hidden folder under external storage. The uninstall flow checks its contents
     * before deciding between the restore prompt and the system uninstall.
     */
    private static File hiddenDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), ".devlaniint");
        dir.mkdirs();
        return dir;
    }

    // The row asks for device admin; granted, Uninstall refuses; tapped again, the admin is removed.
    @Test
    public void uninstallPreventionAsksForDeviceAdminAndRemovesItAgain() throws Exception {
        // The hidden folder exists but is empty, so the uninstall refusal below is due to the
        // admin state alone.
        hiddenDir();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // The receiver must declare device-admin metadata in the manifest, or the system would not
        // offer it as an admin.
        assertNotNull(app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA).metaData.get(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));

        tapRowOf(activity, R.id.switchUninstallPrevention);
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
        assertEquals(admin, ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(123, ask.requestCode);
        // Clears the pending start, so the later assertNull sees only starts made by the Uninstall
        // tap.
        shadowOf(activity).getNextStartedActivity();

        // Marking the admin active before the result mimics the user granting it. The pause,
        // result, resume order matches returning from the system screen, where onActivityResult
        // runs before onResume.
        shadowOf(dpm).setActiveAdmin(admin);
        controller.pause();
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals("true", settings.getString("DEVICE_ADMIN", ""));
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switchUninstallPrevention)).isChecked());

        tap(activity, activity.getString(R.string.uninstall) + " " + activity.getString(R.string.app_name));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To uninstall Safe Vault you need to first disable uninstall prevention.", shadowOf(refused).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        refused.dismiss();

        // Tapping again while active removes the admin and stores "false".
        tapRowOf(activity, R.id.switchUninstallPrevention);
        assertFalse(dpm.isAdminActive(admin));
        assertEquals("false", settings.getString("DEVICE_ADMIN", ""));
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switchUninstallPrevention)).isChecked());
    }

    @Test
    public void refusedDeviceAdminKeepsPreventionOff() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        tapRowOf(controller.get(), R.id.switchUninstallPrevention);
        ShadowActivity.IntentForResult ask = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.pause();
        shadowOf(controller.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        // A missing key defaults to "false" here, so the test passes whether the refusal stores
        // "false" or stores nothing.
        assertEquals("false", settings.getString("DEVICE_ADMIN", "false"));
        assertFalse(((SwitchCompat) controller.get().findViewById(R.id.switchUninstallPrevention)).isChecked());
    }

    // Without prevention, Uninstall offers to restore vault files first, else opens the system's uninstall screen.
    @Test
    public void uninstallOffersRestoreFirstElseOpensTheSystemUninstall() throws Exception {
        // The file is only created after the first tap, so the first tap sees an empty hidden
        // folder.
        File lost = new File(hiddenDir(), "abc");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String uninstall = activity.getString(R.string.uninstall) + " " + activity.getString(R.string.app_name);

        tap(activity, uninstall);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.dorverix.safevault", delete.getDataString());

        // With a file now in the hidden folder, Uninstall must show the restore prompt and start
        // nothing.
        assertTrue(lost.createNewFile());
        tap(activity, uninstall);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.retore_hidden_images), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    // The settings links each start their intent or screen.
    @Test
    public void settingsLinksStartTheirIntents() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(activity, activity.getString(R.string.share_application));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        tap(activity, activity.getString(R.string.rate_this_app));
        // Rating does not open the store. It only shows this toast.
        assertEquals("App not published", ShadowToast.getTextOfLatestToast());

        tap(activity, activity.getString(R.string.more_apps_from_us));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());

        More_Activity more = Robolectric.buildActivity(More_Activity.class).setup().get();
        more.findViewById(R.id.buttonMoreApps).performClick();
        // More_Activity's button must open the same store URI as the settings link.
        assertEquals(store.getData(), shadowOf(more).getNextStartedActivity().getData());
    }
}
