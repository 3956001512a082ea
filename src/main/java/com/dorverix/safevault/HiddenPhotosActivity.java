/*
 * Shows a grid of the encrypted images recorded for one folder under the current login password,
 * and restores the ones the user selects. onResume starts LoadImagesTask, which filters database
 * rows into five parallel lists indexed by grid position; the adapter decrypts each entry's
 * "_thumb" file with that entry's key to draw its cell. Multi-choice mode copies checked entries
 * into five parallel selection lists, and UnhideTask walks those, writing each image back either
 * by plain file access or into a document folder resolved by PrepareFolderTask. Restored entries
 * are then dropped from the database and, on the UI thread, from the shown lists; the grid has no
 * adapter while LoadImagesTask fills them.
 */
package com.dorverix.safevault;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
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
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class HiddenPhotosActivity extends AppCompatActivity{
	
	GridView gridView;
	ProgressBar pb;
	ActionMode actionMode;
	InterstitialAd interstitialAd;
	
	/**
	 * Parallel lists: index i of each describes the same vault entry and grid position i, so they
	 * must always be added to and removed from together, or the adapter would pair a thumbnail
	 * with another entry's key or orientation.
	 */
	ArrayList<String> originalPaths = new ArrayList<String>();
	ArrayList<String> filePaths = new ArrayList<String>();
	ArrayList<String> encryptionKeys = new ArrayList<String>();
	ArrayList<String> old_uris = new ArrayList<String>();
	ArrayList<String> orientations = new ArrayList<String>();
	
	/**
	 * Selection mirrors of the lists above, filled in onItemCheckedStateChanged; UnhideTask reads
	 * index i across all five, so they must share one order.
	 */
	ArrayList<String> selectedOriginalPaths = new ArrayList<String>();
	ArrayList<String> selectedFilePaths = new ArrayList<String>();
	ArrayList<String> selectedEncryptionKeys = new ArrayList<String>();
	ArrayList<String> selectedOldUris = new ArrayList<String>();
	ArrayList<String> selectedOrientations = new ArrayList<String>();
	
	/**
	 * Storage roots are set in onCreate from VaultFileUtils, folderPath comes from the "PATH"
	 * extra and loginPassword from the "LOGIN" preferences; all stay empty strings if those
	 * sources are absent.
	 */
	String hiddenStoragePath = "";
	String sdCardHiddenPath = "";
	String folderPath = "";
	String loginPassword = "";
	
	ImageVaultDatabase dbHelper;
	
	/**
	 * Placeholder cell size in pixels until LoadImagesTask.onPostExecute computes the real one
	 * from the screen width.
	 */
	int thumbnailSize = 100;
	
	/**
	 * Static, so they are shared by every instance of this activity and outlive it; set by
	 * PrepareFolderTask and read by the document branch of UnhideTask.
	 */
	static DocumentFile targetFolderDocument = null;
	static DocumentFile hiddenFolderDocument = null;
	
	/**
	 * Masking screenLayout isolates the size class; true for large or xlarge, which selects five
	 * grid columns instead of three.
	 */
	private boolean getIsLargeScreenOptions(Context context) {
        boolean isXLargeScreen =
                (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLargeScreen =
                (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_LARGE;
             
        if (isXLargeScreen || isLargeScreen) {
            return true;
        } else {
        	return false;
        }
	}
	
	/**
	 * Wraps the tree uri stored under "uri" in the "URI" preferences; onCreate only starts
	 * PrepareFolderTask, the sole caller, when that string is non-empty.
	 */
	private DocumentFile getTreeDocument() {
		return DocumentFile.fromTreeUri(this, Uri.parse(getSharedPreferences("URI", Context.MODE_PRIVATE).
		getString("uri", "")));
	}
	
	private class LoadImagesTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the query and replaces all five lists, so each resume
			// starts from an empty set instead of appending the same rows again. The grid lets go
			// of the adapter first, so nothing reads the lists while they fill off the UI thread.
			gridView.setAdapter(null);
			originalPaths = new ArrayList<String>();
			filePaths = new ArrayList<String>();
			encryptionKeys = new ArrayList<String>();
			old_uris = new ArrayList<String>();
			orientations = new ArrayList<String>();
			
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// Columns used: 1 original path, 2 stored path, 3 password, 4 key, 5 old uri, 6
			// orientation. A row is kept only when its password matches, its original parent
			// equals folderPath, and both encrypted files exist.
			Cursor cursor = dbHelper.getAllVaults();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (cursor.getString(3).equals(loginPassword)) {
							String originalPath = cursor.getString(1);
							String newPath = cursor.getString(2);
							// Parent is everything before the last slash, so "/sdcard/DCIM/a.jpg"
							// gives "/sdcard/DCIM"; a path without a slash makes substring throw.
							String parentPath = originalPath.substring(0, originalPath.lastIndexOf("/"));
							if (folderPath.equals(parentPath)) {
								// Stored path "/v/.h/a.jpg" is checked as "/v/.h/a" for the image
								// and "/v/.h/a_thumb" for the thumbnail, the same names the
								// adapter and UnhideTask derive.
								String file = newPath.substring(0, newPath.lastIndexOf("."));
								String thumbFile = file + "_thumb";
								if ((new File(file).exists()) && (new File(thumbFile).exists())) {
									originalPaths.add(originalPath);
									filePaths.add(newPath);
									encryptionKeys.add(cursor.getString(4));
									old_uris.add(cursor.getString(5));
									orientations.add(cursor.getString(6));
								}
							}
						}
					}while (cursor.moveToNext());
				}
				cursor.close();
			}
			return null;
		}
		
		protected void onPostExecute(String file_url) {
			super.onPostExecute("");
			int numColumns;
			if (getIsLargeScreenOptions(HiddenPhotosActivity.this)) {
				numColumns = 5;
			} else {
				numColumns = 3;
			}
			// Leaves a 5 dp gap at each of numColumns+1 column edges and divides the rest with
			// integer division; with a 1080 px width, three columns and dpToPx returning 15, (1080
			// - 4*15)/3 = 340.
			thumbnailSize = (ApplicationOwnGallery.displaySize.x - ((numColumns+1) * ApplicationOwnGallery.dpToPx(5.0F)))
					/ numColumns;
			
	    	gridView.setColumnWidth(thumbnailSize);
			// The adapter is attached only after loading finishes, so the grid stays empty while
			// the progress bar shows.
			gridView.setAdapter(imageAdapter);
			
			pb.setVisibility(View.GONE);
			
			// With no matching images, a toast names the folder's last path segment and the
			// activity backs out.
			if (filePaths.size() == 0) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String folder = folderPath.substring(folderPath.lastIndexOf("/")+1, folderPath.length());
						Toast.makeText(HiddenPhotosActivity.this, getResources().getString(R.string.
								no_images_found_in) + " " + folder, Toast.LENGTH_LONG).show();
						onBackPressed();
					}
				});
			}
		}
	}
	
	private BaseAdapter imageAdapter = new BaseAdapter() {
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    view = inflater.inflate(R.layout.activity_main_list_items_images, parent, false);
			}
			
			// Forces every cell, fresh or recycled, to a thumbnailSize square.
			ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = thumbnailSize;
            lp.height = thumbnailSize;
            view.setLayoutParams(lp);
            
            ImageView selectedImage = (ImageView) view.findViewById(R.id.imageView2);
            ImageView checkBox = (ImageView) view.findViewById(R.id.checkBox1);
            
            // The overlay and check mark show when this cell's stored path is in
            // selectedFilePaths, so every notifyDataSetChanged redraws the selection state.
            if (selectedFilePaths.contains(filePaths.get(position))) {
            	selectedImage.setVisibility(View.VISIBLE);
    			checkBox.setVisibility(View.VISIBLE);
    		} else {
    			selectedImage.setVisibility(View.GONE);
    			checkBox.setVisibility(View.GONE);
    		}
            
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
            String filePath = filePaths.get(position);
            String name = filePath.substring(filePath.lastIndexOf("/")+1, filePath.length());
            
            TextView textViewFilePath = (TextView) view.findViewById(R.id.textViewPaths);
            textViewFilePath.setText(filePaths.get(position));
            TextView textView = (TextView) view.findViewById(R.id.textView1);
            textView.setText(name);
            
            // Thumbnail path is the stored path without its extension plus "_thumb"; it is read,
            // decrypted with the Base64-decoded key of the same position and decoded to a bitmap
            // on the UI thread.
            String thumb_file = filePath.substring(0, filePath.lastIndexOf("."));
            String thumb_path = thumb_file + "_thumb";
            byte[] input_key_bytes = Base64.decode(encryptionKeys.get(position), Base64.DEFAULT);
            try {
            	byte[] thumb_encrypted_bytes = FileUtils.readFileToByteArray(new File(thumb_path));
				byte[] thumb_decrypted_bytes = VaultFileUtils.decryptAes(input_key_bytes, thumb_encrypted_bytes);
				
				Bitmap thumb_bitmap = BitmapFactory.decodeByteArray(thumb_decrypted_bytes, 0, 
						thumb_decrypted_bytes.length);
            	
            	// Orientation is a degree count stored as text; "90" rotates the thumbnail 90
            	// degrees with filtering, while "0" keeps it as decoded.
            	if (Integer.parseInt(orientations.get(position)) != 0) {
					Matrix matrix = new Matrix();
		            matrix.postRotate(Integer.parseInt(orientations.get(position)));
		            thumb_bitmap = Bitmap.createBitmap(thumb_bitmap, 0, 0, thumb_bitmap.getWidth(), 
		            		thumb_bitmap.getHeight(), matrix, true);
				}
        		imageView.setImageBitmap(thumb_bitmap);
			} catch (Exception e) {
				// A recycled cell must not keep another entry's thumbnail.
				imageView.setImageBitmap(null);
				e.printStackTrace();
			}
			return view;
		}
		
		// Item ids and items are unused: selection and clicks work from positions alone.
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return filePaths.size();
		}
	};
	
	private class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
		
		@Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.unhide, menu);
            mode.setTitle(getResources().getString(R.string.select_items));
            return true;
        }
		
		@Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.unhide:
                	// Kept so UnhideTask.onPostExecute can close the mode once restoring ends.
                	actionMode = mode;
                	new UnhideTask().execute();
                    return true;
                default:
                    return false;
            }
        }
		
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        	// Checking copies this position's value from each of the five lists; unchecking
        	// removes the same index from each selection list, found by the unique stored path.
        	if (checked){
        		selectedFilePaths.add(filePaths.get(position));
        		selectedOriginalPaths.add(originalPaths.get(position));
        		selectedEncryptionKeys.add(encryptionKeys.get(position));
        		selectedOldUris.add(old_uris.get(position));
        		selectedOrientations.add(orientations.get(position));
        	} else {
        		int index = selectedFilePaths.indexOf(filePaths.get(position));
        		selectedFilePaths.remove(index);
        		selectedOriginalPaths.remove(index);
        		selectedEncryptionKeys.remove(index);
        		selectedOldUris.remove(index);
        		selectedOrientations.remove(index);
        	}
        	imageAdapter.notifyDataSetChanged();
        	
            // Subtitle reads the grid's own checked count, so it reflects the grid's state rather
            // than the selection lists.
            final int checkedCount = gridView.getCheckedItemCount();
            switch (checkedCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle(""+1+" "+getResources().getString(R.string.item_selected));
                    break;
                default:
                    mode.setSubtitle(""+checkedCount+" "+getResources().getString(R.string.items_selected));
                    break;
            }
        }
		
		@Override
        public void onDestroyActionMode(ActionMode mode) {
			// Closing the mode, whether by the user or by UnhideTask, empties all five selection
			// lists and refreshes the grid to hide the overlays.
			selectedFilePaths.clear();
			selectedOriginalPaths.clear();
			selectedEncryptionKeys.clear();
			selectedOldUris.clear();
			selectedOrientations.clear();
			imageAdapter.notifyDataSetChanged();
		}
		
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu needs no update.
            return false;
        }
        
    }
	
	private class UnhideTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog progressDialog = null;
		/**
		 * Stored paths of the restored entries; onPostExecute drops them from the shown lists on
		 * the UI thread, where the adapter reads them.
		 */
		ArrayList<String> restoredPaths = new ArrayList<String>();
	
		@Override
		protected void onPreExecute() {
			// Not cancellable, so the user cannot leave the screen while files are being
			// rewritten; the message starts at 0 of the selected count.
			progressDialog = new ProgressDialog(HiddenPhotosActivity.this);
	        String message = getResources().getString(R.string.decrypting) + " 0 " + getResources().
	        		getString(R.string.of) + " " + selectedOriginalPaths.size() + " images";
	        progressDialog.setMessage(message);
	        progressDialog.setCancelable(false);
	        progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			boolean created;
			boolean deleted;
			for (int i = 0; i < selectedOriginalPaths.size(); i++) {
				// Reports a one-based counter, so the first entry shows "1 of N".
				this.publishProgress(i+1);
				String originalPath = selectedOriginalPaths.get(i);
				String name = originalPath.substring(originalPath.lastIndexOf("/")+1, originalPath.length());
					// Originals from the primary external storage are restored with plain file access,
					// all others through the document tree granted by the user.
					if (selectedOriginalPaths.get(i).contains("" + Environment.getExternalStorageDirectory())){
						File sourceFile = new File(selectedFilePaths.get(i));
						File destinationFile = new File(selectedOriginalPaths.get(i));
						// If a file already sits at the original path, the entry is skipped with a
						// toast and stays in the vault, lists and database.
						if (destinationFile.exists()) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(HiddenPhotosActivity.this, 
											getResources().getString(R.string.file_name_already_exists), 
											Toast.LENGTH_LONG).show();
								}
							});
						} else {
							// Rebuilds the missing folder chain below external storage. For root
							// "/storage/emulated/0" and original
							// "/storage/emulated/0/DCIM/Trip/a.jpg", parentFile is "/DCIM/Trip",
							// count is 2, the loop collects ["Trip","DCIM"], reversal gives
							// ["DCIM","Trip"], and mkdir runs outer folder first so each parent
							// already exists.
							String defaultSdCardName = Environment.getExternalStorageDirectory().getAbsolutePath();
							String parentFile = selectedOriginalPaths.get(i).replace(defaultSdCardName, "");
							parentFile = parentFile.substring(0, parentFile.lastIndexOf("/"));
							int count = parentFile.length() - parentFile.replaceAll("/", "").length();
							ArrayList<String> pathsAdded = new ArrayList<String>();
							for (int j = 0; j < count; j++){
								String folderName = parentFile.substring(parentFile.lastIndexOf("/")+1, parentFile.length());
								pathsAdded.add(folderName);
								parentFile = parentFile.substring(0, parentFile.lastIndexOf("/"));
								Log.d("PARENT " + j, parentFile);
							}
							Collections.reverse(pathsAdded);
							String folders = defaultSdCardName;
							for (int k = 0; k < pathsAdded.size(); k++) {
								folders = folders + "/" + pathsAdded.get(k);
								File dir = new File(folders);
								if (!dir.exists()){
									dir.mkdir();
								}
							}
							String encryption_key = selectedEncryptionKeys.get(i);
							// This buffer is replaced by the read below; only the decoded key and
							// the file read matter.
							byte[] bytes = new byte[(int) sourceFile.length()];
							byte[] input_key_bytes = Base64.decode(encryption_key, Base64.DEFAULT);
							try {
								String baseName = name.substring(0, name.lastIndexOf("."));
								// The encrypted copy is looked up by base name inside
								// hiddenStoragePath, then decrypted, written to the original path,
								// and the image and its thumbnail are deleted; created becomes
								// true once the write succeeds, whatever the deletes return.
								bytes = FileUtils.readFileToByteArray(new File(hiddenStoragePath + "/" + baseName));
								bytes = VaultFileUtils.decryptAes(input_key_bytes, bytes);
								VaultFileUtils.writeBytesToFile(destinationFile, bytes);
								File hiddenImageFile = new File(hiddenStoragePath + "/" + baseName);
								File hiddenThumbFile = new File(hiddenStoragePath + "/" + baseName + "_thumb");
								hiddenImageFile.delete();
								hiddenThumbFile.delete();
								created = true;
							} catch (Exception e) {
								e.printStackTrace();
								created = false;
							}
							// On success the entry is noted for removal from the shown lists, the
							// restored file is passed to the media scan, and its database row is
							// deleted by stored path.
							if (created) {
								restoredPaths.add(selectedFilePaths.get(i));
								VaultFileUtils.scanMediaFile(getContentResolver(), 
										HiddenPhotosActivity.this, destinationFile.toString(), true);
								dbHelper.deleteVaultByNewPath(sourceFile.toString());
							} else {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(HiddenPhotosActivity.this, 
												getResources().getString(
														R.string.something_happened), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
						
					} else {
						// For originals outside primary storage, the existence check uses the
						// original path while reading goes through sdCardHiddenPath and
						// writing through targetFolderDocument.
						File destinationFile = new File(selectedOriginalPaths.get(i));
						File sourceFile = new File(sdCardHiddenPath + "/" + name);
						if (destinationFile.exists()) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(HiddenPhotosActivity.this, getResources().
											getString(R.string.file_name_already_exists), Toast.LENGTH_LONG).show();
								}
							});
						} else {
							String encryption_key = selectedEncryptionKeys.get(i);
							byte[] bytes = new byte[(int) sourceFile.length()];
							byte[] input_key_bytes = Base64.decode(encryption_key, Base64.DEFAULT);
							try {
								bytes = FileUtils.readFileToByteArray(new File(sdCardHiddenPath + "/" + name.substring(0, 
										name.lastIndexOf("."))));
								// A read or decrypt failure skips the save and leaves created
								// false, so the encrypted copy is kept.
								bytes = VaultFileUtils.decryptAes(input_key_bytes, bytes);
								created = VaultFileUtils.saveImageToDocument(getContentResolver(), targetFolderDocument, 
										bytes, name);
							} catch (Exception e) {
								e.printStackTrace();
								created = false;
							}
							deleted = false;
							if (created) {
								String baseName = name.substring(0, name.lastIndexOf("."));
								DocumentFile hiddenDocument = hiddenFolderDocument.findFile(baseName);
								// deleted is overwritten by the second call, so the success check
								// below depends only on the result for the "_thumb" name.
								deleted = hiddenDocument.delete();
								hiddenDocument = hiddenFolderDocument.findFile(baseName + "_thumb");
								deleted = hiddenDocument.delete();
							}
							Log.d("SOURCE DELETED", "" + deleted);
							Log.d("DESTINATION CREATED", "" + created);
							// Both the write and that last call must report true before the entry
							// leaves the lists and database; otherwise a toast is shown and the
							// entry stays.
							if (created && deleted) {
								restoredPaths.add(selectedFilePaths.get(i));
								VaultFileUtils.scanMediaFile(getContentResolver(), 
										HiddenPhotosActivity.this, destinationFile.toString(), true);
								dbHelper.deleteVaultByNewPath(sourceFile.toString());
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
			return null;
		}
		
		@Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            
            // The total comes from selectedOriginalPaths, which holds every selected entry until
            // onPostExecute clears it.
            String message = getResources().getString(R.string.decrypting) + " " + values[0] + " " + 
            		getResources().getString(R.string.of) + " " + selectedOriginalPaths.size() + " images";
            progressDialog.setMessage(message);
        }
		
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// Each restored entry leaves all five lists at its own index. Finishing the mode
			// triggers onDestroyActionMode, which clears selectedOrientations and refreshes the
			// grid with the shrunken lists.
			for (String restored : restoredPaths) {
				int index = filePaths.indexOf(restored);
				filePaths.remove(index);
				originalPaths.remove(index);
				encryptionKeys.remove(index);
				old_uris.remove(index);
				orientations.remove(index);
			}
			selectedFilePaths.clear();
			selectedOriginalPaths.clear();
			selectedEncryptionKeys.clear();
			selectedOldUris.clear();
			actionMode.finish();
			// When nothing is left in the folder, the activity backs out and a toast names the
			// emptied folder.
			if (filePaths.size() == 0) {
				onBackPressed();
				String folder = folderPath.substring(folderPath.lastIndexOf("/")+1, folderPath.length());
				String message = getResources().getString(R.string.no_images_found_in_hidden_folder) + 
						" " + folder;
				showToast(message);
			}
			super.onPostExecute(result);
		}
	}
	
	public void showToast(String msg){
		Toast.makeText(HiddenPhotosActivity.this, msg, Toast.LENGTH_LONG).show();
	}
	
	public void setupAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ads_interstitial_id));
        // The banner becomes visible only from its listener's onAdLoaded callback; the interstitial is
        // loaded with the same request and its listener calls showInterstitialAd.
        final AdView adView = findViewById(R.id.adView);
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
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitialAd();
            }
        });
    }

    public void showInterstitialAd() {
        // Shows the interstitial only when isLoaded() returns true.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);
		// Keeps the screen on while this activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		dbHelper = new ImageVaultDatabase(this);
		hiddenStoragePath = VaultFileUtils.getHiddenDirPath();
		sdCardHiddenPath = VaultFileUtils.getSdCardPath();
		gridView = (GridView) findViewById(R.id.gridView1);
		pb = (ProgressBar) findViewById(R.id.progressBar1);
		// Modal multiple choice makes long-press start the action mode handled by
		// MultiChoiceListener.
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new MultiChoiceListener());
		
		Bundle bundle = getIntent().getExtras();
		// Without extras folderPath stays empty, so LoadImagesTask keeps only originals whose
		// parent is empty.
		if (bundle != null){
			folderPath = bundle.getString("PATH");
			setTitle(folderPath.subSequence(folderPath.lastIndexOf("/")+1, folderPath.length()));
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The viewer gets all five lists in their current order plus the tapped position,
				// which indexes all of them.
				Intent intent = new Intent(HiddenPhotosActivity.this, ImageViewerActivityForHiddenImages.class);
				intent.putStringArrayListExtra("LIST", filePaths);
				intent.putStringArrayListExtra("LIST2", originalPaths);
				intent.putStringArrayListExtra("LIST_KEY", encryptionKeys);
				intent.putStringArrayListExtra("LIST_OLD_URI", old_uris);
				intent.putStringArrayListExtra("LIST_ORIENTATION", orientations);
				intent.putExtra("POSITION", position);
				startActivity(intent);
			}
		});
		// Read here, before onResume starts LoadImagesTask, which compares it with each row.
		loginPassword = getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getString("LOGIN_PASS", "");
		if (!getSharedPreferences("URI", Context.MODE_PRIVATE).
				getString("uri", "").equals("")){
			// Without a saved tree uri the two static documents are not resolved and keep their
			// previous values, null on first use.
			new PrepareFolderTask().execute();
		}
		setupAds();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()){
			// The toolbar home button behaves like back.
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	private class PrepareFolderTask extends AsyncTask<String, String, String>{
		
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(HiddenPhotosActivity.this, "", 
					getResources().getString(R.string.please_wait));
		}

		@Override
		protected String doInBackground(String... params) {
			DocumentFile document = getTreeDocument();
			Log.d("FOLDER PATH", folderPath);
			// Resolve the document folder that unhidden images are written to.
			if (sdCardHiddenPath.replace(VaultFileUtils.pathSeparator + VaultFileUtils.hiddenExtName, "").equals(folderPath)) {
				targetFolderDocument = document;
			} else if (!folderPath.contains(hiddenStoragePath.replace(VaultFileUtils.pathSeparator + 
					VaultFileUtils.hiddenDirName, ""))) {
				targetFolderDocument = VaultFileUtils.findDocumentFileByPath(HiddenPhotosActivity.this, 
						folderPath, document);
			}
			// The hidden folder is taken as the child named hiddenExtName of the tree root,
			// whatever branch was chosen above.
			hiddenFolderDocument = document.findFile(VaultFileUtils.hiddenExtName);
			return "";
		}
		
		protected void onPostExecute(String file_url) {
			progressDialog.dismiss();
		}
		
	}
	
	@Override
	public void onResume() {
		// Reloads on every resume, so the grid reflects restores done in the viewer or elsewhere.
		new LoadImagesTask().execute();
		super.onResume();
	}
}
