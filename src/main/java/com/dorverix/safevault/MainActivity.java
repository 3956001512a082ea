/*
 * Main screen of the vault app: it shows device image folders that sit beside the vault
 * directories as a grid, hosts the navigation drawer, and lets the user set a profile name and
 * picture. onCreate sets up the toolbar and drawer, then initViews binds views, reads the
 * preference files and starts the ad and rate prompt. Each onResume checks the storage permission,
 * creates the vault folders and starts LoadImagesTask, which scans MediaStore off the UI thread,
 * then groups the paths into three parallel folder lists, sorts them, sizes the cells and attaches
 * folderAdapter. Picker results come back to onActivityResult under request codes 1, 2 and 42:
 * camera and gallery results become the Base64 profile picture in "SETTINGS", and 42 stores the SD
 * card tree URI in "URI", which createFolders checks.
 */
package com.dorverix.safevault;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorverix.safevault.more.More_Activity;
import com.dorverix.safevault.settings.Alerts_Failed_Login_Activity;
import com.dorverix.safevault.settings.SettingsActivity;
import com.dorverix.safevault.settings.Settings_Email_Address_Change_Activity;
import com.dorverix.safevault.utils.ImageMerger;
import com.dorverix.safevault.utils.ImageVaultDatabase;
import com.dorverix.safevault.utils.VaultFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class MainActivity extends AppCompatActivity
{
    /**
     * Request codes passed to startActivityForResult from the photo chooser; onActivityResult
     * tells camera and gallery results apart by them, and both differ from the 42 used by the SD
     * card tree picker.
     */
    private int cameraRequestCode = 1;
    private int galleryRequestCode = 2;
    /**
     * Three preference files: "URI" holds the granted SD card tree URIs, "SETTINGS" the user name,
     * email and Base64 picture, and "LOGIN" the pass used to look up vault images.
     */
    private SharedPreferences uriPrefs, settingsPrefs, loginPrefs;
    private TextView userNameView;
    private ImageView userIconView;
    /**
     * Width and height in pixels of each grid cell; stays 100 until LoadImagesTask.onPostExecute
     * computes it from the display width.
     */
    private int thumbnailSize = 100;
    private ProgressBar progressBar;
    private GridView gridView;

    /**
     * Paths of all scanned images; replaced as a whole by LoadImagesTask and read by
     * groupImagesByFolder and countInFolder.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Parallel lists indexed by grid position: entry i of each describes the same folder (its
     * path, the path of its cover image, its display name). groupImagesByFolder builds them and
     * sortFolders reorders all three together, so they must always change in step.
     */
    private List<String> folderPaths = new ArrayList<>();
    private List<String> folderCoverPaths = new ArrayList<>();
    private List<String> folderNames = new ArrayList<>();
    /**
     * Vault directory paths from VaultFileUtils, set in initViews; an empty external path means no
     * SD card folder is handled.
     */
    private String internalFolderPath = "";
    private String externalFolderPath = "";

    /**
     * Grid adapter over the folder lists. getItem returns null and getItemId returns 0; the click
     * listener in initViews reads folderPaths by position instead.
     */
    private BaseAdapter folderAdapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            return folderPaths.size();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // A recycled view is reused when the grid passes one; the layout is inflated only when
            // none is given.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.activity_main_list_items_folders, viewGroup, false);
            }
            // Every cell is forced square at thumbnailSize so it matches the column width the grid
            // was set to.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;
            view.setLayoutParams(layoutParams);
            ImageView checkBox1 = (ImageView) view.findViewById(R.id.checkBox1);
            checkBox1.setVisibility(View.GONE);
            ImageView imageView1 = (ImageView) view.findViewById(R.id.imageView1);
            String folderName = folderNames.get(i);
            TextView textView_paths = (TextView) view.findViewById(R.id.textViewPaths);
            textView_paths.setText(folderPaths.get(i));

            TextView textView1 = (TextView) view.findViewById(R.id.textView1);
            TextView textView_count = (TextView) view.findViewById(R.id.textViewcount);
            textView1.setText(folderName);
            // The count is recomputed by scanning every entry of imagePaths each time a cell is
            // drawn.
            textView_count.setText(countInFolder(folderPaths.get(i)) + "");

            // Picasso decodes the cover off the UI thread, shows a grey placeholder meanwhile, and
            // center-crops it to a square of VaultFileUtils.gridThumbnailSize.
            String coverPath = folderCoverPaths.get(i);

            //load the folder cover thumbnail
            Picasso.with(view.getContext())
                    .load(new File(coverPath))
                    .placeholder(R.drawable.grey2)
                    .resize(VaultFileUtils.gridThumbnailSize, VaultFileUtils.gridThumbnailSize)
                    .centerCrop()
                    .into(imageView1);


            ImageView sdCardMark = (ImageView) view.findViewById(R.id.ImageView01);

            // mark folders that live on the SD card
            if (!externalFolderPath.equals(""))
            {
                // The marker compares against the parent of the external vault folder, the text
                // before its last "/"; a folder whose path contains that prefix is treated as
                // being on the SD card. With an empty external path the marker's visibility is not
                // touched.
                if (folderPaths.get(i).contains(externalFolderPath.substring(0, externalFolderPath.lastIndexOf("/"))))
                {
                    sdCardMark.setVisibility(View.VISIBLE);

                }
                else
                {
                    sdCardMark.setVisibility(View.GONE);
                }
            }

            return view;
        }
    };

    /**
     * Called once from onCreate. Wires the click listeners, reads the vault paths and preference
     * files, restores the saved profile, ensures a "Safe Vault" folder exists at the external
     * storage root, then starts the ad load and the rate prompt counter.
     */
    private void initViews()
    {
        userNameView = (TextView) findViewById(R.id.textViewName);
        TextView emailView = (TextView) findViewById(R.id.textViewEmail);
        userIconView = (ImageView) findViewById(R.id.imageViewUserIcon);

        gridView = (GridView) findViewById(R.id.gridView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        userIconView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showPhotoChooser();
            }
        });

        userNameView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showNameDialog();
            }
        });

        emailView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Email();
            }
        });


        // Opens the tapped folder, passing its path as the "PATH" extra.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(MainActivity.this, FolderDetailsActivity.class);
                intent.putExtra("PATH", folderPaths.get(position));
                startActivity(intent);
            }
        });

        // Set here, before onResume runs checkStoragePermission, because createFolders and
        // LoadImagesTask both read these paths.
        internalFolderPath = VaultFileUtils.getHiddenDirPath();
        externalFolderPath = VaultFileUtils.getSdCardPath();

        uriPrefs = getSharedPreferences("URI", Context.MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        loginPrefs = getSharedPreferences("LOGIN", Context.MODE_PRIVATE);

        emailView.setText(settingsPrefs.getString("email_address", ""));

        userNameView.setText(settingsPrefs.getString("user_name", ""));

        // The picture is Base64 PNG text written by onActivityResult; decoding here reverses
        // bitmapToBase64.
        String userPic = settingsPrefs.getString("user_pic", "");

        if (!userPic.equals(""))
        {

            byte[] icon_image_bytes = Base64.decode(userPic, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(icon_image_bytes, 0, icon_image_bytes.length);
            userIconView.setImageBitmap(bitmap);
        }

        // mkdir creates only the last path segment, so it succeeds only when the storage root
        // exists; the result is only logged.
        File folder = new File(Environment.getExternalStorageDirectory() + "/Safe Vault");

        if (!folder.exists())
        {
            boolean f = new File(Environment.getExternalStorageDirectory() + "/Safe Vault").mkdir();
            Log.d("FOLDER", String.valueOf(f));
        }

        ImageView fakeImg = (ImageView) findViewById(R.id.imageviewFakeIcon);
        fakeImg.setColorFilter(Color.parseColor("#212121"));
        loadAd();
        showRateAppIfDue();
    }

    private void closeDrawer()
    {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Options are matched by their text, so changing a label requires changing the matching
     * comparison too. Camera and gallery results return to onActivityResult under
     * cameraRequestCode and galleryRequestCode.
     */
    private void showPhotoChooser()
    {
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                if (items[item].equals("Take Photo"))
                {
                    // With no output URI given, the camera app returns only a small bitmap in the
                    // "data" extra, which onActivityResult reads.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, cameraRequestCode);
                }
                else if (items[item].equals("Choose from Library"))
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, galleryRequestCode);
                }
                else if (items[item].equals("Cancel"))
                {
                    dialog.dismiss();
                }

            }
        });
        builder.show();
    }

    /**
     * Edits the user name shown in the drawer header. The field is prefilled from "SETTINGS", and
     * the keyboard is requested in the show listener because the EditText must be on screen for
     * showSoftInput to take effect.
     */
    private void showNameDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_name);

        final EditText nameInput = (EditText) dialog.findViewById(R.id.editText1);
        TextView b_Save = (TextView) dialog.findViewById(R.id.Button01);
        TextView b_cancel = (TextView) dialog.findViewById(R.id.button1);

        nameInput.setText(settingsPrefs.getString("user_name", ""));

        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });


        b_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        b_Save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty name is refused with a toast and the dialog stays open; any other text,
                // even only spaces, is saved to "user_name" and shown in the header.
                if (nameInput.getText().toString().equals(""))
                {
                    showToast("Name can not be blank");
                }
                else
                {
                    SharedPreferences.Editor editor = settingsPrefs.edit();
                    editor.putString("user_name", nameInput.getText().toString());
                    editor.apply();
                    dialog.dismiss();
                    if (userNameView != null)
                    {
                        userNameView.setText(nameInput.getText().toString());
                    }
                }
            }
        });

        dialog.show();
    }

    private void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Ensures both vault directories exist and decides whether to ask for SD card access. Above
     * KitKat the tutorial dialog is shown when the external folder was just created, or when it
     * already exists but no tree URI is saved in "URI". A failed mkdir of the external folder
     * shows nothing.
     */
    private void createFolders()
    {
        File internal = new File(internalFolderPath);
        File external = new File(externalFolderPath);

        if (!internal.exists())
        {
            // The result of creating the internal folder is not checked.
            internal.mkdir();
        }
        if (!externalFolderPath.equals(""))
        {
            if (!external.exists())
            {
                boolean c_ex = external.mkdir();
                Log.d("EXT", c_ex + "");
                if (c_ex)
                {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                    {
                        showTutorialDialog();
                    }
                }
            }
            else
            {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                {
                    String uri = uriPrefs.getString("uri", "");
                    if (uri.equals(""))
                    {
                        showTutorialDialog();
                    }
                }
            }
        }
    }


    /**
     * Scans the MediaStore image table on a background thread and, back on the UI thread, rebuilds
     * the folder lists and attaches the adapter. Started from checkStoragePermission on every
     * resume while the permission is granted.
     */
    private class LoadImagesTask extends AsyncTask<String, String, String>
    {
        // Filled off the UI thread; onPostExecute hands it to the adapter as imagePaths.
        private ArrayList<String> foundPaths;

        @Override
        protected String doInBackground(String... strings)
        {
            // The list is built off the UI thread while the adapter still reads the old lists,
            // which onPostExecute replaces on the UI thread.
            foundPaths = new ArrayList<>();

            ContentResolver contentResolver = getContentResolver();

            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE,};

            // With no selection and no sort order, every image row comes back in the provider's
            // default order; filtering happens in the loop below.
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);


            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        String in_path, ex_path;

                        // keep only images below the parents of the vault folders
                        in_path = internalFolderPath.replace(VaultFileUtils.pathSeparator + VaultFileUtils.hiddenDirName, "");
                        // Removing the separator plus the folder name turns a vault folder path
                        // into its parent; for example "/x/y" with separator "/" and name "y"
                        // becomes "/x". An image is kept when its DATA path contains either
                        // parent, which also covers images inside the vault folders themselves.
                        ex_path = externalFolderPath.replace(VaultFileUtils.pathSeparator + VaultFileUtils.hiddenExtName, "");

                        if (data.contains(in_path) || data.contains(ex_path))
                        {
                            foundPaths.add(data);
                        }
                    } while (cursor.moveToNext());
                }
                // Closed once the rows are read; it is reached whether or not the query returned
                // any rows.
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // The progress bar stays visible from here until onPostExecute hides it.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // The new list is swapped in here, on the UI thread, so the adapter never reads a
            // half-built list. Grouping must run before sorting, because sortFolders reorders the
            // lists that groupImagesByFolder creates.
            imagePaths = foundPaths;
            groupImagesByFolder();
            sortFolders();
            int columnNumber = 2;
            if (isTablet(MainActivity.this))
            {
                columnNumber = 4;
            }
            // The width left after (columns + 1) gaps of 5 dp is split evenly. Example: a display
            // 1080 px wide, two columns and dpToPx(5) returning 15 give (1080 - 3 * 15) / 2 = 517
            // px after integer division.
            thumbnailSize = (ApplicationOwnGallery.displaySize.x - (columnNumber + 1) * ApplicationOwnGallery.dpToPx(5)) / columnNumber;

            gridView.setColumnWidth(thumbnailSize);
            gridView.setAdapter(folderAdapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A true result gives the grid four columns in onPostExecute instead of two.
     */
    private boolean isTablet(Context context)
    {
        // Both large and xlarge count as a tablet here.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Runs on every resume, so missing folders are recreated and the image list is reloaded each
     * time the screen comes back. Without the permission it only requests it under code 111.
     */
    private void checkStoragePermission()
    {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            createFolders();
            new LoadImagesTask().execute();
        }
        else
        {
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    111);
        }
    }

    /**
     * A grant needs no action here: the screen resumes after the permission dialog and onResume
     * then takes the granted branch. A denial, or an empty result array from an interrupted
     * request, shows a toast and closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                }
                else
                {
                    showToast("Safe Vault needs WRITE_EXTERNAL_STORAGE permission");
                    finish();
                }
                break;
        }
    }

    @Override
    public void onResume()
    {
        checkStoragePermission();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == RESULT_OK)
        {
            // SD card root chosen through the document tree picker
            if (requestCode == 42)
            {
                Uri uri = intent.getData();
                // Only the read and write grant bits that the picker actually returned are kept,
                // since takePersistableUriPermission accepts just those; persisting keeps access
                // across restarts.
                final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                }
                android.support.v4.provider.DocumentFile document = android.support.v4.provider.DocumentFile.fromTreeUri(this, uri);

                // The existence check uses the plain file path, but a missing folder is created
                // through the granted tree rather than with File.mkdir.
                File ext = new File(externalFolderPath);

                if (!ext.exists())
                {
                    document.createDirectory(VaultFileUtils.hiddenExtName);
                }
                // findFile locates the vault folder only when the chosen tree is its parent; any
                // other choice gives null and nothing is saved. The saved "uri" is what
                // createFolders checks to stop showing the tutorial.
                android.support.v4.provider.DocumentFile hiddenDoc = document.findFile(VaultFileUtils.hiddenExtName);
                if (hiddenDoc != null)
                {
                    SharedPreferences.Editor editor = uriPrefs.edit();
                    editor.putString("uri", uri.toString());
                    editor.putString("uri_hidden_ext", hiddenDoc.getUri().toString());
                    editor.apply();
                }
                else
                {
                    showToast("Invalid directory choosen, please select Root directory of your SD Card");
                }
            }
            else if (requestCode == cameraRequestCode)
            {
                // The small camera bitmap is scaled to 150 px wide and stored the same way as a
                // gallery pick.
                Bitmap photo = (Bitmap) intent.getExtras().get("data");

                photo = scaleBitmap(photo, 150);

                String s = bitmapToBase64(photo);
                SharedPreferences.Editor settings_editor = settingsPrefs.edit();
                settings_editor.putString("user_pic", s);
                settings_editor.apply();

                if (userIconView != null)
                {
                    userIconView.setImageBitmap(photo);
                }
            }
            else if (requestCode == galleryRequestCode)
            {
                Uri uri = intent.getData();

                // loadBitmap returns null when reading fails; the user picture then stays as it
                // was.
                Bitmap photo = loadBitmap(uri);
                if (photo == null)
                {
                    return;
                }
                // The photo is scaled first, then passed to ImageMerger.merge together with the
                // file path of the picked image; the merged bitmap, not the scaled one, is stored
                // and shown.
                photo = scaleBitmap(photo, 150);

                Bitmap ava_img = ImageMerger.merge(getRealPath(uri), photo);

                String s = bitmapToBase64(ava_img);
                SharedPreferences.Editor settings_editor = settingsPrefs.edit();
                settings_editor.putString("user_pic", s);
                settings_editor.apply();
                if (userIconView != null)
                {
                    userIconView.setImageBitmap(ava_img);
                }
            }
        }
    }

    /**
     * Reads the full-size image through the content resolver; an IOException is printed and null
     * is returned.
     */
    private Bitmap loadBitmap(Uri uri)
    {
        Bitmap bitmap = null;
        try
        {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does it leave the screen.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
        {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Makes the toolbar the action bar and links the drawer toggle to it; syncState sets the
     * toggle icon to match whether the drawer is open. initViews then finishes the setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        initViews();
    }

    /**
     * Number of database rows returned for the saved login pass, 0 when none match. The database
     * is opened and closed on each call.
     */
    public int getVaultImageCount()
    {
        String pass = loginPrefs.getString("LOGIN_PASS", "");
        ImageVaultDatabase db = new ImageVaultDatabase(this);
        Cursor cursor = db.getVaultByPin(pass);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    public void Vault(View view)
    {
        // The vault screen opens only when at least one image is found; otherwise an alert is
        // shown whose OK button only dismisses it.
        if (getVaultImageCount() > 0)
        {
            closeDrawer();
            startActivity(new Intent(MainActivity.this, HiddenPhotosActivityFolders.class));
        }
        else
        {
            closeDrawer();

            new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.no_images_found_in_vault))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }

    }

    /**
     * Like most drawer handlers, closes the drawer before starting the next screen, so it is shut
     * when the user comes back.
     */
    public void FakeIcon(View view)
    {
        closeDrawer();
        startActivity(new Intent(MainActivity.this, Activity_Fake_Icon.class));
    }

    public void HideAppIcon(View view)
    {
        closeDrawer();
        startActivity(new Intent(MainActivity.this, Activity_Hide_App_Icon.class));
    }

    public void Settings(View view)
    {
        closeDrawer();
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
    }


    /**
     * With the drawer open, onBackPressed only closes it and finish then ends the activity; with
     * it closed, the default back handling already finishes the activity and finish is called
     * again.
     */
    public void Exit(View view)
    {
        onBackPressed();
        finish();
    }

    public void Email_Us(View view)
    {
        closeDrawer();

        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the subject is built
        // from the app name and the body is left empty.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@vaultapp.example", null));
        email.putExtra(Intent.EXTRA_SUBJECT, "Mail to " + getResources().getString(R.string.app_name));
        email.putExtra(Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(email, "Send email..."));
    }

    /**
     * Opens the link kept in string resources with whatever app handles ACTION_VIEW; the drawer is
     * left as it is.
     */
    public void Upgradeto_Pro(View view)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_store_link_pro))));
    }

    public void More(View view)
    {
        closeDrawer();
        startActivity(new Intent(MainActivity.this, More_Activity.class));
    }

    /**
     * Reached from the email text in the drawer header; the address is changed on that settings
     * screen.
     */
    private void Email()
    {
        closeDrawer();
        startActivity(new Intent(MainActivity.this, Settings_Email_Address_Change_Activity.class));
    }

    public void Selfies(View view)
    {
        closeDrawer();
        startActivity(new Intent(MainActivity.this, Alerts_Failed_Login_Activity.class));
    }

    /**
     * Requests one ad; the view is made visible only once an ad has loaded, so a failed load
     * leaves its visibility as the layout set it.
     */
    public void loadAd()
    {

        final AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Full-screen dialog about SD card access; its button starts the document tree picker under
     * request code 42 and dismisses itself, and the answer is handled in onActivityResult.
     * ACTION_OPEN_DOCUMENT_TREE exists from API 21, which is why the lint check is suppressed;
     * createFolders calls this only above KitKat.
     */
    @SuppressLint("InlinedApi")
    public void showTutorialDialog()
    {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.tutorial_activity);

        // copyFrom keeps the window's other attributes, so only width and height are widened to
        // fill the screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);

        TextView choose = (TextView) dialog.findViewById(R.id.button1);
        choose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                startActivityForResult(intent, 42);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Groups imagePaths into folders by the text before each path's last "/", and takes the last
     * segment of that as the name. Folders keep the order in which they first appear, and the
     * first image met in a folder becomes its cover. Example: "/a/p/1.jpg", "/a/q/2.jpg",
     * "/a/p/3.jpg" give paths ["/a/p", "/a/q"], names ["p", "q"] and covers ["/a/p/1.jpg",
     * "/a/q/2.jpg"].
     */
    public void groupImagesByFolder()
    {
        folderNames = new ArrayList<>();
        folderPaths = new ArrayList<>();
        folderCoverPaths = new ArrayList<>();

        for (int i = 0; i < imagePaths.size(); i++)
        {
            String fullPath = imagePaths.get(i);
            String thumbnail = imagePaths.get(i);

            String folderPath = fullPath.substring(0, fullPath.lastIndexOf("/"));
            String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length());

            if (folderPaths.size() == 0)
            {
                folderNames.add(folderName);
                folderPaths.add(folderPath);
                folderCoverPaths.add(thumbnail);
            }
            else
            {
                boolean alreadyListed = false;
                // Linear search over the folders found so far; a folder is added only when no
                // entry equals its path exactly.
                for (int j = 0; j < folderPaths.size(); j++)
                {
                    if (folderPaths.get(j).equals(folderPath))
                    {
                        alreadyListed = true;
                    }
                }

                if (!alreadyListed)
                {
                    folderNames.add(folderName);
                    folderPaths.add(folderPath);
                    folderCoverPaths.add(thumbnail);
                }
            }
        }
    }

    /**
     * Counts images whose parent path equals the given path exactly, so images in subfolders are
     * not included, and returns the count as text for the cell label. Example: "/a/p" with the
     * three paths above gives "2".
     */
    public String countInFolder(String path)
    {
        int n = 0;
        for (int i = 0; i < imagePaths.size(); i++)
        {
            String fullPath = imagePaths.get(i);

            String folderPath = fullPath.substring(0, fullPath.lastIndexOf("/"));

            if (folderPath.equals(path))
            {
                n++;
            }

        }
        return "" + n;
    }


    /**
     * Keeps a counter in "RATE_APP" preferences that each call raises while it is below 10. Once
     * it reaches 10 with the state still "LATER", it is reset to 0 and the dialog is shown, so
     * from a fresh start the prompt first appears on the eleventh call. After "RATED" or "NEVER"
     * is stored, the count stays at 10 and no prompt appears.
     */
    private void showRateAppIfDue()
    {
        SharedPreferences rate_app_prefs = getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
        String rate_app = rate_app_prefs.getString("rate_app", "LATER");
        int rate_app_count = rate_app_prefs.getInt("rate_app_count", 0);

        if (rate_app_count < 10)
        {
            SharedPreferences.Editor edit = rate_app_prefs.edit();
            edit.putInt("rate_app_count", rate_app_count + 1);
            edit.apply();
        }
        else
        {
            if (rate_app.equals("LATER"))
            {
                SharedPreferences.Editor edit = rate_app_prefs.edit();
                edit.putInt("rate_app_count", 0);
                edit.apply();
                showRateDialog();
            }
        }
    }

    /**
     * Rate stores "RATED" and opens the store page; later resets the counter so another ten calls
     * pass before the next prompt; never stores "NEVER". Closing the dialog any other way keeps
     * "LATER", with the counter already reset by showRateAppIfDue.
     */
    private void showRateDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);
        TextView rate = (TextView) dialog.findViewById(R.id.TextView02);
        TextView later = (TextView) dialog.findViewById(R.id.textView2);
        TextView never = (TextView) dialog.findViewById(R.id.TextView03);

        rate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences rate_app_prefs = getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = rate_app_prefs.edit();
                edit.putString("rate_app", "RATED");
                edit.apply();

                dialog.dismiss();

                try
                {
                    // Tries the store app's market scheme first; if no app handles it, the
                    // ActivityNotFoundException leads to opening the store's web page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                }
                catch (ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        later.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences rate_app_prefs = getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = rate_app_prefs.edit();
                edit.putInt("rate_app_count", 0);
                edit.apply();
                dialog.dismiss();
            }
        });

        never.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences rate_app_prefs = getSharedPreferences("RATE_APP", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = rate_app_prefs.edit();
                edit.putString("rate_app", "NEVER");
                edit.apply();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sorts folders by name in natural String order, which is case-sensitive, and reorders the
     * path and cover lists to match. Each sorted name is found by indexOf among the entries still
     * left and then removed, so duplicate names from different parent directories each take a
     * distinct entry. Example: names [b, a, b] with paths [p1, p2, p3] become names [a, b, b] with
     * paths [p2, p1, p3].
     */
    private void sortFolders()
    {
        List<String> sorted = new ArrayList<>(folderNames);
        List<String> sorted_folderPaths = new ArrayList<>();
        List<String> sorted_folderCoverPaths = new ArrayList<>();

        //sort
        Collections.sort(sorted);

        for (int i = 0; i < sorted.size(); i++)
        {
            String name = sorted.get(i);

            int index = folderNames.indexOf(name);
            sorted_folderPaths.add(folderPaths.get(index));
            sorted_folderCoverPaths.add(folderCoverPaths.get(index));
            folderNames.remove(index);
            folderPaths.remove(index);
            folderCoverPaths.remove(index);
        }

        // The original lists are empty by now and are replaced with the sorted copies.
        folderNames = new ArrayList<>(sorted);
        folderPaths = new ArrayList<>(sorted_folderPaths);
        folderCoverPaths = new ArrayList<>(sorted_folderCoverPaths);
    }


    /**
     * Scales to the given width and derives the height from the aspect ratio, truncating to an
     * int. Example: a 4000 x 3000 photo has ratio 1.333 and becomes 150 x 112.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int thumbnail_width)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        float aspectRatio = (float) w / (float) h;

        if (aspectRatio > 0)
        {
            w = thumbnail_width;
            h = (int) ((float) w / aspectRatio);
        }
        else
        {
            h = thumbnail_width;
            w = (int) ((float) h * aspectRatio);
        }

        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect; Base64.DEFAULT output contains
     * line breaks, which the decode in initViews accepts.
     */
    private String bitmapToBase64(Bitmap bitmap)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Finds the file path behind a content URI through its DATA column; when the query returns no
     * cursor, the URI's own path is used instead.
     */
    private String getRealPath(Uri uri)
    {
        String realPath;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        if (cursor == null)
        {
            realPath = uri.getPath();
        }
        else
        {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            realPath = cursor.getString(idx);
            cursor.close();
        }

        return realPath;
    }
}
