/*
 * Drives the lock-screen, setup and settings activities under Robolectric and checks what each
 * screen does with the input it gets. Tests seed the PASSWORD, pref, SETTINGS and LOGIN preference
 * files and the vault database directly, build one activity, and act on it by typing, pressing
 * keys or calling its handlers. They then assert on the next started activity, toasts, dialogs,
 * view state or stored values. Most tests first call setUp, which stores a PIN, a security
 * question and an e-mail so the screens behave as in a configured app. Each test builds its own
 * state.
 */
package com.dorverix.safevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.dorverix.safevault.patternlockactivities.Confirm_Pattern_Activity;
import com.dorverix.safevault.patternlockactivities.Set_Pattern_Activity;
import com.dorverix.safevault.settings.Activity_Security_Question_Change;
import com.dorverix.safevault.settings.Activity_Security_Question_Forget;
import com.dorverix.safevault.settings.Activity_Security_Question_Setup;
import com.dorverix.safevault.settings.FakePin_Change_Activity;
import com.dorverix.safevault.settings.FakePin_Setup_Activity;
import com.dorverix.safevault.settings.Passcode_Change_Activity;
import com.dorverix.safevault.settings.Passcode_Confirm_Activity;
import com.dorverix.safevault.settings.SettingsActivity;
import com.dorverix.safevault.settings.Settings_Email_Address_Change_Activity;
import com.dorverix.safevault.settings.Passcode_Setup_Activity;
import com.dorverix.safevault.settings.Settings_Email_Address_Setup_Activity;
import com.dorverix.safevault.utils.ImageVaultDatabase;
import com.dorverix.safevault.utils.VaultFileUtils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import javax.mail.internet.MimeMessage;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    /**
     * The Robolectric test application; every preference file and vault database below is opened
     * through it, so tests and activities share the same storage.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Opens a private preference file by name; PASSWORD, pref, SETTINGS and LOGIN are the file
     * names the activities under test are expected to read and write.
     */
    private SharedPreferences prefs(String name) { return app.getSharedPreferences(name, Context.MODE_PRIVATE); }

    /** A set-up app: PIN, security question, e-mail. */
    private void setUp(String pin) {
        // commit() writes synchronously, so each value is in place before the next activity reads
        // it while it is being built.
        prefs("PASSWORD").edit().putString("password", pin).commit();
        // The question and answer go in pref and the recovery e-mail in SETTINGS; tests that need
        // a step to be missing skip this helper and write only some keys.
        prefs("pref").edit().putString("question", "Pet?").putString("answer", "Rex").commit();
        prefs("SETTINGS").edit().putString("email_address", "me@example.com").commit();
    }

    /**
     * Returns the class name of the next activity the given one started, or null if it started
     * none. Each call removes what it reads from the shadow's queue, so a later call sees only
     * later starts.
     */
    private static String next(Activity a) {
        android.content.Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && i.getComponent() == null) i = shadowOf(a).getNextStartedActivity(); // a permission request
        // After the loop, i is either null or an intent with a component, so getComponent() cannot
        // be null here.
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Sets the text directly instead of typing it; text-change listeners on the field still run,
     * as they would for typed input.
     */
    private static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * The ten keypad views of the login screen in layout order; press() searches them by label and
     * keys() reads their labels in this order.
     */
    private static final int[] KEYS = {R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05, R.id.Button06, R.id.Button07, R.id.Button08, R.id.Button09, R.id.Button10};

    /** Presses the keypad keys showing these digits (the digit's own view, else the key around it). */
    private static void press(Activity a, String digits) {
        // For each digit, the keys are scanned in KEYS order and the first one whose label equals
        // the digit is clicked. A digit with no matching key is skipped without error. Example:
        // "129" clicks the keys labelled 1, 2 and 9 wherever they sit, so this also works on a
        // shuffled keypad.
        for (char c : digits.toCharArray())
            for (int id : KEYS) {
                View v = a.findViewById(id);
                // When the label view has no click listener, its parent gets the click instead;
                // break limits each digit to one click.
                if (((TextView) v).getText().toString().equals("" + c)) { (v.hasOnClickListeners() ? v : (View) v.getParent()).performClick(); break; }
            }
    }

    /**
     * Runs everything queued on the paused main looper, such as work that callbacks or finished
     * background tasks post back to it.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void freshInstallOpensPasscodeSetup() {
        // With no preferences stored at all, the launcher activity goes straight to passcode
        // setup.
        Navigation_Activity activity = Robolectric.buildActivity(Navigation_Activity.class).setup().get();
        assertEquals(Passcode_Setup_Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchOpensFirstMissingStepElseUnlockScreen() {
        // Each step below adds one piece of setup and relaunches, so the destination moves
        // forward: question setup, e-mail setup, the PIN screen, pattern setup, then pattern
        // confirm.
        prefs("PASSWORD").edit().putString("password", "1234").commit();
        assertEquals(Activity_Security_Question_Setup.class.getName(), next(Robolectric.buildActivity(Navigation_Activity.class).setup().get()));
        // With no fingerprint hardware on the emulated device, the launcher stores the string
        // false under fingerprint_supported.
        assertEquals("false", prefs("SETTINGS").getString("fingerprint_supported", null));
        // Only the question is written, not the answer, yet the next launch moves past the
        // question step.
        prefs("pref").edit().putString("question", "Pet?").commit();
        assertEquals(Settings_Email_Address_Setup_Activity.class.getName(), next(Robolectric.buildActivity(Navigation_Activity.class).setup().get()));
        prefs("SETTINGS").edit().putString("email_address", "me@example.com").commit();
        assertEquals(LoginActivityNew.class.getName(), next(Robolectric.buildActivity(Navigation_Activity.class).setup().get()));
        // unlock_type pattern with no stored pattern leads to Set_Pattern_Activity; once any
        // pattern string is stored, the launcher opens Confirm_Pattern_Activity instead.
        prefs("SETTINGS").edit().putString("unlock_type", "pattern").commit();
        assertEquals(Set_Pattern_Activity.class.getName(), next(Robolectric.buildActivity(Navigation_Activity.class).setup().get()));
        prefs("SETTINGS").edit().putString("pattern", "abc").commit();
        assertEquals(Confirm_Pattern_Activity.class.getName(), next(Robolectric.buildActivity(Navigation_Activity.class).setup().get()));
    }

    @Test
    public void firstRunSetupEndsOnMain() {
        // Walks the three first-run screens in order. Each is built fresh from its class rather
        // than from the started intent, so only the stored preferences link one screen to the
        // next.
        Activity pin = Robolectric.buildActivity(Passcode_Setup_Activity.class).setup().get();
        type(pin, R.id.editText1, "1234");
        type(pin, R.id.EditText01, "1234");
        // TextView02 is the submit control on the PIN and question screens; on the e-mail screen
        // it is textView1.
        pin.findViewById(R.id.TextView02).performClick();
        // The PIN is stored as entered, in plain text under password in the PASSWORD file.
        assertEquals("1234", prefs("PASSWORD").getString("password", ""));
        assertEquals(Activity_Security_Question_Setup.class.getName(), next(pin));
        Activity question = Robolectric.buildActivity(Activity_Security_Question_Setup.class).setup().get();
        type(question, R.id.editText1, "Pet?");
        type(question, R.id.editText2, "Rex");
        question.findViewById(R.id.TextView02).performClick();
        assertEquals(Settings_Email_Address_Setup_Activity.class.getName(), next(question));
        Activity email = Robolectric.buildActivity(Settings_Email_Address_Setup_Activity.class).setup().get();
        type(email, R.id.editText1, "me@example.com");
        type(email, R.id.EditText01, "Me");
        // EditText01 on this screen takes a name. The test only checks that the address is stored
        // and that MainActivity comes next.
        email.findViewById(R.id.textView1).performClick();
        assertEquals(MainActivity.class.getName(), next(email));
        assertEquals("me@example.com", prefs("SETTINGS").getString("email_address", ""));
    }

    @Test
    public void setupRefusesShortMismatchedAndBlankInput() {
        Activity pin = Robolectric.buildActivity(Passcode_Setup_Activity.class).setup().get();
        // A three-digit PIN leaves submit disabled, so this test accepts four digits as the
        // shortest usable length.
        type(pin, R.id.editText1, "123");
        assertTrue(!pin.findViewById(R.id.TextView02).isEnabled());
        type(pin, R.id.editText1, "1234");
        type(pin, R.id.EditText01, "4321");
        pin.findViewById(R.id.TextView02).performClick();
        // A mismatch changes the status text, starts an animation on the confirm field and stores
        // nothing.
        assertEquals(app.getString(R.string.pins_not_match), text(pin, R.id.textView1));
        assertNotEquals(null, pin.findViewById(R.id.EditText01).getAnimation());
        assertEquals("", prefs("PASSWORD").getString("password", ""));

        Activity question = Robolectric.buildActivity(Activity_Security_Question_Setup.class).setup().get();
        type(question, R.id.editText1, "Pet?");
        // With a question but no answer, the first click reports the blank answer; the blank
        // question is reported only once the answer is filled in.
        question.findViewById(R.id.TextView02).performClick();
        assertEquals(app.getString(R.string.security_answer_can_not_be_blank), ShadowToast.getTextOfLatestToast());
        type(question, R.id.editText1, "");
        type(question, R.id.editText2, "Rex");
        question.findViewById(R.id.TextView02).performClick();
        assertEquals(app.getString(R.string.security_can_not_be_blank), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts the next screen.
        assertNull(next(question));

        Activity email = Robolectric.buildActivity(Settings_Email_Address_Setup_Activity.class).setup().get();
        // An invalid address and then a blank name are each refused; neither starts MainActivity
        // nor stores the address.
        type(email, R.id.editText1, "not-an-address");
        type(email, R.id.EditText01, "Me");
        email.findViewById(R.id.textView1).performClick();
        type(email, R.id.editText1, "me@example.com");
        type(email, R.id.EditText01, "");
        email.findViewById(R.id.textView1).performClick();
        assertNull(next(email));
        assertEquals("", prefs("SETTINGS").getString("email_address", ""));
    }

    @Test
    public void rightPinUnlocksOnEveryTheme() {
        setUp("1234");
        // The same PIN entry is repeated for Theme values 1 through 4. press() finds keys by
        // label, so it does not depend on where each theme places them.
        for (int theme = 1; theme <= 4; theme++) {
            prefs("SETTINGS").edit().putInt("Theme", theme).commit();
            Activity login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
            press(login, "1234");
            assertEquals("theme " + theme, MainActivity.class.getName(), next(login));
            // A correct PIN is also copied to LOGIN_PASS in the LOGIN file; later screens use that
            // value as the active PIN.
            assertEquals("1234", prefs("LOGIN").getString("LOGIN_PASS", ""));
        }
    }

    @Test
    public void wrongPinShakesClearsAndShowsWrongPin() {
        setUp("1234");
        // The false-attempt selfie option is set to disable before any wrong PIN is entered.
        prefs("SETTINGS").edit().putString("false_attempt_selfie", "disable").commit();
        Activity login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
        // The keys for 1, 2 and 9 are pressed, then BACK removes the last digit, leaving 12. The
        // next press adds 3 and 5 to make 1235, a full four-digit PIN that is checked against 1234
        // and refused.
        press(login, "129");
        ((LoginActivityNew) login).BACK(null);
        assertEquals("12", text(login, R.id.textView1));
        press(login, "35");
        assertNotEquals(null, login.findViewById(R.id.textView1).getAnimation());
        // Advancing the paused clock by 600 ms lets the delayed clear run. After that the field is
        // empty, the wrong-PIN label is visible and no screen was started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals("", text(login, R.id.textView1));
        assertEquals(View.VISIBLE, login.findViewById(R.id.textView1WrongPIN).getVisibility());
        assertEquals(app.getString(R.string.wrong_pin), text(login, R.id.textView1WrongPIN));
        assertNull(next(login));
    }

    /**
     * Joins the ten key labels in KEYS order into one string, which differs from the default
     * string whenever the keys are shuffled.
     */
    private String keys(Activity login) {
        StringBuilder order = new StringBuilder();
        for (int id : KEYS) order.append(text(login, id));
        return order.toString();
    }

    @Test
    public void randomKeypadAndVisiblePinFollowSettings() {
        setUp("1234");
        // The default layout is read before random_keyboard is switched on, so it can serve as the
        // reference.
        String layout = keys(Robolectric.buildActivity(LoginActivityNew.class).setup().get());
        prefs("SETTINGS").edit().putString("random_keyboard", "true").putString("password_visible", "true").commit();
        Activity login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
        String shuffled = keys(login);
        assertNotEquals(layout, shuffled);
        // Sorting the shuffled labels must give each digit exactly once, which shows the shuffle
        // only reorders the ten keys.
        char[] digits = shuffled.toCharArray();
        Arrays.sort(digits);
        assertEquals("0123456789", new String(digits));
        // password_visible true is checked through the PIN field's input type, which is expected
        // to be TYPE_NULL.
        assertEquals(android.text.InputType.TYPE_NULL, ((TextView) login.findViewById(R.id.textView1)).getInputType());
    }

    /**
     * Four cells given as row and column: down the first column from the top, then one step right
     * on the bottom row.
     */
    private static final List<PatternView.Cell> L = Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(1, 0), PatternView.Cell.of(2, 0), PatternView.Cell.of(2, 1));

    @Test
    public void patternIsSetThenUnlocksAndAWrongOneIsRefused() {
        setUp("1234");
        prefs("SETTINGS").edit().putString("false_attempt_selfie", "disable").commit();
        Set_Pattern_Activity set = Robolectric.buildActivity(Set_Pattern_Activity.class).setup().get();
        set.onPatternDetected(L); // drawn, Continue, drawn again, Confirm
        set.findViewById(R.id.pl_right_button).performClick();
        set.onPatternDetected(L);
        set.findViewById(R.id.pl_right_button).performClick();
        // The stored pattern is the library's SHA-1 string of the cell list rather than the cells,
        // and unlock_type switches to pattern.
        assertEquals(PatternUtils.patternToSha1String(L), prefs("SETTINGS").getString("pattern", ""));
        assertEquals("pattern", prefs("SETTINGS").getString("unlock_type", ""));

        Confirm_Pattern_Activity confirm = Robolectric.buildActivity(Confirm_Pattern_Activity.class).setup().get();
        // The first three cells alone form a different pattern and start nothing; the full
        // four-cell list then opens MainActivity.
        confirm.onPatternDetected(L.subList(0, 3));
        assertNull(next(confirm));
        confirm.onPatternDetected(L);
        assertEquals(MainActivity.class.getName(), next(confirm));
    }

    @Test
    public void forgotPatternGoesThroughQuestionToNewPattern() {
        setUp("1234");
        // FROM_PATTERN true tells the forget screen it was reached from the pattern lock, so a
        // correct answer leads to pattern setup.
        Activity forget = Robolectric.buildActivity(Activity_Security_Question_Forget.class,
                new android.content.Intent().putExtra("FROM_PATTERN", "true")).setup().get();
        // Lower-case rex is accepted against the stored Rex, so the answer is compared without
        // regard to case.
        type(forget, R.id.editText2, "rex");
        forget.findViewById(R.id.TextView02).performClick();
        android.content.Intent i = shadowOf(forget).getNextStartedActivity();
        assertEquals(Set_Pattern_Activity.class.getName(), i.getComponent().getClassName());
        // The pattern setup screen is started with FROM_FORGET set to true.
        assertEquals("true", i.getStringExtra("FROM_FORGET"));
    }

    @Test
    public void fingerprintUnlocksAndAnUnknownFingerIsRefused() {
        setUp("1234");
        // Shadow.extract returns the Robolectric shadow of the system FingerprintManager, through
        // which the test sets the hardware and enrolment flags and fires authentication results.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        // Both the emulated sensor and the stored fingerprint_supported flag are set before the
        // login screen is built.
        prefs("SETTINGS").edit().putString("fingerprint_supported", "true").commit();
        Activity login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
        assertEquals(app.getString(R.string.use_fingerprint_or_enter_pin), text(login, R.id.textView2));
        // After each result, idle() runs whatever the callback posted to the main looper before
        // the prompt text is read.
        sensor.authenticationFails();
        idle();
        assertEquals(app.getString(R.string.no_match), text(login, R.id.textView2));
        assertNull(next(login));
        sensor.authenticationSucceeds();
        idle();
        assertEquals(MainActivity.class.getName(), next(login));
    }

    @Test
    public void withoutSensorThePinTextShows() {
        setUp("1234");
        Activity login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
        // No sensor is set up here, so the prompt asks for the PIN alone.
        assertEquals(app.getString(R.string.enter_pin_to_unlock), text(login, R.id.textView2));
    }

    @Test
    public void forgotPinBySecurityQuestion() {
        setUp("1234");
        // Without FROM_PATTERN, the forget screen shows the stored question in editText1 and
        // reveals the PIN after a correct answer.
        Activity forget = Robolectric.buildActivity(Activity_Security_Question_Forget.class).setup().get();
        assertEquals("Pet?", text(forget, R.id.editText1));
        type(forget, R.id.editText2, "Dog");
        forget.findViewById(R.id.TextView02).performClick();
        // A wrong answer shows an alert dialog, and the newest dialog's message is compared with
        // the retry text.
        assertEquals(app.getString(R.string.answer_not_match_try_agan), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(forget, R.id.editText2, "REX");
        forget.findViewById(R.id.TextView02).performClick();
        // Upper-case REX is accepted, and the dialog shows the your_pin_is text, a space, then the
        // stored PIN.
        assertEquals(app.getString(R.string.your_pin_is) + " 1234", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Opens Forgot PIN > e-mail on the login screen, types the address, taps Send, and waits for the result dialog. */
    private Dialog recoverByEmail(String address) throws Exception {
        setUp("1234");
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
        login.findViewById(R.id.TextView01).performClick(); // the menu button, then its one entry, Forgot PIN
        idle();
        // The popup menu opened by the button is the newest window. Its root is walked down
        // through first children until the ListView holding the entries is reached.
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        View menu = windows.get(windows.size() - 1);
        while (!(menu instanceof ListView)) menu = ((android.view.ViewGroup) menu).getChildAt(0);
        ((ListView) menu).performItemClick(((ListView) menu).getChildAt(0), 0, 0);
        // Choosing Forgot PIN opens an alert with a list of recovery options; the first item is
        // the e-mail route this helper follows.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        Dialog email = ShadowDialog.getLatestDialog();
        ((TextView) email.findViewById(R.id.editText1)).setText(address);
        email.findViewById(R.id.Button01).performClick();
        // Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper each
        // time. It stops once the newest dialog is closed or has a textView2, the view that holds
        // the send result.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.textView2) == null; i++) { Thread.sleep(50); idle(); }
        // Returns whatever dialog is newest when the wait ends; callers read its textView2, or the
        // latest toast if the address was refused.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void forgotPinByEmailArrivesAtTheServer() throws Exception {
        // A local GreenMail SMTP server receives what the app sends. The mail.smtp host and port
        // properties set below name the same host and port.
        GreenMail server = new GreenMail(new ServerSetup(3126, "127.0.0.1", "smtp"));
        server.start();
        // Registers the sending account on the server so that its authenticated send is accepted.
        server.setUser("vault.mailer@mail.example", "vault.mailer@mail.example", "YOUR_MAIL_PASSWORD");
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "3126");
        try {
            Dialog done = recoverByEmail("me@example.com");
            // Success is judged by the result text not being the error string.
            assertNotEquals(app.getString(R.string.error_please_try_again), ((TextView) done.findViewById(R.id.textView2)).getText().toString());
            MimeMessage[] got = server.getReceivedMessages();
            assertEquals(1, got.length);
            assertEquals("me@example.com", got[0].getAllRecipients()[0].toString());
            // Exactly one message reaches the stored recipient, and its body contains the stored
            // PIN 1234.
            assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(got[0]).contains("your password is 1234."));
        } finally {
            // Stopped in finally, with both properties cleared, so a failed assertion leaves
            // neither the server running nor the properties set for later tests.
            server.stop();
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
        }
    }

    @Test
    public void forgotPinByEmailRefusesAnotherAddressAndShowsAnErrorWithoutServer() throws Exception {
        // No server is started and the port is set to 1, so the send is expected to fail and the
        // result dialog to show the error text.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "1");
        try {
            Dialog done = recoverByEmail("me@example.com");
            assertEquals(app.getString(R.string.error_please_try_again), ((TextView) done.findViewById(R.id.textView2)).getText().toString());
            // A second pass with an address that differs from the stored one is refused with a
            // toast.
            recoverByEmail("other@example.com");
            assertEquals(app.getString(R.string.email_not_match_try_again), ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
        }
    }

    /**
     * Counts the vault rows stored under a PIN; try-with-resources closes the cursor and finally
     * closes the database, even when counting throws.
     */
    private int rows(String pin) {
        ImageVaultDatabase db = new ImageVaultDatabase(app);
        try (android.database.Cursor c = db.getVaultByPin(pin)) { return c.getCount(); } finally { db.close(); }
    }

    @Test
    public void fakePinDiffersFromRealAndOpensOnlyTheDecoyVault() throws Exception {
        setUp("1234");
        // A fake PIN equal to the real PIN is refused with a toast, and fake_pin stays unset.
        Activity setup = Robolectric.buildActivity(FakePin_Setup_Activity.class).setup().get();
        type(setup, R.id.editText1, "1234");
        type(setup, R.id.editText2, "1234");
        setup.findViewById(R.id.textViewSubmit).performClick();
        assertEquals(app.getString(R.string.choose_different_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs("PASSWORD").getString("fake_pin", ""));
        type(setup, R.id.editText1, "5555");
        type(setup, R.id.editText2, "5555");
        setup.findViewById(R.id.textViewSubmit).performClick();
        assertEquals("5555", prefs("PASSWORD").getString("fake_pin", ""));

        // From here on, background tasks run inline on the thread that starts them, so the folder
        // screen has finished loading by the idle() below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImageVaultDatabase db = new ImageVaultDatabase(app);
        // Each row holds an original path, a vault file name and a PIN: a Camera photo under the
        // real PIN and a Decoy photo under the fake one. Each gets an empty vault file and a
        // _thumb beside it, while the stored vault path has .jpg appended.
        for (String[] row : new String[][]{{"/sdcard/Camera/a.jpg", "a", "1234"}, {"/sdcard/Decoy/b.jpg", "b", "5555"}}) {
            File vault = new File(VaultFileUtils.getHiddenDirPath(), row[1]);
            vault.getParentFile().mkdirs();
            new File(vault.getPath() + "_thumb").createNewFile();
            vault.createNewFile();
            db.insertVault(row[0], vault.getPath() + ".jpg", row[2], "a2V5", "", "0");
        }
        Activity login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
        // Logging in with the fake PIN still opens MainActivity, and the vault then lists only the
        // folder of rows stored under 5555.
        press(login, "5555");
        assertEquals(MainActivity.class.getName(), next(login));
        Activity vault = Robolectric.buildActivity(HiddenPhotosActivityFolders.class).setup().get();
        idle();
        android.widget.GridView folders = vault.findViewById(R.id.gridView1);
        assertEquals(1, folders.getAdapter().getCount());
        // The folder label is the parent directory name of the original path: Decoy, from the row
        // stored under 5555.
        assertEquals("Decoy", ((TextView) folders.getAdapter().getView(0, null, folders).findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void changedPinKeepsTheVault() {
        setUp("1234");
        // LOGIN_PASS is seeded as it would be after a real unlock with 1234.
        prefs("LOGIN").edit().putString("LOGIN_PASS", "1234").commit();
        // One vault row under the old PIN, used to check that a PIN change carries rows over to
        // the new PIN.
        new ImageVaultDatabase(app).insertVault("/a.jpg", "/v/a", "1234", "k", "", "0");
        Activity change = Robolectric.buildActivity(Passcode_Change_Activity.class).setup().get();
        type(change, R.id.editText1, "9876");
        // The confirmation differs from the new PIN, so the first submit leaves the stored PIN at
        // 1234.
        type(change, R.id.EditText01, "9875");
        change.findViewById(R.id.textViewSubmit).performClick();
        assertEquals("1234", prefs("PASSWORD").getString("password", ""));
        type(change, R.id.EditText01, "9876");
        change.findViewById(R.id.textViewSubmit).performClick();
        assertEquals("9876", prefs("PASSWORD").getString("password", ""));
        assertEquals("9876", prefs("LOGIN").getString("LOGIN_PASS", ""));
        // The row now belongs to 9876 and none remain under 1234, so the change re-keys existing
        // rows instead of orphaning them.
        assertEquals(1, rows("9876"));
        assertEquals(0, rows("1234"));
    }

    @Test
    public void changedPinMayNotEqualTheFakePin() {
        setUp("1234");
        // With 5555 stored as the fake PIN, choosing 5555 as the new real PIN is refused with a
        // toast.
        prefs("PASSWORD").edit().putString("fake_pin", "5555").commit();
        Activity change = Robolectric.buildActivity(Passcode_Change_Activity.class).setup().get();
        type(change, R.id.editText1, "5555");
        type(change, R.id.EditText01, "5555");
        change.findViewById(R.id.textViewSubmit).performClick();
        assertEquals(app.getString(R.string.choose_different_from_fake_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", prefs("PASSWORD").getString("password", ""));
        // The refusal also clears the first field and keeps the screen open.
        assertEquals("", text(change, R.id.editText1));
        assertTrue(!change.isFinishing());
    }

    @Test
    public void stealthModeFollowsPatternVisibility() {
        setUp("1234");
        // Any non-empty pattern string is enough to build the confirm screen. pattern_visibility
        // invisible should put the PatternView in stealth mode, and visible should take it out.
        prefs("SETTINGS").edit().putString("pattern", "x").putString("pattern_visibility", "invisible").commit();
        Activity hidden = Robolectric.buildActivity(Confirm_Pattern_Activity.class).setup().get();
        assertTrue(((PatternView) hidden.findViewById(R.id.pl_pattern)).isInStealthMode());
        prefs("SETTINGS").edit().putString("pattern_visibility", "visible").commit();
        Activity shown = Robolectric.buildActivity(Confirm_Pattern_Activity.class).setup().get();
        assertTrue(!((PatternView) shown.findViewById(R.id.pl_pattern)).isInStealthMode());
    }

    @Test
    public void fingerprintUnlocksThePatternScreen() {
        setUp("1234");
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        // Fingerprint unlock also works on the pattern confirm screen, which shows its own prompt
        // in pl_message_text.
        prefs("SETTINGS").edit().putString("fingerprint_supported", "true").putString("pattern", "x").commit();
        Activity confirm = Robolectric.buildActivity(Confirm_Pattern_Activity.class).setup().get();
        assertEquals(app.getString(R.string.use_fingerprint_or_enter_pattern), text(confirm, R.id.pl_message_text));
        sensor.authenticationSucceeds();
        idle();
        assertEquals(MainActivity.class.getName(), next(confirm));
    }

    @Test
    public void fakePinChangeRekeysTheDecoyRows() {
        setUp("1234");
        prefs("PASSWORD").edit().putString("fake_pin", "5555").commit();
        new ImageVaultDatabase(app).insertVault("/b.jpg", "/v/b", "5555", "k", "", "0");
        // Changing the fake PIN moves its rows from 5555 to 6666, just as a real-PIN change moves
        // the real rows.
        Activity change = Robolectric.buildActivity(FakePin_Change_Activity.class).setup().get();
        type(change, R.id.editText1, "6666");
        type(change, R.id.EditText01, "6666");
        change.findViewById(R.id.textViewSubmit).performClick();
        assertEquals("6666", prefs("PASSWORD").getString("fake_pin", ""));
        assertEquals(1, rows("6666"));
        assertEquals(0, rows("5555"));
    }

    @Test
    public void fakePinRemoveGivesTheDecoyPhotosBack() throws Exception {
        setUp("1234");
        prefs("PASSWORD").edit().putString("fake_pin", "5555").commit();
        prefs("LOGIN").edit().putString("LOGIN_PASS", "1234").commit();
        // The photo is encrypted with the app's AES key and written as vault file a, with an
        // unencrypted _thumb copy. A row links it to the fake PIN, the Base64 form of the key and
        // the original path Trip/a.jpg.
        byte[] key = VaultFileUtils.getAesKey(), photo = {1, 2, 3, 4};
        java.io.File vault = new java.io.File(VaultFileUtils.getHiddenDirPath()), back = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Trip/a.jpg");
        vault.mkdirs();
        VaultFileUtils.writeBytesToFile(new java.io.File(vault, "a"), VaultFileUtils.encryptAes(key, photo));
        VaultFileUtils.writeBytesToFile(new java.io.File(vault, "a_thumb"), photo);
        new ImageVaultDatabase(app).insertVault(back.getPath(), vault + "/a.jpg", "5555", android.util.Base64.encodeToString(key, android.util.Base64.DEFAULT), "", "0");
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the background tasks run as they are started
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The handler is called with a null view; the positive button of the dialog it opens
        // starts the removal.
        settings.Fake_PIN_Remove(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", prefs("PASSWORD").getString("fake_pin", ""));
        // Removal decrypts the decoy photo back to its original path byte for byte, clears
        // fake_pin and deletes the rows stored under it.
        assertTrue(Arrays.equals(photo, java.nio.file.Files.readAllBytes(back.toPath())));
        assertEquals(0, rows("5555"));
    }

    @Test
    public void changePinAsksForTheCurrentOneFirst() {
        setUp("1234");
        // Changing the PIN starts at a confirm screen: a wrong current PIN shows an error and
        // starts nothing, and the right one opens Passcode_Change_Activity.
        Activity confirm = Robolectric.buildActivity(Passcode_Confirm_Activity.class).setup().get();
        type(confirm, R.id.editText1, "9999");
        confirm.findViewById(R.id.textViewSubmit).performClick();
        assertEquals(app.getString(R.string.pin_not_match_try_again), text(confirm, R.id.textView1));
        assertNull(next(confirm));
        type(confirm, R.id.editText1, "1234");
        confirm.findViewById(R.id.textViewSubmit).performClick();
        assertEquals(Passcode_Change_Activity.class.getName(), next(confirm));
    }

    @Test
    public void securityQuestionChangeRefusesABlankAnswer() {
        setUp("1234");
        Activity change = Robolectric.buildActivity(Activity_Security_Question_Change.class).setup().get();
        // The change screen is pre-filled with the stored question. A blank answer is refused and
        // leaves the stored question as it was.
        assertEquals("Pet?", text(change, R.id.editText1));
        type(change, R.id.editText1, "Town?");
        type(change, R.id.editText2, "");
        change.findViewById(R.id.TextView02).performClick();
        assertEquals(app.getString(R.string.security_answer_can_not_be_blank), ShadowToast.getTextOfLatestToast());
        assertEquals("Pet?", prefs("pref").getString("question", ""));
        type(change, R.id.editText2, "Oslo");
        change.findViewById(R.id.TextView02).performClick();
        // With a non-blank answer, both the new question and the new answer are stored.
        assertEquals("Town?", prefs("pref").getString("question", ""));
        assertEquals("Oslo", prefs("pref").getString("answer", ""));
    }

    @Test
    public void emailChangeRefusesAnInvalidAddress() {
        setUp("1234");
        Activity change = Robolectric.buildActivity(Settings_Email_Address_Change_Activity.class).setup().get();
        // An invalid address starts an animation on the field and keeps the old address; a valid
        // one is stored and the screen finishes.
        type(change, R.id.editText1, "not-an-address");
        change.findViewById(R.id.textView2).performClick();
        assertNotEquals(null, change.findViewById(R.id.editText1).getAnimation());
        assertEquals("me@example.com", prefs("SETTINGS").getString("email_address", ""));
        type(change, R.id.editText1, "new@example.com");
        change.findViewById(R.id.textView2).performClick();
        assertEquals("new@example.com", prefs("SETTINGS").getString("email_address", ""));
        assertTrue(change.isFinishing());
    }
}
