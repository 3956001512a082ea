/*
 * Lists the folders that hold photos in the vault, one grid cell per original folder, each with a
 * decrypted cover thumbnail, a photo count and a tick for folders under the storage path from
 * VaultFileUtils.getSdCardPath. Each onResume starts LoadFoldersTask: onPreExecute clears the
 * per-photo lists, and doInBackground reads the ImageVaultDatabase rows saved under the logged-in
 * password whose files still exist, grouping them by parent directory. onPostExecute then sizes
 * the columns and attaches folderAdapter, or closes the screen when nothing is found. Tapping a
 * folder opens HiddenPhotosActivity with that folder's path, and banner and interstitial ads are
 * loaded once in onCreate.
 */
package com.dorverix.safevault;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import com.dorverix.safevault.utils.ImageVaultDatabase;
import com.dorverix.safevault.utils.VaultFileUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class HiddenPhotosActivityFolders extends AppCompatActivity {

    /**
     * These five lists hold parallel per-photo data, one entry per matching database row in cursor
     * order.
     */
    ArrayList<String> allPhotoPaths = new ArrayList<>();
    ArrayList<String> photoFilePaths = new ArrayList<>();
    ArrayList<String> encryptionKeys = new ArrayList<>();
    ArrayList<String> oldUris = new ArrayList<>();
    ArrayList<String> rotationValues = new ArrayList<>();
    /**
     * These five lists hold parallel per-folder data: one entry per distinct parent directory,
     * taken from the first photo found in it.
     */
    ArrayList<String> folderPaths = new ArrayList<>();
    ArrayList<String> folderNames = new ArrayList<>();
    ArrayList<String> photoPaths = new ArrayList<>();
    ArrayList<String> coverKeys = new ArrayList<>();
    ArrayList<String> rotations = new ArrayList<>();
    GridView gridView;
    /**
     * Cell edge in pixels, set in showFolders before the adapter is attached. getView uses it for
     * both width and height, which keeps cells square.
     */
    int columnWidth;
    String hiddenDirPath = "";
    String hiddenFolderPath = "";
    ImageVaultDatabase vault;
    /**
     * Read from the LOGIN preferences; only vault rows whose column 3 equals it are listed.
     */
    String loginPassword = "";
    ProgressBar progressBar;
    InterstitialAd interstitialAd;
    private BaseAdapter folderAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folderNames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.activity_main_list_items_folders, parent, false);

            }

            // Inflating with the parent and attachToRoot false gives the view layout params, which
            // can then be resized here.
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();

            lp.width = columnWidth;
            lp.height = columnWidth;
            convertView.setLayoutParams(lp);

            ImageView imageViewSelected = (ImageView) convertView.findViewById(R.id.imageView2);
            ImageView checkboxBtn = (ImageView) convertView.findViewById(R.id.checkBox1);

            checkboxBtn.setVisibility(View.GONE);
            imageViewSelected.setVisibility(View.GONE);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            String folderName = folderNames.get(position);

            TextView textViewPaths = (TextView) convertView.findViewById(R.id.textViewPaths);
            textViewPaths.setText(folderPaths.get(position));

            TextView textView1 = (TextView) convertView.findViewById(R.id.textView1);
            TextView textViewcount = (TextView) convertView.findViewById(R.id.textViewcount);

            textView1.setText(folderName);
            // The count is recomputed by scanning all photos on every bind, so binding cost grows
            // with the number of photos.
            textViewcount.setText("" + countPhotosIn(folderPaths.get(position)));


            // Path of the folder's first photo. Its extension is stripped and "_thumb" appended,
            // so "/v/a.jpg" reads the file "/v/a_thumb".
            String coverPath = photoPaths.get(position);

            String basePath = coverPath.substring(0, coverPath.lastIndexOf("."));

            String thumbPath = basePath + "_thumb";
            // The Base64-decoded column value and the thumb file's bytes are both passed to
            // VaultFileUtils.decryptAes, and the result is decoded as an image.
            byte[] keyBytes = Base64.decode(coverKeys.get(position), Base64.DEFAULT);
            Bitmap bmp = null;
            try {
                byte[] decrypted = VaultFileUtils.decryptAes(keyBytes, FileUtils.readFileToByteArray(new File(thumbPath)));
                bmp = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length);

                // Rotation is stored as a string of degrees. Zero skips the extra bitmap copy,
                // while a value such as 90 produces a rotated copy through Matrix.postRotate.
                if (Integer.parseInt(rotations.get(position)) != 0) {

                    Matrix mtx = new Matrix();
                    mtx.postRotate(Integer.parseInt(rotations.get(position)));
                    // Rotating Bitmap

                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
                }
                imageView.setImageBitmap(bmp);
            } catch (Exception e) {

                // A missing or undecodable thumbnail is logged and leaves the cover empty, so a
                // recycled cell shows no other folder's cover; the cell still shows its name and
                // count.
                imageView.setImageBitmap(null);
                e.printStackTrace();
            }

            ImageView ImageViewTick = (ImageView) convertView.findViewById(R.id.ImageView01);

            // Tick handling is skipped entirely when the storage path is empty.
            if (!hiddenFolderPath.equals("")) {

                // The parent of hiddenFolderPath is matched as a substring. For example,
                // "/storage/x/vault" gives "/storage/x", so any folder path containing
                // "/storage/x" gets the tick.
                if (folderPaths.get(position).contains(hiddenFolderPath.subSequence(0, hiddenFolderPath.lastIndexOf("/")))) {
                    ImageViewTick.setVisibility(View.VISIBLE);
                } else {
                    ImageViewTick.setVisibility(View.GONE);
                }

            }

            return convertView;
        }
    };

    /**
     * Treats the large and xlarge screen size classes as tablets, which doubles the grid to four
     * columns.
     */
    private boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Counts only direct children: the text before the last "/" of each photo path must equal path
     * exactly. So "/a/b/c.jpg" counts for "/a/b" but not for "/a", and the number is returned as a
     * string.
     */
    public String countPhotosIn(String path) {
        int count = 0;
        for (int i = 0; i < allPhotoPaths.size(); i++) {
            String p = allPhotoPaths.get(i);
            String folder = p.substring(0, p.lastIndexOf("/"));
            if (folder.equals(path)) {
                count++;
            }
        }
        return "" + count;
    }

    /**
     * The same AdRequest loads both ads, and the banner stays hidden until it has loaded.
     */
    public void setupAds() {
        interstitialAd = new InterstitialAd(this);
        String unitId = getResources().getString(R.string.ads_interstitial_id);
        interstitialAd.setAdUnitId(unitId);
        final AdView adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
        interstitialAd.loadAd(adRequest);
        // The interstitial is shown as soon as it finishes loading. showInterstitial checks
        // isLoaded before calling show.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }
        });
    }

    public void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        if (getSupportActionBar() != null) {
            setTitle(getResources().getString(R.string.app_name));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        vault = new ImageVaultDatabase(this);

        hiddenDirPath = VaultFileUtils.getHiddenDirPath();

        hiddenFolderPath = VaultFileUtils.getSdCardPath();

        gridView = (GridView) findViewById(R.id.gridView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The folder's full directory path is passed as the "PATH" extra.
                Intent intent = new Intent(HiddenPhotosActivityFolders.this, HiddenPhotosActivity.class);
                intent.putExtra("PATH", folderPaths.get(pos));
                startActivity(intent);
            }
        });

        loginPassword = getSharedPreferences("LOGIN", Context.MODE_PRIVATE).
                getString("LOGIN_PASS", "");


        setupAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back button, and the superclass result is still
                // returned for every item.
                this.onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Reloading on every resume refreshes counts and covers after returning from
        // HiddenPhotosActivity.
        new LoadFoldersTask().execute();
        super.onResume();

    }

    private class LoadFoldersTask extends AsyncTask<String, String, String> {

        /**
         * Runs on a background thread. In the cursor, column 1 is the path used for grouping,
         * column 2 the stored file path, column 4 the encryption key and column 6 the rotation.
         */
        protected String loadFolders(String... arg0) {

            Cursor c = vault.getAllVaults();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {

                        // Rows saved under another password are skipped.
                        if (c.getString(3).equals(loginPassword)) {
                            String originalPath = c.getString(1);
                            String storedPath = c.getString(2);
                            String basePath = storedPath.substring(0, storedPath.lastIndexOf("."));
                            String thumbPath = basePath + "_thumb";

                            // A row is kept only if both the stored path without its extension and
                            // that path with "_thumb" exist. For example, a stored "/v/123.dat"
                            // needs both "/v/123" and "/v/123_thumb".
                            if (new File(basePath).exists() && new File(thumbPath).exists()) {
                                allPhotoPaths.add(originalPath);
                                photoFilePaths.add(storedPath);
                                encryptionKeys.add(c.getString(4));
                                oldUris.add(c.getString(5));
                                rotationValues.add(c.getString(6));
                            }
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            // The folder lists are replaced with new instances, so each load starts without
            // entries from earlier runs.
            folderNames = new ArrayList<>();
            folderPaths = new ArrayList<>();
            photoPaths = new ArrayList<>();
            coverKeys = new ArrayList<>();
            rotations = new ArrayList<>();


            for (int i = 0; i < allPhotoPaths.size(); i++) {
                String path = allPhotoPaths.get(i);
                // For example, "/sdcard/DCIM/Camera/a.jpg" gives the folder path
                // "/sdcard/DCIM/Camera" and the folder name "Camera".
                String folderPath = path.substring(0, path.lastIndexOf("/"));
                String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length());

                // Only the first photo of each folder, in cursor order, supplies the cover path,
                // encryption key and rotation.
                if (!folderPaths.contains(folderPath)) {
                    folderNames.add(folderName);
                    folderPaths.add(folderPath);
                    String storedDir = photoFilePaths.get(i).substring(0, photoFilePaths.get(i).lastIndexOf("/"));
                    String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                    // The cover path joins the stored file's directory with the original file's
                    // name.
                    photoPaths.add(storedDir + "/" + fileName);
                    coverKeys.add(encryptionKeys.get(i));
                    rotations.add(rotationValues.get(i));
                }
            }
            return null;
        }


        protected void showFolders(String result) {
            super.onPostExecute("");

            int numberOfColumn = 2;

            if (isTablet(HiddenPhotosActivityFolders.this)) {
                numberOfColumn = 4;
            }

            // Subtracts one 5dp gap per column plus one extra gap, then divides by the column
            // count. For example, a width of 1080 with dpToPx(5.0F) equal to 15 and two columns gives
            // (1080 - 45) / 2 = 517 in integer division.
            columnWidth = (ApplicationOwnGallery.displaySize.x - (numberOfColumn + 1) * ApplicationOwnGallery.dpToPx(5.0F)) / numberOfColumn;

            gridView.setColumnWidth(columnWidth);

            progressBar.setVisibility(View.GONE);
            // An empty result ends the activity with a toast instead of showing an empty grid.
            if (photoFilePaths.size() == 0) {
                Toast.makeText(HiddenPhotosActivityFolders.this,
                        getResources().getString(R.string.no_images_found_in_vault),
                        Toast.LENGTH_LONG).show();
                HiddenPhotosActivityFolders.this.finish();
            } else {
                gridView.setAdapter(folderAdapter);
            }

        }

        @Override
        protected String doInBackground(String... arg0) {
            return loadFolders(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            showFolders(result);
        }

        @Override
        protected void onPreExecute() {

            // The per-photo lists are reset on the UI thread before the background load appends to
            // them; without this, every resume would duplicate entries. The grid lets go of the
            // adapter first, so nothing reads the lists while they fill off the UI thread;
            // showFolders attaches it again.
            gridView.setAdapter(null);
            allPhotoPaths = new ArrayList<>();
            photoFilePaths = new ArrayList<>();
            encryptionKeys = new ArrayList<>();
            oldUris = new ArrayList<>();
            rotationValues = new ArrayList<>();

            progressBar.setVisibility(View.VISIBLE);

        }
    }

}
