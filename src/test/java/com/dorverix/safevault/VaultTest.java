/*
 * Exercises the gallery side of the app under Robolectric: the main screen's folder grid, user
 * name and picture, rate prompt and drawer; hiding photos from a folder or the viewer; browsing,
 * renaming, deleting and unhiding vault photos; and the settings actions that bring them back.
 * Before each test, setUp writes real JPEGs under emulated external storage, makes background
 * tasks run inline and sets LOGIN_PASS to 1234. The effects of hiding are checked on disk (an
 * encrypted file plus a name_thumb per photo), in the vault rows (original path in column 1, PIN
 * in column 3) and, after unhide, in the original bytes.
 */
package com.dorverix.safevault;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import com.dorverix.safevault.more.More_Activity;
import com.dorverix.safevault.settings.Alerts_Failed_Login_Activity;
import com.dorverix.safevault.settings.SettingsActivity;
import com.dorverix.safevault.utils.ImageVaultDatabase;
import com.dorverix.safevault.utils.VaultFileUtils;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Gallery and vault: folders, user name and picture, rate prompt, drawer; hide, view, rename, delete; vault, unhide. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * ext is the emulated external storage root; one and two share DCIM/Camera, while sea sits
     * alone in Pictures/Beach with an orientation tag.
     */
    private File ext, one, two, sea;

    @Before
    public void setUp() throws Exception {
        // HostServices.install() runs before any activity is built; the gallery-picker tests take
        // content URIs from its MediaImages.uriOf.
        HostServices.install();
        // The storage permission is granted on the shadow application so activities find it
        // already given.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work runs to its end at once
        ext = Environment.getExternalStorageDirectory();
        // one and two give Camera two photos and sea gives Beach one, which the main-grid test
        // reads back as Beach 1 and Camera 2.
        one = photo(new File(ext, "DCIM/Camera/one.jpg"), 0);
        two = photo(new File(ext, "DCIM/Camera/two.jpg"), 0);
        sea = photo(new File(ext, "Pictures/Beach/sea.jpg"), 6);
        // Photos hidden in these tests are stored under this PIN unless a test changes LOGIN_PASS.
        app.getSharedPreferences("LOGIN", 0).edit().putString("LOGIN_PASS", "1234").commit();
        new File(VaultFileUtils.getHiddenDirPath()).mkdirs(); // made by MainActivity on the way in
    }

    /** A real 160x80 JPEG, with an EXIF orientation when orientation is not 0. */
    private static File photo(File f, int orientation) throws Exception {
        // Pixel colours come from position and file-name length. Names of equal length give
        // identical pictures: one.jpg and two.jpg both get blue 7 × 20 = 140, and every channel
        // stays within 0 to 255.
        BufferedImage image = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++) for (int y = 0; y < 80; y++) image.setRGB(x, y, new Color(x, y * 3, f.getName().length() * 20).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoded as a plain JPEG in memory so an Exif segment can be spliced in before it is
        // written.
        ImageIO.write(image, "jpg", out);
        byte[] jpeg = out.toByteArray();
        if (orientation != 0) { // an APP1 Exif segment with one IFD entry: Orientation
            byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                    0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
            ByteArrayOutputStream with = new ByteArrayOutputStream();
            // The segment goes right after the first two bytes, the JPEG start-of-image marker, so
            // it comes before every segment the encoder wrote.
            with.write(jpeg, 0, 2); with.write(app1); with.write(jpeg, 2, jpeg.length - 2);
            jpeg = with.toByteArray();
        }
        // Parent folders are created first, so a photo can be placed in any new folder under
        // external storage.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), jpeg);
        return f;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Depth-first search for the first TextView (buttons included) whose text equals the label
     * exactly; returns null when nothing matches.
     */
    private static View byText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = byText(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns every vault row regardless of PIN; callers close the cursor.
     */
    private Cursor rows() { return new ImageVaultDatabase(app).getAllVaults(); }

    // ---- 1. main screen ----

    @Test
    public void mainScreenListsFoldersByNameWithCountsAndKeepsANonBlankName() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        GridView grid = main.findViewById(R.id.gridView1);
        List<String> folders = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            folders.add(((TextView) cell.findViewById(R.id.textView1)).getText() + " " + ((TextView) cell.findViewById(R.id.textViewcount)).getText());
        }
        // Folders come sorted by name, each with its photo count.
        assertEquals(Arrays.asList("Beach 1", "Camera 2"), folders);

        // Tapping the name opens a dialog; an empty name is refused with a toast and the dialog
        // stays open.
        main.findViewById(R.id.textViewName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("");
        dialog.findViewById(R.id.Button01).performClick();
        assertEquals("Name can not be blank", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editText1)).setText("Alice");
        dialog.findViewById(R.id.Button01).performClick();
        // A non-blank name is saved under user_name and shown on the main screen at once.
        assertEquals("Alice", app.getSharedPreferences("SETTINGS", 0).getString("user_name", ""));
        assertEquals("Alice", ((TextView) main.findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPictureIsTurnedUprightByItsExifOrientation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers request code 2 with a picked image, as if the gallery had returned it.
        shadowOf(main).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(HostServices.MediaImages.uriOf(sea)));
        // The picture is stored Base64-encoded under user_pic and decoded here to check its size.
        byte[] png = Base64.decode(app.getSharedPreferences("SETTINGS", 0).getString("user_pic", ""), Base64.DEFAULT);
        Bitmap pic = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(75, pic.getWidth()); // 160x80 scaled to 150x75, then turned 90 degrees
        assertEquals(150, pic.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUnreadableGalleryPictureLeavesTheUserPictureAsItWas() throws Exception {
        File bad = new File(ext, "Pictures/Beach/bad.jpg");
        // The file has a .jpg name but text content, so decoding fails and user_pic stays unset.
        Files.write(bad.toPath(), "not a picture".getBytes());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(HostServices.MediaImages.uriOf(bad)));
        assertEquals("", app.getSharedPreferences("SETTINGS", 0).getString("user_pic", ""));
    }

    @Test
    public void ratePromptShowsOnTheEleventhLaunchUntilNever() {
        // The counter starts at 9. The first launch raises it to 10 without a prompt; the next
        // launch shows the rate dialog and resets the counter to 0.
        app.getSharedPreferences("RATE_APP", 0).edit().putInt("rate_app_count", 9).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(10, app.getSharedPreferences("RATE_APP", 0).getInt("rate_app_count", 0));
        assertNull(ShadowDialog.getLatestDialog());

        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(0, app.getSharedPreferences("RATE_APP", 0).getInt("rate_app_count", -1));
        // TextView03 stores NEVER. After that, a counter of 10 brings up no new dialog, so the
        // newest dialog is still the old one.
        rate.findViewById(R.id.TextView03).performClick();
        assertEquals("NEVER", app.getSharedPreferences("RATE_APP", 0).getString("rate_app", ""));
        app.getSharedPreferences("RATE_APP", 0).edit().putInt("rate_app_count", 10).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void everyDrawerEntryOpensItsScreenOrIntent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View drawer = main.findViewById(R.id.drawer_layout);
        byText(drawer, "Vault").performClick(); // an empty vault says so
        Dialog empty = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.no_images_found_in_vault), ((TextView) empty.findViewById(android.R.id.message)).getText().toString());
        // Each drawer label paired with what it must start: an activity class, or, for the e-mail
        // and upgrade entries, the action of an implicit intent.
        String[][] entries = {{"Fake icon", Activity_Fake_Icon.class.getName()}, {"Hide app icon", Activity_Hide_App_Icon.class.getName()},
                {"Intruder selfies", Alerts_Failed_Login_Activity.class.getName()}, {"Settings", SettingsActivity.class.getName()},
                {"More", More_Activity.class.getName()}, {"Email us", Intent.ACTION_CHOOSER}, {"Upgrade to Pro", Intent.ACTION_VIEW}};
        for (String[] entry : entries) {
            byText(drawer, entry[0]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            // The label is the assertion message, so a failure names the entry.
            assertEquals(entry[0], entry[1], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
        }
        // Exit finishes the main activity.
        byText(drawer, "Exit").performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void vaultEntryOpensHiddenFoldersWhenThisPinHasRows() {
        // A row under the login PIN 1234 makes the Vault entry open the hidden folders instead of
        // the empty-vault message.
        new ImageVaultDatabase(app).insertVault(one.getPath(), VaultFileUtils.getHiddenDirPath() + "/one.jpg", "1234", "k", "", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.Vault(null);
        assertEquals(HiddenPhotosActivityFolders.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 2. hide from a folder ----

    @Test
    public void hidingSelectedPhotosEncryptsThemIntoTheVaultUnderTheLoginPin() throws Exception {
        byte[] original = Files.readAllBytes(one.toPath());
        FolderDetailsActivity folder = Robolectric.buildActivity(FolderDetailsActivity.class,
                new Intent().putExtra("PATH", one.getParent())).setup().get();
        idle();
        GridView grid = folder.findViewById(R.id.gridView1);
        // The Camera folder holds one and two.
        assertEquals(2, grid.getAdapter().getCount());
        grid.setItemChecked(0, true); // as a long press does: selection mode with the first photo
        grid.setItemChecked(1, true);
        // Looked up from the decor view so that the selection-mode action bar is searched too.
        folder.getWindow().getDecorView().findViewById(R.id.hide).performClick();
        idle();

        // Hiding removes both originals. It leaves an encrypted file named by the base name
        // without extension, plus an unencrypted _thumb, and adds one row per photo.
        assertFalse(one.exists());
        assertFalse(two.exists());
        File vault = new File(VaultFileUtils.getHiddenDirPath());
        assertTrue(new File(vault, "one_thumb").exists());
        // Decrypting the vault file with the app key gives back the original bytes.
        byte[] clear = VaultFileUtils.decryptAes(VaultFileUtils.getAesKey(), Files.readAllBytes(new File(vault, "one").toPath()));
        assertArrayEquals(original, clear);
        try (Cursor c = rows()) {
            assertEquals(2, c.getCount());
            while (c.moveToNext()) assertEquals("1234", c.getString(3));
        }
    }

    /** Hides the photos through the folder screen's own selection and Hide action, as a user does. */
    private void hide(File... photos) {
        // Only the first photo's folder is opened, so every photo passed must sit in that same
        // folder.
        FolderDetailsActivity folder = Robolectric.buildActivity(FolderDetailsActivity.class,
                new Intent().putExtra("PATH", photos[0].getParent())).setup().get();
        idle();
        GridView grid = folder.findViewById(R.id.gridView1);
        // Each grid cell shows its file path in textViewPaths; cells whose path is among the given
        // photos are checked.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (Arrays.asList(photos).contains(new File(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.textViewPaths)).getText().toString())))
                grid.setItemChecked(i, true); // the first check opens selection mode, as a long press does
        folder.getWindow().getDecorView().findViewById(R.id.hide).performClick();
        idle();
    }

    /** Taps the button a label belongs to. */
    private static void tap(Activity activity, String label) {
        // The label may sit on a child that is not clickable, so parents are climbed until a
        // clickable one is found. If no view has the label, byText returns null and this line
        // throws.
        View v = byText(activity.getWindow().getDecorView(), label);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Drains the main looper so that dialogs and work started by the tap are in place before
        // the caller looks.
        idle();
    }

    // ---- 3. photo viewer ----

    @Test
    public void viewerRenameRefusesAnExistingNameThenRenamesAndDeletes() {
        // The viewer gets the paths in LIST and opens at POSITION 0, which is one.jpg.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, new Intent()
                .putStringArrayListExtra("LIST", new ArrayList<>(Arrays.asList(one.getPath(), two.getPath()))).putExtra("POSITION", 0)).setup().get();
        tap(viewer, "Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("two.jpg");
        // button2 confirms the rename. A name already taken in the folder is refused with a toast,
        // and the file stays as it was.
        rename.findViewById(R.id.button2).performClick();
        assertEquals(viewer.getString(R.string.name_already_exists_in_the_folder_please_rename_file), ShadowToast.getTextOfLatestToast());
        assertTrue(one.exists());

        tap(viewer, "Rename");
        rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("uno.jpg");
        rename.findViewById(R.id.button2).performClick();
        File uno = new File(one.getParent(), "uno.jpg");
        // uno.jpg now exists and one.jpg does not, so the viewer renames in place.
        assertTrue(uno.exists() && !one.exists());

        // Delete asks for confirmation first; the positive button removes the current photo, now
        // uno.jpg, and leaves two.jpg.
        tap(viewer, "Delete");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(uno.exists());
        assertTrue(two.exists());
    }

    @Test
    public void viewerSharesTheShownPhotoAsAContentUriTheReceiverCanRead() throws Exception {
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, new Intent()
                .putStringArrayListExtra("LIST", new ArrayList<>(Arrays.asList(one.getPath(), two.getPath()))).putExtra("POSITION", 1)).setup().get();
        // ImageView03 shares the photo. The started intent is a chooser that wraps the send intent
        // in EXTRA_INTENT.
        viewer.findViewById(R.id.ImageView03).performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The read grant lets the receiving app open the content URI without storage permission of
        // its own.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor c = app.getContentResolver().query(stream, null, null, null, null)) { // the file the receiver reads
            assertTrue(c.moveToFirst());
            assertEquals("two.jpg", c.getString(c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(two.length(), c.getLong(c.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
    }

    @Test
    public void viewerHidesTheShownPhotoUnderTheLoginPin() throws Exception {
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, new Intent()
                .putStringArrayListExtra("LIST", new ArrayList<>(Arrays.asList(one.getPath(), two.getPath()))).putExtra("POSITION", 1)).setup().get();
        // Hides the page at POSITION 1, two.jpg; one.jpg stays where it is.
        tap(viewer, "Hide");
        assertFalse(two.exists());
        assertTrue(one.exists());
        try (Cursor c = rows()) {
            assertTrue(c.moveToFirst());
            // Column 1 holds the original path and column 3 the PIN.
            assertEquals(two.getPath(), c.getString(1));
            assertEquals("1234", c.getString(3));
        }
        assertTrue(new File(VaultFileUtils.getHiddenDirPath(), "two_thumb").exists());
    }

    @Test
    public void aPhotoWhoseNameTheVaultHoldsIsSkippedAndStays() throws Exception {
        // Two photos named red.jpg in different folders. Vault files are named by base name, so
        // the second one cannot be stored next to the first.
        File camera = photo(new File(ext, "DCIM/Camera/red.jpg"), 0), trips = photo(new File(ext, "Pictures/Trips/red.jpg"), 6);
        byte[] kept = Files.readAllBytes(trips.toPath());
        hide(camera);
        hide(trips);
        // The folder route refuses with a toast, and the viewer route below must refuse in the
        // same way.
        assertEquals(app.getString(R.string.file_name_already_exists), ShadowToast.getTextOfLatestToast());
        // Reset so the later toast check cannot pass on the folder screen's earlier toast.
        ShadowToast.reset();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, new Intent()
                .putStringArrayListExtra("LIST", new ArrayList<>(Arrays.asList(trips.getPath()))).putExtra("POSITION", 0)).setup().get();
        tap(viewer, "Hide");
        assertEquals(app.getString(R.string.file_name_already_exists), ShadowToast.getTextOfLatestToast());
        // The refused photo keeps its bytes, and only the Camera row exists.
        assertArrayEquals(kept, Files.readAllBytes(trips.toPath()));
        try (Cursor c = rows()) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(camera.getPath(), c.getString(1));
        }
    }

    // ---- 4. vault ----

    @Test
    public void vaultShowsHiddenFoldersAndUnhideRestoresTheOriginalsByteForByte() throws Exception {
        byte[] first = Files.readAllBytes(one.toPath()), second = Files.readAllBytes(two.toPath());
        hide(one, two);
        HiddenPhotosActivityFolders folders = Robolectric.buildActivity(HiddenPhotosActivityFolders.class).setup().get();
        idle();
        GridView grid = folders.findViewById(R.id.gridView1);
        // Both photos come from DCIM/Camera, so there is one hidden folder, named after the
        // original parent.
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Camera", ((TextView) cell.findViewById(R.id.textView1)).getText().toString());
        // Clicking the cell starts the photo grid with PATH set to the original folder, and that
        // intent is used to build the next activity.
        grid.performItemClick(cell, 0, 0);
        Intent open = shadowOf(folders).getNextStartedActivity();
        assertEquals(one.getParent(), open.getStringExtra("PATH"));

        HiddenPhotosActivity hidden = Robolectric.buildActivity(HiddenPhotosActivity.class, open).setup().get();
        idle();
        GridView photos = hidden.findViewById(R.id.gridView1);
        assertEquals(2, photos.getAdapter().getCount());
        photos.setItemChecked(0, true);
        photos.setItemChecked(1, true);
        // Unhiding both restores the exact original bytes, removes both rows and leaves the hidden
        // directory empty, thumbs included.
        hidden.getWindow().getDecorView().findViewById(R.id.unhide).performClick();
        idle();
        assertArrayEquals(first, Files.readAllBytes(one.toPath()));
        assertArrayEquals(second, Files.readAllBytes(two.toPath()));
        try (Cursor c = rows()) { assertEquals(0, c.getCount()); }
        assertEquals(0, new File(VaultFileUtils.getHiddenDirPath()).list().length);
    }

    @Test
    public void unhidingOnePhotoLeavesTheOthersWithTheirOwnOrientation() throws Exception {
        // tre carries orientation 6, which the hidden grid records as 90; one and two record 0.
        File tre = photo(new File(ext, "DCIM/Camera/tre.jpg"), 6);
        hide(one);
        hide(tre);
        hide(two);
        HiddenPhotosActivity hidden = Robolectric.buildActivity(HiddenPhotosActivity.class, new Intent().putExtra("PATH", one.getParent())).setup().get();
        idle();
        // In this test, the lists follow the order of hiding: one, tre, two.
        assertEquals(Arrays.asList("0", "90", "0"), hidden.orientations);
        ((GridView) hidden.findViewById(R.id.gridView1)).setItemChecked(2, true);
        // Unhiding index 2, two.jpg, must remove exactly that entry from both lists, leaving one
        // with 0 and tre with 90.
        hidden.getWindow().getDecorView().findViewById(R.id.unhide).performClick();
        idle();
        assertTrue(two.exists());
        assertEquals(Arrays.asList(one.getPath(), tre.getPath()), hidden.originalPaths);
        assertEquals(Arrays.asList("0", "90"), hidden.orientations);
    }

    // ---- 5. hidden viewer ----

    @Test
    public void hiddenViewerRenamesRefusingTakenNamesDeletesAndUnhides() throws Exception {
        // Originals are kept by path, because which photo the viewer opens on is read from the
        // intent below.
        java.util.Map<String, byte[]> original = new java.util.HashMap<>();
        for (File f : new File[]{one, two}) original.put(f.getPath(), Files.readAllBytes(f.toPath()));
        hide(one, two);
        HiddenPhotosActivity hidden = Robolectric.buildActivity(HiddenPhotosActivity.class, new Intent().putExtra("PATH", one.getParent())).setup().get();
        idle();
        GridView photos = hidden.findViewById(R.id.gridView1);
        // Opens the viewer on whichever photo sits at grid index 0; shown and other below handle
        // either case.
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        Intent open = shadowOf(hidden).getNextStartedActivity();
        ImageViewerActivityForHiddenImages viewer = Robolectric.buildActivity(ImageViewerActivityForHiddenImages.class, open).setup().get();
        idle();
        // LIST2 holds the original paths, and the first one is the photo shown.
        String shown = open.getStringArrayListExtra("LIST2").get(0), other = shown.equals(one.getPath()) ? two.getPath() : one.getPath();
        File vault = new File(VaultFileUtils.getHiddenDirPath());

        tap(viewer, "Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText(new File(other).getName().replace(".jpg", ""));
        // Renaming to the other photo's base name is refused. Renaming to dos renames both the
        // vault file and its _thumb.
        rename.findViewById(R.id.button2).performClick();
        assertTrue(ShadowToast.showedToast(viewer.getString(R.string.file_name_already_exists)));
        tap(viewer, "Rename");
        rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("dos");
        rename.findViewById(R.id.button2).performClick();
        assertTrue(new File(vault, "dos").exists() && new File(vault, "dos_thumb").exists());

        // After confirmation, the vault file and its row are removed, leaving one row.
        tap(viewer, "Delete");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(vault, "dos").exists());
        try (Cursor c = rows()) { assertEquals(1, c.getCount()); }

        tap(viewer, "Unhide"); // the one left
        // The remaining photo returns to its original path byte for byte, and no rows are left.
        assertArrayEquals(original.get(other), Files.readAllBytes(new File(other).toPath()));
        try (Cursor c = rows()) { assertEquals(0, c.getCount()); }
    }

    @Test
    public void hiddenViewerRenamesInAFolderNamedLikeThePhotoAndUnhidesOnTheUiThread() throws Exception {
        File dev = photo(new File(ext, "DCIM/Camera/dev.jpg"), 0); // the vault folder ".devlaniint" holds "dev"
        byte[] original = Files.readAllBytes(dev.toPath());
        hide(dev, one);
        ImageViewerActivityForHiddenImages viewer = openHidden(0);
        File vault = new File(VaultFileUtils.getHiddenDirPath());
        // imagePaths holds vault paths with .jpg appended; turning to dev's page makes it the
        // current page for the rename.
        viewer.viewPager.setCurrentItem(viewer.imagePaths.indexOf(vault + "/dev.jpg"), false); // the user turns to dev.jpg
        idle();

        tap(viewer, "Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("x");
        rename.findViewById(R.id.button2).performClick();
        // The rename reports success and renames both the vault file and its thumb.
        assertEquals(viewer.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(vault, "x").exists() && new File(vault, "x_thumb").exists());

        // the decrypting runs on a thread of its own while the UI thread lays the pager out
        ShadowPausedAsyncTask.overrideExecutor(r -> { Thread t = new Thread(r); t.start(); try { t.join(); } catch (InterruptedException e) { throw new RuntimeException(e); } });
        // Hide_Image unhides the current photo. Its work runs on another thread and is joined; the
        // pager is then measured at 480×800 and the main queue drained, as a layout pass would.
        viewer.Hide_Image(null);
        viewer.viewPager.requestLayout();
        viewer.viewPager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        idle();
        // The original bytes come back under the new name x.jpg in dev's folder, and one page
        // remains in the pager.
        assertArrayEquals(original, Files.readAllBytes(new File(dev.getParent(), "x.jpg").toPath()));
        assertEquals(1, viewer.viewPager.getAdapter().getCount());
    }

    /** Opens the hidden viewer on the photo at a position of the Camera folder's hidden grid. */
    private ImageViewerActivityForHiddenImages openHidden(int position) {
        // The grid position is also passed as the click position; the intent the grid starts is
        // used to build the viewer.
        HiddenPhotosActivity hidden = Robolectric.buildActivity(HiddenPhotosActivity.class, new Intent().putExtra("PATH", one.getParent())).setup().get();
        idle();
        GridView photos = hidden.findViewById(R.id.gridView1);
        photos.performItemClick(photos.getAdapter().getView(position, null, photos), position, 0);
        ImageViewerActivityForHiddenImages viewer = Robolectric.buildActivity(ImageViewerActivityForHiddenImages.class, shadowOf(hidden).getNextStartedActivity()).setup().get();
        idle();
        return viewer;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hiddenViewerKeepsEachPagesBitmapAndShowsAnUnreadablePhotoBlank() throws Exception {
        File three = photo(new File(ext, "DCIM/Camera/three.jpg"), 0), four = photo(new File(ext, "DCIM/Camera/four.jpg"), 6);
        hide(one, two, three, four);
        // Starts on position 3, four.jpg.
        android.support.v4.view.ViewPager pager = openHidden(3).findViewById(R.id.viewpager);
        pager.setCurrentItem(2, false);
        idle();
        pager.setCurrentItem(1, false); // page 0 loads while page 3 goes
        idle();
        // Every child the pager still holds must show a bitmap that is not recycled.
        for (int i = 0; i < pager.getChildCount(); i++)
            assertFalse(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) pager.getChildAt(i).findViewById(R.id.imageView1)).getDrawable()).getBitmap().isRecycled());

        // stored files that cannot be read, do not decrypt, or decrypt to no picture (turned or not): each page ends blank
        File vault = new File(VaultFileUtils.getHiddenDirPath());
        // one becomes a directory, two becomes five zero bytes, and three and four hold encrypted
        // text; four was hidden with an orientation tag.
        assertTrue(new File(vault, "one").delete() && new File(vault, "one").mkdir());
        Files.write(new File(vault, "two").toPath(), new byte[5]);
        for (String name : new String[]{"three", "four"})
            Files.write(new File(vault, name).toPath(), VaultFileUtils.encryptAes(VaultFileUtils.getAesKey(), "no picture".getBytes()));
        ShadowPausedAsyncTask.overrideExecutor(r -> { // a page's load on its own thread, which must end
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
            // The thread is a daemon so a load that hangs cannot keep the JVM running; join waits
            // at most ten seconds.
            try { t.join(10000); } catch (InterruptedException e) { throw new RuntimeException(e); }
            assertFalse("a page's load never ends", t.isAlive());
        });
        pager = openHidden(0).findViewById(R.id.viewpager);
        // Every page is visited; each child the pager holds must end with its progress bar gone
        // and no drawable.
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                assertEquals(View.GONE, pager.getChildAt(i).findViewById(R.id.progressBar1).getVisibility());
                assertNull(((android.widget.ImageView) pager.getChildAt(i).findViewById(R.id.imageView1)).getDrawable());
            }
        }
    }

    // ---- 6. settings ----

    @Test
    public void unhideAllWithTheFakePinRestoresOnlyTheDecoyPhotos() throws Exception {
        hide(one); // under the real PIN 1234
        // With LOGIN_PASS switched to the fake PIN 9999, the next hide stores two under 9999.
        app.getSharedPreferences("LOGIN", 0).edit().putString("LOGIN_PASS", "9999").commit();
        app.getSharedPreferences("PASSWORD", 0).edit().putString("fake_pin", "9999").commit();
        hide(two); // under the fake PIN
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // Unhide All, run while the fake PIN is logged in, restores only the rows under that PIN;
        // the real-PIN row for one stays.
        settings.Unhide_All(null);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(two.exists());
        assertFalse(one.exists());
        try (Cursor c = rows()) { assertTrue(c.moveToFirst()); assertEquals("1234", c.getString(3)); assertEquals(1, c.getCount()); }
    }

    @Test
    public void restoreLostImagesDecryptsEveryVaultFileIntoSafeVault() throws Exception {
        byte[] first = Files.readAllBytes(one.toPath());
        hide(one);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // After confirmation, the vault file is decrypted into Safe Vault/one.jpg on external
        // storage, and the hidden directory ends up empty.
        settings.Restore_Data(null);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(first, Files.readAllBytes(new File(ext, "Safe Vault/one.jpg").toPath()));
        assertEquals(0, new File(VaultFileUtils.getHiddenDirPath()).list().length);
    }
}
