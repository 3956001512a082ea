package com.dorverix.safevault;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.*;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Starts the app under Robolectric (NOT a test): mvn -B -q -Pstart [-Dsteps=steps.txt]; PNGs in target/screens/.
 *  Step lines: tap <idName|text>, type <idName> <text>, back, wait <ms>, scroll <idName>, and the phone's part: launch (the home screen: the
 *  app's icons; with the app finished, a tap on its icon), manage (the system's Manage space button), finger ok|bad (touch the
 *  fingerprint sensor), pick <file> (the gallery app returns that picture; a relative path is in external storage), snap (the camera app returns a photo),
 *  dial <number> (the dialer places a call), hold <idName|text> (a long press), swipe [idName] left|right (a page turn of that view, else of the shown pager),
 *  draw <dots 1-9> (a pattern), activate (the device admin screen: the user activates the app as admin). Runtime permissions are granted when asked. ('#' = comment)
 *  -Dphotos=DIR: the phone's photos, DIR's folders copied into external storage before the app starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<Object> handled = Collections.newSetFromMap(new IdentityHashMap<>());
    private int shots, opened, toasts, outsideRequest = -1;
    private Intent outside; // the last intent that left the app
    private Bitmap frame; // what a wait draws into

    @Test
    public void start() throws Exception {
        for (File f : Optional.ofNullable(new File("target/screens").listFiles()).orElse(new File[0])) f.delete();
        HostServices.install();
        String photos = System.getProperty("photos", ""); // the phone's own photos: DIR's folders copied into external storage
        if (!photos.isEmpty()) org.apache.commons.io.FileUtils.copyDirectory(new File(photos), android.os.Environment.getExternalStorageDirectory());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("manifest has no MAIN/LAUNCHER activity");
        open(launch, -1);
        String steps = System.getProperty("steps");
        for (String line : steps == null || steps.isEmpty() ? List.<String>of() : Files.readAllLines(Paths.get(steps))) {
            String[] s = line.trim().split("\\s+", 3);
            if (s[0].isEmpty() || s[0].startsWith("#")) continue;
            System.out.println("\n> " + line.trim());
            int before = opened;
            if (s[0].equals("dial")) { dial(s[1]); settle(); continue; }
            if (s[0].equals("launch")) { home(); continue; }
            if (s[0].equals("manage")) { open(new Intent().setClassName(app, app.getApplicationInfo().manageSpaceActivityName), -1); continue; }
            if (stack.isEmpty()) throw new IllegalStateException("app already finished, cannot run: " + line);
            View v = s.length > 1 && !s[0].equals("pick") ? find(s[1]) : null;
            if (s[0].equals("tap") && v != null) click(v);
            else if (s[0].equals("hold") && v != null) touch(v, 0, ViewConfiguration.getLongPressTimeout() + 100);
            else if (s[0].equals("swipe") && s[1].matches("left|right")) touch(ofType(root(), android.support.v4.view.ViewPager.class), s[1].equals("right") ? 0.4f : -0.4f, 0);
            else if (s[0].equals("swipe") && v != null) touch(v, s.length > 2 && s[2].equals("right") ? 0.4f : -0.4f, 0);
            else if (s[0].equals("tap") && !shadowOf(top()).clickMenuItem(id(s[1]))) throw new IllegalArgumentException("no view/menu item " + s[1]);
            else if (s[0].equals("type") && v instanceof TextView) { v.requestFocus(); ((TextView) v).setText(s.length > 2 ? s[2].trim() : ""); }
            else if (s[0].equals("back")) { if (dialog() != null) dialog().cancel(); else top().onBackPressed(); }
            else if (s[0].equals("wait")) waitFor(Integer.parseInt(s[1]));
            else if (s[0].equals("scroll") && v != null) v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            else if (s[0].equals("draw")) draw(line.trim().substring(4).trim().split("\\s+"));
            else if (s[0].equals("finger") && s[1].equals("ok")) fingerprints.authenticationSucceeds();
            else if (s[0].equals("finger")) fingerprints.authenticationFails();
            else if (s[0].equals("pick")) { File f = new File(line.trim().substring(5).trim()); returnFromOutside(new Intent().setData(HostServices.MediaImages.uriOf(f.isAbsolute() ? f : new File(android.os.Environment.getExternalStorageDirectory(), f.getPath())))); }
            else if (s[0].equals("activate")) { shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class)).setActiveAdmin(outside.getParcelableExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN)); returnFromOutside(new Intent()); }
            else if (s[0].equals("snap")) { Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888); photo.eraseColor(Color.rgb(40, 120, 200)); returnFromOutside(new Intent().putExtra("data", photo)); }
            else if (!s[0].equals("tap")) throw new IllegalArgumentException("bad step (or no such view): " + line);
            settle();
            if (opened == before && !stack.isEmpty()) show();
        }
    }

    /** The home screen lists the app's enabled launcher icons; when the app has finished, a tap on its icon opens it. */
    private void home() throws Exception {
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> icons = app.getPackageManager().queryIntentActivities(icon, 0);
        if (icons.isEmpty()) System.out.println("(home screen: the app has no launcher icon)");
        for (ResolveInfo ri : icons) System.out.println("(home screen: icon " + ri.activityInfo.name + " \"" + ri.loadLabel(app.getPackageManager()) + "\")");
        if (stack.isEmpty() && !icons.isEmpty()) open(icon.setClassName(app, icons.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
    }
    /** ms of time pass in 16 ms frames: the app's timers, its AsyncTasks run to their end, a frame drawn; then the real time left, for the other threads. */
    private void waitFor(int ms) throws Exception {
        long end = System.nanoTime() + ms * 1_000_000L;
        for (int t = 0; t < ms; t += 16) {
            background();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
            View root = root();
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
                frame = root.getWidth() == 0 || root.getHeight() == 0 ? null : Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            if (frame != null) root.draw(new Canvas(frame));
        }
        background();
        long left = (end - System.nanoTime()) / 1_000_000;
        if (left > 0) Thread.sleep(left);
    }
    private void background() throws InterruptedException { // until the AsyncTask threads are idle (at most a minute), their posts run as they come
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (long until = System.nanoTime() + 60_000_000_000L; (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.nanoTime() < until; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T ofType(View v, Class<T> type) { // the first shown view of that type
        if (v.isShown() && type.isInstance(v)) return type.cast(v);
        T r = null; for (int i = 0; r == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) r = ofType(((ViewGroup) v).getChildAt(i), type);
        return r;
    }
    private void draw(String[] dots) { // the finger goes through the pattern's dots (1-9, row by row), then lifts
        View p = ofType(root(), me.zhanghai.android.patternlock.PatternView.class);
        float w = (p.getWidth() - p.getPaddingLeft() - p.getPaddingRight()) / 3f, h = (p.getHeight() - p.getPaddingTop() - p.getPaddingBottom()) / 3f;
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= dots.length; i++) {
            int d = Integer.parseInt(dots[Math.min(i, dots.length - 1)]) - 1;
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    p.getPaddingLeft() + (d % 3 + 0.5f) * w, p.getPaddingTop() + (d / 3 + 0.5f) * h, 0));
        }
    }
    private Activity top() { return stack.get(stack.size() - 1).get(); }
    private View root() { return (dialog() != null ? dialog().getWindow() : top().getWindow()).getDecorView(); }
    private Dialog dialog() { // the showing dialog of the top activity, if any
        Dialog d = ShadowDialog.getLatestDialog();
        Context c = d != null && d.isShowing() ? d.getContext() : null;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c == top() ? d : null;
    }
    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) throws Exception {
        ComponentName cn = intent.getComponent();
        ResolveInfo ri = cn == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
        if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            System.out.println("(intent leaves the app, not followed: " + intent + ")");
            outsideRequest = requestCode;
            outside = intent;
            return;
        }
        String name = app.getPackageManager().getActivityInfo(cn, 0).targetActivity; // an activity-alias opens its target
        System.out.println("(start " + cn.getClassName() + (requestCode >= 0 ? " for result " + requestCode : "") + ")");
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name != null ? name : cn.getClassName()), intent).setup());
        requestCodes.add(requestCode);
        opened++;
        shadowOf(Looper.getMainLooper()).idle();
        if (!top().isFinishing()) show(); // a splash that finish()es in onCreate is not shown
        settle();
    }
    /** A finger on the view's centre, held holdMs, then drawn dx of its width across and lifted (hold: a long press; swipe: a page turn). */
    private void touch(View v, float dx, long holdMs) {
        int[] xy = new int[2]; v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f; long t = SystemClock.uptimeMillis(); View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        for (int i = 1; i <= 10; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * v.getWidth() * i / 10, y, 0)); }
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx * v.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the page settles
    }
    /** The gallery or camera app that the top activity started for a result returns with data. */
    private void returnFromOutside(Intent data) {
        if (outsideRequest < 0) throw new IllegalStateException("no gallery/camera app is open for a result");
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.pause().stop().restart();
        shadowOf(c.get()).callOnActivityResult(outsideRequest, Activity.RESULT_OK, data);
        c.resume();
        outsideRequest = -1;
    }
    /** The dialer places a call: the NEW_OUTGOING_CALL broadcast goes to the apps that listen for it. */
    private void dial(String number) throws Exception {
        BroadcastReceiver result = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { System.out.println(getResultData() == null ? "(call cancelled)" : "(call placed to " + getResultData() + ")"); }
        };
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, result, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities(); // taken once: settle() would follow it again
        if (started != null) open(started, -1);
    }
    /** Runs pending main-thread work, follows started activities, pops finished ones (delivering results). */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        while (!stack.isEmpty()) {
            phonePart();
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null) { shadowOf(top()).getNextStartedActivity(); open(next.intent, next.requestCode); continue; }
            int i = stack.size() - 1;
            while (i >= 0 && !stack.get(i).get().isFinishing()) i--;
            if (i < 0) return;
            ActivityController<? extends Activity> gone = stack.remove(i); int req = requestCodes.remove(i);
            if (i == stack.size()) gone.pause().stop();
            gone.destroy();
            System.out.println("(finished " + gone.get().getClass().getSimpleName() + ")" + (stack.isEmpty() ? "\n(app finished)" : ""));
            if (stack.isEmpty() || i < stack.size()) continue;
            ActivityController<? extends Activity> back = stack.get(stack.size() - 1).restart();
            if (req >= 0) shadowOf(back.get()).callOnActivityResult(req, shadowOf(gone.get()).getResultCode(), shadowOf(gone.get()).getResultIntent());
            back.resume();
            shadowOf(Looper.getMainLooper()).idle();
            opened++;
            show();
        }
    }
    /** What the phone does by itself: grants a permission the app asks for, and gives each shown SurfaceView its surface. */
    private void phonePart() {
        ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        if (asked != null && handled.add(asked)) { // the permission dialog covers the screen (pause), is answered, and goes (resume)
            stack.get(stack.size() - 1).pause();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            System.out.println("(permission granted: " + String.join(", ", asked.requestedPermissions) + ")");
            top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            stack.get(stack.size() - 1).resume();
        }
        surfaces(top().getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
    }
    private void surfaces(View v) {
        if (v instanceof SurfaceView && v.isShown() && handled.add(v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1));
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i));
    }
    /** Prints the top screen (activity, or its dialog) and saves a PNG of it. */
    private void show() throws Exception {
        View root = root();
        File png = new File("target/screens", String.format("%02d-%s%s.png", ++shots, top().getClass().getSimpleName(), dialog() != null ? "-dialog" : ""));
        Bitmap bmp = root.getWidth() == 0 || root.getHeight() == 0 ? null : Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        if (bmp != null) root.draw(new Canvas(bmp)); // drawn first: a scroll (a turned page) ends in a draw, as on a phone's next frame
        System.out.println("\n=== SCREEN " + top().getClass().getName() + (dialog() != null ? " + dialog" : "") + "  -> " + png);
        dump(root);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews(); // and a popup (menu) over it
        for (int i = windows.indexOf(top().getWindow().getDecorView()) + 1; i > 0 && i < windows.size(); i++) if (windows.get(i) != root) { System.out.println("  (popup)"); dump(windows.get(i)); }
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        toasts = ShadowToast.shownToastCount();
        if (bmp == null) return;
        png.getParentFile().mkdirs(); try (OutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    private void dump(View v) { // visible texts (text, else hint, else contentDescription) and tappable ids
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        String id = "";
        try { id = v.getId() > 0 ? "#" + app.getResources().getResourceEntryName(v.getId()) + " " : ""; } catch (RuntimeException e) { }
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        if (t == null || t.length() == 0) t = v instanceof TextView ? ((TextView) v).getHint() : null;
        if (t == null || t.length() == 0) t = v.getContentDescription();
        String flags = (v.isClickable() ? " [tap]" : "") + (v.isEnabled() ? "" : " [disabled]")
                + (v instanceof android.widget.Checkable ? (((android.widget.Checkable) v).isChecked() ? " [on]" : " [off]") : "");
        if (t != null && t.length() > 0) System.out.println("  " + id + "\"" + t + "\"" + flags);
        else if ((v.isClickable() || v instanceof android.widget.Checkable) && !id.isEmpty()) System.out.println("  " + id + v.getClass().getSimpleName() + flags);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
    }
    private void click(View v) { // as a finger does: the tapped view, else the row or list entry that holds it
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isClickable() && !c.isEnabled()) { System.out.println("(disabled: the tap does nothing)"); return; }
            if (c.isClickable()) { c.performClick(); return; }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int p = list.getPositionForView(c);
                list.performItemClick(c, p, list.getItemIdAtPosition(p));
                return;
            }
        }
        v.performClick();
    }
    private int id(String name) { // R.id.<name> of the app (library ids included), else android.R.id.<name>
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }
    private View find(String name) { // by id name, else a visible TextView/Button whose text equals name, else a view so described
        View v = id(name) != 0 ? root().findViewById(id(name)) : null;
        int system = app.getResources().getIdentifier(name, "id", "android"); // a system dialog's button1 is android's
        if (v == null && system != 0) v = root().findViewById(system);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews(); // a popup window (a popup menu) on top first
        for (int i = windows.size() - 1; v == null && i >= 0 && windows.get(i) != top().getWindow().getDecorView() && windows.get(i) != root(); i--) v = byText(windows.get(i), name.replace('_', ' '), false);
        if (v == null) v = byText(root(), name.replace('_', ' '), false);
        return v != null ? v : byText(root(), name.replace('_', ' '), true);
    }
    private View byText(View v, String text, boolean described) {
        if (v.isShown() && (described ? !(v instanceof TextView) && text.equalsIgnoreCase(String.valueOf(v.getContentDescription()))
                : v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text))) return v;
        View r = null; for (int i = 0; r == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) r = byText(((ViewGroup) v).getChildAt(i), text, described);
        return r;
    }
}
