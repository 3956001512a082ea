/*
 * Full-screen pager viewer for vault images, fed by five parallel string lists and a start index
 * taken from the launching intent's extras. The same index in each list describes one image: its
 * vault path, its original path, a Base64 AES key, an old URI and an orientation. Every delete and
 * unhide must remove that index from all five lists, and rename replaces it in the first two, so
 * the lists stay aligned for the pager. Delete and rename work on plain files when the vault path
 * lies under external storage, and otherwise through DocumentFile entries in the tree URI from
 * VaultFileUtils. Unhide runs in DecryptImageTask. After each successful change the
 * ImageVaultDatabase is updated, the adapter is notified, and the viewer closes once no images
 * remain.
 */
package com.dorverix.safevault;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dorverix.safevault.utils.ImageVaultDatabase;
import com.dorverix.safevault.utils.VaultFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ImageViewerActivityForHiddenImages extends AppCompatActivity {

    /**
     * Vault path of each image, with extension; the encrypted file on disk is this path with the
     * extension stripped, and its thumbnail is that plus "_thumb".
     */
    ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Path each image is restored to on unhide, aligned by index with imagePaths.
     */
    ArrayList<String> originalPaths = new ArrayList<String>();
    /**
     * Base64 text of each image's AES key, decoded to bytes just before decryption.
     */
    ArrayList<String> encryptionKeys = new ArrayList<String>();
    ArrayList<String> oldUris = new ArrayList<String>();
    ArrayList<String> orientations = new ArrayList<String>();
    ViewPager viewPager;
    String imageName;
    ImagePagerAdapter pagerAdapter;
    /**
     * Start index from the intent, used for the pager's first page; the task and the delete and
     * rename methods take their own index parameter instead.
     */
    int position = 0;
    /**
     * Directory that holds the encrypted files on the external-storage path; the decrypt step
     * reads its input from here by extensionless file name.
     */
    String hiddenDirectory = "";
    String sdCardHiddenPath = "";
    static RelativeLayout menuLayout, menuLayoutTop;
    ImageVaultDatabase dbHelper;
    /**
     * Shared by deleteImage and renameImage with their dialog callbacks, which read it after the
     * dialog is answered rather than when it was built.
     */
    String currentPath = "";
    /**
     * Result flag shared by the delete and rename callbacks; each flow resets it to false before
     * it opens its dialog.
     */
    boolean operationSucceeded = false;
    TextView titleView;
    private InterstitialAd interstitialAd;

    /**
     * The listener shows the ad as soon as it finishes loading, so one ad is requested and shown
     * each time onCreate runs.
     */
    private void loadInterstitialAd() {

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(
                R.string.ads_interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                showInterstitialAd();
            }
        });

    }

    private void showInterstitialAd() {

        // Showing is guarded by isLoaded, so a call made before loading completes does nothing.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

    }

    // To Delete Image..//
    public void Delete_Image(View view) {

        // Acts on the page currently shown, not on the start index passed in the intent.
        deleteImage(viewPager.getCurrentItem());
    }

    // To Unhide Image..//
    public void Hide_Image(View view) {

        // Starts an asynchronous decrypt of the current page; the task keeps that index for its
        // whole run.
        new DecryptImageTask(viewPager.getCurrentItem()).execute();
    }

    // To Rename Image..//
    public void Rename_Image(View view) {

        renameImage(viewPager.getCurrentItem());
    }

    // TO DELETE IMAGE...//
    public void deleteImage(final int position) {

        // Reset so a result left over from an earlier delete or rename cannot carry into this one.
        operationSucceeded = false;

        currentPath = imagePaths.get(position);

        // For "/x/.v/cat.jpg" the file name is "cat.jpg" and imageName becomes "cat", which is
        // both the dialog label and the DocumentFile entry name looked up below.
        imageName = currentPath.substring(currentPath.lastIndexOf("/") + 1,
                currentPath.length());
        imageName = imageName.substring(0, imageName.lastIndexOf("."));

        new AlertDialog.Builder(this)
                .setTitle(
                        getResources().getString(R.string.delete_image))
                .setMessage(
                        getResources().getString(
                                R.string.are_you_sure_you_want_to_delete)
                                + " " + imageName + " ?")
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                final ProgressDialog progressDialog = new ProgressDialog(
                                        ImageViewerActivityForHiddenImages.this);
                                progressDialog.setTitle(getResources().getString(
                                        R.string.deleting_image));
                                progressDialog.show();

                                // The branch is chosen by whether the vault path contains the
                                // external storage root; a match uses java.io.File, and anything
                                // else goes through the document tree.
                                if (currentPath.contains(""
                                        + Environment
                                        .getExternalStorageDirectory())) {


                                    // Deletes the extensionless encrypted file and then its
                                    // thumbnail; the && short-circuits, so the thumbnail is left
                                    // in place when the main delete fails.
                                    operationSucceeded = new File(currentPath.substring(0,
                                            currentPath.lastIndexOf("."))).delete();
                                    operationSucceeded = operationSucceeded && new File(currentPath.substring(0,
                                            currentPath.lastIndexOf(".")) + "_thumb").delete();


                                } else {

                                    // Looks up the hidden folder by name inside the granted tree,
                                    // then the image and its thumbnail. A missing thumbnail still
                                    // counts as success, but the image entry itself must exist.
                                    Uri newUri = VaultFileUtils.getHiddenUri(ImageViewerActivityForHiddenImages.this);
                                    android.support.v4.provider.DocumentFile parentDoc = android.support.v4.provider.DocumentFile.fromTreeUri(ImageViewerActivityForHiddenImages.this, newUri).findFile(VaultFileUtils.hiddenExtName);
                                    android.support.v4.provider.DocumentFile imageFile = parentDoc.findFile(imageName);
                                    android.support.v4.provider.DocumentFile thumbFile = parentDoc.findFile(imageName + "_thumb");

                                    operationSucceeded = imageFile.delete();
                                    operationSucceeded = operationSucceeded && (thumbFile == null || thumbFile.delete());

                                }

                                if (operationSucceeded) {

                                    // The database row is removed by vault path before the lists
                                    // shrink, because after the removals the same index names a
                                    // different image.
                                    dbHelper
                                            .deleteVaultByNewPath(imagePaths
                                                    .get(position));
                                    // Removes the same index from all five lists so they stay
                                    // aligned, then refreshes the pager.
                                    imagePaths.remove(position);
                                    originalPaths.remove(position);
                                    encryptionKeys.remove(position);
                                    oldUris.remove(position);
                                    orientations.remove(position);
                                    pagerAdapter.notifyDataSetChanged();

                                    Toast.makeText(
                                            ImageViewerActivityForHiddenImages.this,
                                            getResources().getString(
                                                    R.string.image_deleted),
                                            Toast.LENGTH_LONG).show();

                                    // Passes the vault path to the media scanner, flagged true,
                                    // after the files are gone.
                                    VaultFileUtils.scanMediaFile(getContentResolver(), ImageViewerActivityForHiddenImages.this, currentPath, true);


                                    // Closes the viewer once the last image has been deleted.
                                    if (imagePaths.size() == 0) {
                                        onBackPressed();
                                    }
                                } else {
                                    Toast.makeText(
                                            ImageViewerActivityForHiddenImages.this,
                                            getResources()
                                                    .getString(
                                                            R.string.unable_to_delete_image),
                                            Toast.LENGTH_LONG).show();
                                }

                                // Everything runs in the dialog's click callback on the UI thread,
                                // so the progress dialog is dismissed in the same pass that showed
                                // it.
                                progressDialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // do nothing
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    // TO RENAME IMAGE
    public void renameImage(final int position) {

        operationSucceeded = false;

        // Worked example: for "/x/.v/cat.jpg", currentPath is "/x/.v/cat", currentName is "cat",
        // imageExt is ".jpg" and parentPath is "/x/.v/".
        currentPath = imagePaths.get(position).substring(
                0,
                imagePaths.get(position).lastIndexOf("."));
        // The name is shown in the edit box without its extension; the extension is kept apart and
        // appended again to both stored paths.
        final String currentName = currentPath.substring(
                currentPath.lastIndexOf("/") + 1, currentPath.length());

        final String imageExt = imagePaths.get(position).substring(
                imagePaths.get(position).lastIndexOf("."),
                imagePaths.get(position).length());
        final String parentPath = currentPath
                .substring(0, currentPath.lastIndexOf("/") + 1);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rename_image);
        dialog.setTitle(getResources().getString(R.string.rename_image));
        final EditText text = (EditText) dialog.findViewById(R.id.editText1);
        Button button1 = (Button) dialog.findViewById(R.id.button1);
        Button button2 = (Button) dialog.findViewById(R.id.button2);
        text.setText(currentName);

        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final String newName = text.getText().toString();

                // A blank name skips the rename, but the dialog is still dismissed below.
                if (text.getText().toString().equals("")) {
                    Toast.makeText(
                            ImageViewerActivityForHiddenImages.this,
                            getResources().getString(
                                    R.string.name_can_not_be_blank),
                            Toast.LENGTH_LONG).show();
                } else {


                    if (currentPath.contains(""
                            + Environment.getExternalStorageDirectory())) {


                        // Checks for a clash against the new extensionless name in the vault
                        // folder. On a clash operationSucceeded stays false, so the failure toast
                        // follows the clash toast.
                        if (new File(parentPath + text.getText().toString()).exists()) {

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(
                                            ImageViewerActivityForHiddenImages.this,
                                            getResources().getString(
                                                    R.string.file_name_already_exists),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {


                            // Renames the encrypted file and then its thumbnail; the thumbnail
                            // rename runs only when the first succeeds.
                            operationSucceeded = new File(currentPath)
                                    .renameTo(new File(
                                            parentPath + text.getText().toString()));
                            operationSucceeded = operationSucceeded && new File(currentPath + "_thumb")
                                    .renameTo(new File(
                                            parentPath + text.getText().toString()
                                                    + "_thumb"));
                        }

                    } else {

                        Uri newUri = VaultFileUtils.getHiddenUri(ImageViewerActivityForHiddenImages.this);
                        android.support.v4.provider.DocumentFile parentDoc = android.support.v4.provider.DocumentFile.fromTreeUri(ImageViewerActivityForHiddenImages.this, newUri).findFile(VaultFileUtils.hiddenExtName);
                        android.support.v4.provider.DocumentFile imageFile = parentDoc.findFile(currentName);
                        android.support.v4.provider.DocumentFile thumbFile = parentDoc.findFile(currentName + "_thumb");

                        // Renames the entries found by their old extensionless names; as in
                        // deleteImage, a missing thumbnail does not count as failure.
                        operationSucceeded = imageFile.renameTo(text.getText().toString());
                        operationSucceeded = operationSucceeded && (thumbFile == null || thumbFile.renameTo(text.getText().toString() + "_thumb"));

                    }

                    if (operationSucceeded) {


                        // Directory part of the original path, trailing slash kept:
                        // "/sd/Pictures/cat.jpg" gives "/sd/Pictures/", so renaming to "dog"
                        // stores "/sd/Pictures/dog.jpg" as the restore target.
                        String oldPath = originalPaths
                                .get(position)
                                .substring(
                                        0,
                                        originalPaths.get(position)
                                                .lastIndexOf("/") + 1);
                        ImageVaultDatabase database = new ImageVaultDatabase(
                                ImageViewerActivityForHiddenImages.this);
                        // The new original path and the new vault path are stored against the row
                        // found by the old vault path, which is why this runs before the list
                        // entry is replaced.
                        database.updateVaultPaths(oldPath + newName + imageExt,
                                parentPath + newName + imageExt,
                                imagePaths.get(position));

                        // Only the two path lists are replaced in place at the same index; the
                        // key, URI and orientation for the image do not change on rename.
                        imagePaths.remove(position);
                        originalPaths.remove(position);
                        imagePaths.add(position, parentPath + newName
                                + imageExt);
                        originalPaths.add(position, oldPath + newName
                                + imageExt);
                        pagerAdapter.notifyDataSetChanged();

                        Toast.makeText(
                                ImageViewerActivityForHiddenImages.this,
                                getResources()
                                        .getString(R.string.success),
                                Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(
                                ImageViewerActivityForHiddenImages.this,
                                getResources().getString(
                                        R.string.unable_to_rename_image),
                                Toast.LENGTH_LONG).show();
                    }
                }

                // Reached on every branch, including a blank name, a name clash and a failure.
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    @Override
    public void onBackPressed() {
        // finish is called first; super.onBackPressed then applies the default back handling.
        finish();


        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_viewer_activity_hidden);

        // From KitKat on, the window is allowed to extend past the screen edges and hides the
        // status bar, so the image is shown full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        dbHelper = new ImageVaultDatabase(this);

        Bundle extras = getIntent().getExtras();
        // Without extras the lists stay empty and the pager starts at index 0.
        if (extras != null) {
            imagePaths = extras.getStringArrayList("LIST");
            originalPaths = extras.getStringArrayList("LIST2");
            encryptionKeys = extras.getStringArrayList("LIST_KEY");
            oldUris = extras.getStringArrayList("LIST_OLD_URI");
            orientations = extras.getStringArrayList("LIST_ORIENTATION");
            position = extras.getInt("POSITION");
        }

        hiddenDirectory = VaultFileUtils.getHiddenDirPath();

        sdCardHiddenPath = VaultFileUtils.getSdCardPath();


        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps one page on each side of the current one alive, so neighbouring images stay ready
        // while swiping.
        viewPager.setOffscreenPageLimit(1);

        // The adapter is given the lists and the start index; every later change to the lists is
        // followed by notifyDataSetChanged.
        pagerAdapter = new ImagePagerAdapter(this, imagePaths, encryptionKeys,
                position, orientations);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);

        ImageView backBtn = (ImageView) findViewById(R.id.imageView1);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView shareBtn = (ImageView) findViewById(R.id.ImageView03);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shares the vault path of the current page, parsed directly as a URI.
                String path=imagePaths.get(viewPager.getCurrentItem());
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
// Telling the intent that this is an image.
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, ""));
            }
        });

        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        menuLayoutTop = (RelativeLayout) findViewById(R.id.menu_layoutTop);
        titleView = (TextView) findViewById(R.id.textView2);
        ImageView unhideIcon = (ImageView) findViewById(R.id.imageView2);
        // Tints the unhide icon white.
        unhideIcon.setColorFilter(android.support.v4.content.ContextCompat.getColor(this,R.color.colorWhite));

        TextView menuText1 = (TextView) findViewById(R.id.textView1);
        menuText1.setText(getResources().getString(R.string.unhide));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int pos, float positionOffset,
                                     int positionOffsetPixels) {


                // Shows the file name with its extension for the page index reported by the scroll
                // callback, so the title follows the swipe.
                titleView.setText(imagePaths.get(pos).substring(imagePaths.get(pos)
                        .lastIndexOf("/") + 1, imagePaths.get(pos).length()));
            }

            @Override
            public void onPageSelected(int pos) {

            }

            @Override
            public void onPageScrollStateChanged(int pos) {

            }
        });

        // Loaded last, after the pager and buttons are set up.
        loadInterstitialAd();
    }


    /**
     * Decrypts a single image back to its original location, removes it from the vault, and then
     * updates the lists. The disk work runs in doInBackground. The lists and the pager are
     * updated on the UI thread.
     */
    private class DecryptImageTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog = null;
        /**
         * Index fixed at construction from the page shown when unhide was tapped; it hides the
         * activity's own position field.
         */
        int position = 0;

        DecryptImageTask(int position) {
            this.position = position;
        }

        protected void updateProgress(Void... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            updateProgress(values);

        }

        // DECRYPTING THE IMAGE..///////
        protected Void decryptImage(Void... params) {

            // The lists and database are updated only when both flags end up true; any early exit
            // or exception leaves at least one false and leads to the failure toast.
            boolean sourceDelete=false, destinationCreated=false;

            // File name with extension; the encrypted input and its thumbnail are found by
            // stripping that extension.
            String name = imagePaths.get(position).substring(
                    imagePaths.get(position).lastIndexOf("/") + 1, imagePaths.get(position).length());

            File encryptedFile;
            File decryptedFile;

            // Same root test as in deleteImage: plain files for vault paths under external
            // storage, the document tree otherwise.
            if (imagePaths.get(position).contains(
                    "" + Environment.getExternalStorageDirectory())) {


                encryptedFile = new File(imagePaths.get(position));
                decryptedFile = new File(originalPaths.get(position));

                // An existing file at the original path blocks the restore; nothing is written or
                // deleted, and the generic failure toast follows.
                if (decryptedFile.exists()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(
                                    ImageViewerActivityForHiddenImages.this,
                                    getResources().getString(
                                            R.string.file_name_already_exists),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                } else {


                   /* makes sure new folders
                   concerning the image file*/

                    String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    // Rebuilds the original folder chain under the storage root. For root "/sd"
                    // and original "/sd/A/B/cat.jpg" this gives "/A/B", two slashes, collected as
                    // [B, A], reversed to [A, B], then "/sd/A" and "/sd/A/B" are each created if
                    // absent.
                    String oldPathWithoutPublicPath = originalPaths.get(position).replace(dirPath, "");
                    String oldPathWithoutFileName = oldPathWithoutPublicPath.substring(0, oldPathWithoutPublicPath.lastIndexOf("/"));
                    // Counts the slashes as the length lost when they are removed, which is the
                    // folder depth: "/A/B" has length 4 and "AB" has length 2, so 2.
                    int howManyTimesFileNamesRepeats = oldPathWithoutFileName.length() - oldPathWithoutFileName.replaceAll("/", "").length();
                    ArrayList<String> folders = new ArrayList<>();

                    for (int i = 0; i < howManyTimesFileNamesRepeats; i++) {
                        //  The `+1` to remove the slash at the beginning
                        folders.add(oldPathWithoutFileName.substring(oldPathWithoutFileName.lastIndexOf("/") + 1, oldPathWithoutFileName.length())
                        );
                        oldPathWithoutFileName = oldPathWithoutFileName.substring(0, oldPathWithoutFileName.lastIndexOf("/"));
                        Log.d("PARENT " + i, oldPathWithoutFileName);
                    }
                    Collections.reverse(folders);

                    for (int j = 0; j < folders.size(); j++) {
                        dirPath = dirPath + "/" + folders.get(j);
                        if (!(new File(dirPath).exists())) {
                            boolean done = new File(dirPath).mkdir();
                            Log.d("RESPONSE", String.valueOf(done));
                        }
                    }


                    String encryptionKey = encryptionKeys.get(position);

                    byte[] keybytes = Base64.decode(encryptionKey, Base64.DEFAULT);

                    try {
                        // The ciphertext is read from hiddenDirectory by extensionless name,
                        // decrypted with the decoded key, and written to the original path.
                        byte[] decryptedBytes = VaultFileUtils.decryptAes(
                                keybytes,
                                org.apache.commons.io.FileUtils.readFileToByteArray(new File(hiddenDirectory
                                        + "/"
                                        + name.substring(0, name.lastIndexOf(".")))));

                        VaultFileUtils.writeBytesToFile(decryptedFile, decryptedBytes);

                        // The encrypted file and its thumbnail are deleted only after the
                        // plaintext has been written, so a failed write leaves the vault copy in
                        // place.
                        sourceDelete = new File(
                                hiddenDirectory
                                        + "/"
                                        + name.substring(0, name.lastIndexOf(".")))
                                .delete();

                        sourceDelete = sourceDelete && new File(
                                hiddenDirectory
                                        + "/"
                                        + name.substring(
                                        0,
                                        name.lastIndexOf(".")) + "_thumb")
                                .delete();

                        // Set once the write and the delete attempts are done; an exception before
                        // this point keeps it false.
                        destinationCreated=true;


                    } catch (Exception e) {
                        // Exceptions are only printed, and the flags decide the outcome below.
                        e.printStackTrace();

                    }

                }
            } else {

                // encryptedFile is never read or written in this branch; its path is only the
                // database key used after success.
                decryptedFile = new File(originalPaths.get(position));
                // In the document-tree case, the hidden entry is resolved relative to
                // sdCardHiddenPath by file name.
                encryptedFile = new File(sdCardHiddenPath + "/" + name);

                if (decryptedFile.exists()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(
                                    ImageViewerActivityForHiddenImages.this,
                                    getResources().getString(
                                            R.string.file_name_already_exists),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                } else {


                    String encryptionKey = encryptionKeys.get(position);

                    // This buffer is replaced by the decrypted bytes below, so its initial size
                    // does not matter.
                    byte[] inBytes = new byte[(int) encryptedFile.length()];
                    byte[] keybytes = Base64.decode(encryptionKey, Base64.DEFAULT);

                    try {


                        byte[] imageBytes = org.apache.commons.io.FileUtils
                                .readFileToByteArray(new File(sdCardHiddenPath + "/" + name
                                        .substring(
                                                0,
                                                name.lastIndexOf("."))));


                        inBytes = VaultFileUtils.decryptAes(keybytes, imageBytes);

                        // Writes the plaintext, under its name with extension, into the target
                        // folder document held statically by HiddenPhotosActivity, which must
                        // already be set.
                        destinationCreated = VaultFileUtils.saveImageToDocument(getContentResolver(),
                                HiddenPhotosActivity.targetFolderDocument, inBytes, name);

                        // The hidden entry and its thumbnail are deleted only after the
                        // destination write reports success.
                        if(destinationCreated)
                        {
                            String nameWithoutExt = name.substring(0, name.lastIndexOf("."));
                            sourceDelete=HiddenPhotosActivity.hiddenFolderDocument.findFile(nameWithoutExt).delete();
                            android.support.v4.provider.DocumentFile thumbFile = HiddenPhotosActivity.hiddenFolderDocument.findFile(nameWithoutExt+"_thumb");
                            sourceDelete=sourceDelete && (thumbFile == null || thumbFile.delete());

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.d("SOURCE DELETED", sourceDelete + "");
                Log.d("DESTINATION CREATED", destinationCreated + "");

            }

            // Both the new file and the deleted source are required before the image leaves the
            // viewer and the database.
            if(destinationCreated&&sourceDelete) {

                // The lists are changed on the UI thread, where the pager reads them, and the pager
                // is refreshed there at once.
                runOnUiThread(new Runnable() {
                    public void run() {
                        imagePaths.remove(position);
                        originalPaths.remove(position);
                        encryptionKeys.remove(position);
                        oldUris.remove(position);
                        orientations.remove(position);
                        pagerAdapter.notifyDataSetChanged();
                    }
                });

                // In the external-storage branch this key equals the vault path of the image; in
                // the other branch it is the file name under sdCardHiddenPath.
                dbHelper.deleteVaultByNewPath(encryptedFile.toString());

                // The restored file is handed to the media scanner, flagged true.
                VaultFileUtils.scanMediaFile(getContentResolver(), ImageViewerActivityForHiddenImages.this, decryptedFile.toString(), true);
            }
            else
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(
                                ImageViewerActivityForHiddenImages.this,
                                getResources().getString(R.string.something_happened),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute. It refreshes the pager, releases the
         * orientation lock and closes the viewer if no images remain.
         */
        protected void onDecryptFinished(Void result) {



            // The list removal was posted to the UI thread before this task returned, so it is
            // queued ahead of this call and the size check below sees the shortened list.
            pagerAdapter.notifyDataSetChanged();
            // Lifts the orientation lock set in onPreExecute.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (imagePaths.size() == 0) {
                // Leaves the viewer once the last image has been unhidden.
                onBackPressed();
            }


            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            // The current orientation is locked so a rotation does not recreate the activity while
            // decryption is running; onDecryptFinished releases it. The dialog and the lists belong
            // to this instance.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Locks the current orientation while still letting the sensor flip it within that
                // orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                // In portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            // Shown here on the UI thread and dismissed in onDecryptFinished after the background
            // work.
            progressDialog = ProgressDialog
                    .show(ImageViewerActivityForHiddenImages.this,
                            null,
                            getResources().getString(
                                    R.string.decrypting_image));

            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // decryptImage runs on the worker thread; its UI work goes through runOnUiThread.
            return decryptImage(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns.
            onDecryptFinished(result);
        }
    }

}
