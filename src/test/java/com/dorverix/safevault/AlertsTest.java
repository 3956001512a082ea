/*
 * Robolectric tests of the intruder selfie and the screens built on it. A wrong PIN or pattern
 * must leave one failed-login row in ImageVaultDatabase with a non-empty photo in the hidden
 * Alerts folder. The alerts list and single view must then show, page through and delete those
 * rows, and the theme chooser must pick the login layout. Before each test, setUp makes AsyncTasks
 * run inline, grants camera and storage permission and stores the passcode "1234". The helpers
 * give the preview its surface, type a wrong PIN, read the rows back and seed rows with photos.
 */
package com.dorverix.safevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import com.dorverix.safevault.patternlockactivities.Confirm_Pattern_Activity;
import com.dorverix.safevault.settings.Alerts_Failed_Login_Activity;
import com.dorverix.safevault.settings.Alerts_Failed_Login_Single;
import com.dorverix.safevault.settings.settings_change_login_theme;
import com.dorverix.safevault.utils.ImageVaultDatabase;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Intruder selfies on a wrong PIN or pattern, the alerts list and single view, and the login theme chooser. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The folder where selfies are expected and where addAlert writes its photos.
     */
    private final File alerts = new File(Environment.getExternalStorageDirectory(), "Safe Vault/.Alerts");

    @Before
    public void setUp() {
        HostServices.install();
        // With inline tasks, the photo save and the list loads finish inside the click or idle
        // that starts them. Tests that need a set order replace this executor with a list they
        // drain themselves.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background tasks run in order, at once
        // Granting both permissions up front means the screens never stop to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Typing 5555 is wrong against this passcode, so each login helper is a failed attempt.
        app.getSharedPreferences("PASSWORD", 0).edit().putString("password", "1234").commit();
    }

    /** The phone gives the shown preview SurfaceView its surface. */
    private static void showSurface(Activity activity) {
        SurfaceView view = activity.findViewById(R.id.surfaceView);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are copied first because a callback may register or remove callbacks while
        // the loop runs.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
            // A 1x1 size is enough for the camera code to start its preview.
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 1, 1);
        }
    }

    private LoginActivityNew typeFivesOnLogin() {
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
        showSurface(login);
        // Four taps on the five key enter 5555.
        for (int i = 0; i < 4; i++) login.findViewById(R.id.layFive).performClick();
        // Runs the work that the fourth tap posted, such as the check and the photo.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    private List<String[]> rows() { // time, image, PIN of each failed login
        List<String[]> rows = new ArrayList<>();
        // Try-with-resources closes the cursor. Column 0 is skipped.
        try (Cursor c = new ImageVaultDatabase(app).getFailedLogins()) {
            while (c.moveToNext()) rows.add(new String[]{c.getString(1), c.getString(2), c.getString(3)});
        }
        return rows;
    }

    private String addAlert(String time, String pin) throws Exception {
        alerts.mkdirs();
        // Each photo is named by a dot followed by its time, so it stays hidden in the folder.
        File f = new File(alerts, "." + time);
        // A single byte makes the file exist and be non-empty, so the list treats the alert as
        // having a photo.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[]{1}); }
        new ImageVaultDatabase(app).insertFailedLogin(time, f.getAbsolutePath(), pin);
        return f.getAbsolutePath();
    }

    @Test
    public void wrongPinTakesIntruderSelfie() {
        List<Runnable> camera = new ArrayList<>(); // the photo comes after the PIN field was cleared
        ShadowPausedAsyncTask.overrideExecutor(camera::add);
        typeFivesOnLogin();
        // Lets the main looper's timed posts of the next second run before the queued camera tasks
        // are drained.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        while (!camera.isEmpty()) camera.remove(0).run();
        List<String[]> rows = rows();
        assertEquals(1, rows.size());
        // The attempted PIN is stored as typed.
        assertEquals("5555", rows.get(0)[2]);
        File photo = new File(rows.get(0)[1]);
        assertEquals(alerts, photo.getParentFile());
        assertTrue(photo.length() > 0);
    }

    @Test
    public void frontCameraWithoutAMidSizePreviewKeepsASupportedOneAndTakesTheSelfie() {
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
        SurfaceHolder holder = shadowOf((SurfaceView) login.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        login.surfaceCreated(holder);
        // The private "camera" field is read by reflection so its parameters can be changed before
        // surfaceChanged.
        android.hardware.Camera.Parameters p = ((android.hardware.Camera) org.robolectric.util.ReflectionHelpers.getField(login, "camera")).getParameters();
        shadowOf(p).initSupportedPreviewSizes(); // this phone's front camera offers 320x240 and 1280x720 only
        shadowOf(p).addSupportedPreviewSize(320, 240);
        shadowOf(p).addSupportedPreviewSize(1280, 720);
        p.setPreviewSize(320, 240);
        login.surfaceChanged(holder, PixelFormat.RGBA_8888, 1, 1); // a phone's setParameters throws on a size it lacks
        // Whatever size surfaceChanged picks must be one that the camera lists.
        assertTrue(p.getSupportedPreviewSizes().contains(p.getPreviewSize()));
        for (int i = 0; i < 4; i++) login.findViewById(R.id.layFive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows().size());
    }

    @Test
    public void noSelfieWithSettingOff() {
        // "disable" turns the selfie off, so a wrong PIN leaves no row.
        app.getSharedPreferences("SETTINGS", 0).edit().putString("false_attempt_selfie", "disable").commit();
        typeFivesOnLogin();
        assertTrue(rows().isEmpty());
    }

    @Test
    public void noSelfieWithoutFrontCamera() {
        // With no camera info at all there is no front camera, so the attempt only shows a toast.
        ShadowCamera.clearCameraInfo();
        typeFivesOnLogin();
        assertEquals(app.getString(R.string.front_camera_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void wrongPatternTakesIntruderSelfie() {
        // The right pattern is the top row plus the middle-right dot. The pattern drawn below is
        // the bottom row plus the same dot, so it fails.
        List<PatternView.Cell> right = Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1), PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 2));
        // The pattern is stored as its SHA-1 string, and "pattern" selects the pattern login.
        app.getSharedPreferences("SETTINGS", 0).edit().putString("unlock_type", "pattern").putString("pattern", PatternUtils.patternToSha1String(right)).commit();
        Confirm_Pattern_Activity confirm = Robolectric.buildActivity(Confirm_Pattern_Activity.class).setup().get();
        showSurface(confirm);
        confirm.onPatternDetected(Arrays.asList(PatternView.Cell.of(2, 0), PatternView.Cell.of(2, 1), PatternView.Cell.of(2, 2), PatternView.Cell.of(1, 2)));
        shadowOf(Looper.getMainLooper()).idle();
        List<String[]> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("12345", rows.get(0)[2]); // the pattern side stores this PIN
        assertTrue(new File(rows.get(0)[1]).length() > 0);
        assertEquals(alerts, new File(rows.get(0)[1]).getParentFile());
    }

    @Test
    public void alertsListOpensOneAndClearsAll() throws Exception {
        addAlert("01-02-2025 10_15_30", "5555");
        addAlert("01-02-2025 10_16_00", "9876");
        // This third row points to a file that is never created.
        new ImageVaultDatabase(app).insertFailedLogin("01-02-2025 10_17_00", new File(alerts, ".gone").getAbsolutePath(), "1111");
        Alerts_Failed_Login_Activity list = Robolectric.buildActivity(Alerts_Failed_Login_Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = list.findViewById(R.id.listView1);
        assertEquals(2, listView.getAdapter().getCount()); // a row whose photo is gone is not listed
        View row = listView.getAdapter().getView(1, null, listView);
        // The stored time "10_16_00" is shown as "10:16:00".
        assertEquals("01-02-2025 10:16:00", ((android.widget.TextView) row.findViewById(R.id.textViewDnT)).getText().toString());
        assertEquals("9876", ((android.widget.TextView) row.findViewById(R.id.textViewPin)).getText().toString());
        // textView2 is the empty-list text, hidden while rows exist.
        assertEquals(View.GONE, list.findViewById(R.id.textView2).getVisibility());

        // The tapped position is passed on as the POSITION extra.
        listView.performItemClick(row, 1, 0);
        Intent single = shadowOf(list).getNextStartedActivity();
        assertEquals(Alerts_Failed_Login_Single.class.getName(), single.getComponent().getClassName());
        assertEquals(1, single.getIntExtra("POSITION", -1));

        shadowOf(list).clickMenuItem(R.id.deleteAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clear all removes the photo files as well as the rows.
        assertEquals(0, alerts.listFiles().length);
        assertTrue(rows().isEmpty());
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.textView2).getVisibility());
    }

    @Test
    public void reloadOnResumeSwapsTheListOnTheUiThread() throws Exception {
        addAlert("01-02-2025 10_15_30", "5555");
        ActivityController<Alerts_Failed_Login_Activity> controller = Robolectric.buildActivity(Alerts_Failed_Login_Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = controller.get().findViewById(R.id.listView1);
        addAlert("01-02-2025 10_16_00", "9876");
        List<Runnable> worker = new ArrayList<>();
        // Queued so that the reload started by resume runs only when the test says.
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        controller.pause().resume();
        worker.remove(0).run(); // the load ends before its result reaches the UI thread
        listView.layout(0, 0, listView.getWidth(), listView.getHeight() + 1); // a layout pass meanwhile sees the count it was told of
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the list shows both the old and the newly added alert.
        assertEquals(2, listView.getAdapter().getCount());
    }

    @Test
    public void emptyAlertsShowEmptyTextAndClearAllAsksNothing() {
        Alerts_Failed_Login_Activity list = Robolectric.buildActivity(Alerts_Failed_Login_Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.textView2).getVisibility());
        shadowOf(list).clickMenuItem(R.id.deleteAll);
        // With nothing to clear, no confirmation dialog appears and only a toast is shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.no_false_attempts_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleAlertPagesAndDeletesShownOne() throws Exception {
        String first = addAlert("01-02-2025 10_15_30", "5555");
        addAlert("01-02-2025 10_16_00", "9876");
        Alerts_Failed_Login_Single single = Robolectric.buildActivity(Alerts_Failed_Login_Single.class,
                new Intent(app, Alerts_Failed_Login_Single.class).putExtra("POSITION", 0)).setup().get();
        android.widget.TextView caption = single.findViewById(R.id.textViewText);
        // The stored "01-02-2025 10_15_30" is captioned as "01/02/2025 10:15:30".
        assertTrue(caption.getText().toString().endsWith("01/02/2025 10:15:30"));
        ViewPager pager = single.findViewById(R.id.viewpager);
        pager.setCurrentItem(1, false);
        // Turning the page updates the caption to that page's alert.
        assertTrue(caption.getText().toString().endsWith("01/02/2025 10:16:00"));
        // Paging back makes the first alert the one shown and deleted.
        pager.setCurrentItem(0, false);

        single.findViewById(R.id.layDeleteImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the shown alert's row is deleted, and 9876 is left.
        assertEquals(1, rows().size());
        assertEquals("9876", rows().get(0)[2]);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(caption.getText().toString().endsWith("01/02/2025 10:16:00")); // the alert now shown
        assertTrue(new File(first).exists()); // the single delete keeps its photo file
        // With alerts left, the screen stays open.
        assertFalse(single.isFinishing());

        single.findViewById(R.id.layDeleteImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows().isEmpty());
        // Deleting the last alert closes the screen.
        assertTrue(single.isFinishing());
    }

    @Test
    public void singleAlertOpensTheRowTappedInTheList() throws Exception {
        // A photo outside the Alerts folder gives a row that the list leaves out.
        File elsewhere = new File(Environment.getExternalStorageDirectory(), "DCIM/x.jpg");
        elsewhere.getParentFile().mkdirs();
        assertTrue(elsewhere.createNewFile());
        new ImageVaultDatabase(app).insertFailedLogin("01-02-2025 09_00_00", elsewhere.getAbsolutePath(), "1111");
        addAlert("01-02-2025 10_15_30", "5555");
        Alerts_Failed_Login_Activity list = Robolectric.buildActivity(Alerts_Failed_Login_Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = list.findViewById(R.id.listView1);
        // Only the alert in the Alerts folder is listed.
        assertEquals(1, listView.getAdapter().getCount());
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        Alerts_Failed_Login_Single single = Robolectric.buildActivity(Alerts_Failed_Login_Single.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Position 0 of the list opens the listed alert, not the first database row.
        assertTrue(((android.widget.TextView) single.findViewById(R.id.textViewText)).getText().toString().endsWith("01/02/2025 10:15:30"));
        // The single view pages over the same filtered alerts as the list.
        assertEquals(1, ((ViewPager) single.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void chosenLoginThemeOpensNextLogin() {
        // Before any choice, the login uses the Circle layout, which has the one key.
        assertNotNull(Robolectric.buildActivity(LoginActivityNew.class).setup().get().findViewById(R.id.layOne)); // Circle at first
        settings_change_login_theme chooser = Robolectric.buildActivity(settings_change_login_theme.class).setup().get();
        ViewPager pager = chooser.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // Idling after the page change lets the chosen fragment build its view.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        View colored = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
        colored.findViewById(R.id.textView2).performClick();
        // Choosing the third page (index 2) stores Theme 4. The 3 is only the default used if no
        // value was stored.
        assertEquals(4, app.getSharedPreferences("SETTINGS", 0).getInt("Theme", 3));
        // Choosing a theme also switches the unlock type back to PIN.
        assertEquals("pin", app.getSharedPreferences("SETTINGS", 0).getString("unlock_type", ""));
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
        assertNotNull(login.findViewById(R.id.Main_Layout)); // the Colored layout
        // The Colored layout has no one key, so the new login no longer uses the Circle layout.
        assertNull(login.findViewById(R.id.layOne));
    }
}
