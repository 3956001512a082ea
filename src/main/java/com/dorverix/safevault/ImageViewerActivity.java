/*
 * Shows a swipeable pager of image paths taken from the launching intent's "LIST" and "POSITION"
 * extras, and lets the user share, rename, delete or hide the image on screen. Rename and delete
 * work on a plain File when the path contains the external storage directory string, and otherwise
 * on a DocumentFile found by name under FolderDetailsActivity.sdCardRoot. Hiding runs
 * HideImageTask off the UI thread: it reads the image, passes it and a downscaled JPEG thumbnail
 * through VaultFileUtils.encryptAes with a fresh key, writes both outputs, deletes the source and
 * stores a record with insertVault. The fields success, sourceDeleted and currentImagePath are
 * shared by the dialogs and the task, and each of them resets the fields before use. Every change
 * to imagePaths runs on the UI thread and is followed by notifyDataSetChanged, so the pager's
 * positions stay in step with the list.
 */
package com.dorverix.safevault;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageViewerActivity extends AppCompatActivity {

	ViewPager viewPager;
	ItemPagerAdapter imageAdapter;
	/**
	 * Replaced by the "LIST" extra when extras exist. The adapter, the title and every action
	 * index into it by pager position.
	 */
	ArrayList<String> imagePaths = new ArrayList<String>();
	InterstitialAd interstitialAd;
	/**
	 * Filled from the "POSITION" extra, and Bundle.getInt gives 0 when that key is missing.
	 */
	int startPosition = 0;
	/**
	 * Destination folder for hidden images from external storage, and the fallback target when the
	 * SD card write fails.
	 */
	String vaultPath = "";
	/**
	 * Destination folder for images outside external storage when FolderDetailsActivity.sdCardRoot
	 * is null.
	 */
	String sdCardHiddenPath = "";
	protected Context context;
	/**
	 * Result of the last rename, delete or hide. It is a field rather than a local so that the
	 * anonymous listeners and the task can assign it.
	 */
	boolean success = false;
	/**
	 * Set only by HideImageTask. Together with manualDeleteNeeded it decides whether the user is
	 * asked to delete the original by hand.
	 */
	boolean sourceDeleted = false;
	/**
	 * Set by each dialog before it opens, so its click callbacks act on the image that was shown
	 * when the dialog opened.
	 */
	String currentImagePath = "";
	/**
	 * Read from the private "LOGIN" preferences (empty if unset) and stored with every vault
	 * record the task inserts.
	 */
	String loginPassword = "";
	com.dorverix.safevault.utils.ImageVaultDatabase vaultRecords;
	TextView titleView;

	DisplayImageOptions imageOptions;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader = ImageLoader.getInstance();

	RelativeLayout menuLayout, menuLayoutTop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_activity);

		// On KitKat and later the window is drawn fullscreen and allowed to extend past the screen
		// decorations.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.setFlags(
					android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		vaultRecords = new com.dorverix.safevault.utils.ImageVaultDatabase(this);

		// The placeholder drawable nophotos is shown while an image loads, for an empty URI and on
		// failure. Memory and disk caching are on, and EXIF orientation is honoured.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nophotos)
				.showImageForEmptyUri(R.drawable.nophotos)
				.showImageOnFail(R.drawable.nophotos)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		context = this;

		// Image list and selected position
		Bundle extras = getIntent().getExtras();
		// Without extras, imagePaths stays the empty list and the pager starts at 0.
		if (extras != null) {
			imagePaths = extras.getStringArrayList("LIST");
			startPosition = extras.getInt("POSITION");
		}

		vaultPath = com.dorverix.safevault.utils.VaultFileUtils.getHiddenDirPath();

		sdCardHiddenPath = com.dorverix.safevault.utils.VaultFileUtils.getSdCardPath();

		// viewpager
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter receives imagePaths, so every removal below is followed by
		// notifyDataSetChanged to keep the pager's count in line with the list.
		imageAdapter = new ItemPagerAdapter(ImageViewerActivity.this, imagePaths, startPosition);
		viewPager.setAdapter(imageAdapter);
		viewPager.setCurrentItem(startPosition);

		(findViewById(R.id.imageView1)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		(findViewById(R.id.ImageView03)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares the currently shown file as a content URI of the app's FileProvider,
				// which the receiving app is granted to read.
				String currentPath = imagePaths.get(viewPager.getCurrentItem());

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// FileProvider only builds a URI when the authority "<package>.fileprovider"
				// matches a provider declared for the app.
				sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImageViewerActivity.this, getPackageName() + ".fileprovider", new File(currentPath)));
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The MIME type is always image/jpeg, whatever the file's real format.
				sendIntent.setType("image/jpeg");
				startActivity(Intent.createChooser(sendIntent, ""));
			}
		});

		menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
		menuLayoutTop = (RelativeLayout) findViewById(R.id.menu_layoutTop);
		titleView = (TextView) findViewById(R.id.textView2);

		ImageView img = (ImageView) findViewById(R.id.imageView2);
		// Tints this icon white at runtime.
		img.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The title is the text after the last '/'. For example, "/storage/DCIM/a.jpg"
				// gives "a.jpg". It is set on every scroll callback, where position is the
				// leftmost visible page.
				titleView.setText(imagePaths.get(position).substring(
						imagePaths.get(position).lastIndexOf("/") + 1,
						imagePaths.get(position).length()));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		SharedPreferences sh = getSharedPreferences("LOGIN", MODE_PRIVATE);
		loginPassword = sh.getString("LOGIN_PASS", "");

		// Ad loading starts on each creation of the activity.
		loadInterstitialAd();
	}

	public void loadInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.ads_interstitial_id));
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

		// The listener shows the ad as soon as it finishes loading, so no further call is needed.
		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				showInterstitialAd();
			}
		});
	}

	public void showInterstitialAd() {
		// show is only attempted once the ad reports it is loaded.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	/**
	 * Decodes the whole file, scales it to a height of VaultFileUtils.maxImageSize and a width
	 * that keeps the aspect ratio, then re-encodes it as JPEG at quality 100. For example, with a
	 * maxImageSize of 200, a 4000x3000 photo gives a ratio of 1.333 and a 266x200 thumbnail. Any
	 * exception, such as decodeStream returning null for a file that is not an image, is logged
	 * and yields null.
	 */
	private byte[] createThumbnailBytes(String filePath) {
		byte[] returnValue = null;
		try {
			InputStream ims = new FileInputStream(filePath);
			Bitmap tmp = BitmapFactory.decodeStream(ims);
			ims.close();

			float height = tmp.getHeight();
			float width = tmp.getWidth();
			float imageRatio = width / height;

			// The int cast truncates the width, and filtering is off.
			tmp = Bitmap.createScaledBitmap(tmp, (int) (imageRatio * com.dorverix.safevault.utils.VaultFileUtils.maxImageSize), com.dorverix.safevault.utils.VaultFileUtils.maxImageSize, false);

			ByteArrayOutputStream thumbnailBAOS = new ByteArrayOutputStream();
			tmp.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailBAOS);

			returnValue = thumbnailBAOS.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return returnValue;
	}

	/**
	 * Takes a View to match a click-handler signature. Only the current pager position is used,
	 * and a new task is created on each call because an AsyncTask runs only once.
	 */
	public void Hide_Image(View v) {
		new HideImageTask(viewPager.getCurrentItem()).execute();
	}

	public void showToast(String result) {
		Toast toast = Toast.makeText(this, result, Toast.LENGTH_LONG);
		toast.show();
	}

	public void Rename_Image(View v) {
		showRenameDialog(viewPager.getCurrentItem());
	}

	/**
	 * Cleared here so that a stale true from an earlier action cannot make a failed rename look
	 * successful.
	 */
	public void showRenameDialog(final int position) {
		success = false;

		currentImagePath = imagePaths.get(position);
		final String fileName = currentImagePath
				.substring(currentImagePath.lastIndexOf("/") + 1, currentImagePath.length());

		// The folder is the path up to and including its last '/', so folderPath + a new name
		// forms a full path.
		final String folderPath = currentImagePath.substring(0, currentImagePath.lastIndexOf("/") + 1);

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rename_image);

		dialog.setTitle(getResources().getString(R.string.rename_image));
		final EditText nameField = (EditText) dialog.findViewById(R.id.editText1);
		Button cancelBtn = (Button) dialog.findViewById(R.id.button1);
		Button renameBtn = (Button) dialog.findViewById(R.id.button2);
		// The field starts with the full current name, extension included.
		nameField.setText(fileName);

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		renameBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String finalName = nameField.getText().toString();

				// For a blank name, folderPath + "" is the image's own folder, which exists, so
				// that input is answered by this branch.
				if (new File(folderPath + finalName).exists()) {
					Toast.makeText(ImageViewerActivity.this,
										getResources().getString(R.string.name_already_exists_in_the_folder_please_rename_file),
										Toast.LENGTH_LONG).show();
				} else if (nameField.getText().toString().equals("")) {
					Toast.makeText(ImageViewerActivity.this,
									getResources().getString(R.string.name_can_not_be_blank),
									Toast.LENGTH_LONG).show();
				} else {
					// Files under external storage are renamed directly. Others are looked up by
					// name in FolderDetailsActivity.sdCardRoot.
					if (currentImagePath.contains("" + Environment
							.getExternalStorageDirectory())) {
						// renameTo returns false on failure, which leaves success false and leads
						// to the failure toast.
						success = new File(currentImagePath).renameTo(new File(folderPath + nameField
								.getText().toString()));
					} else {
						// The lookup uses the old name directly under sdCardRoot. A null result
						// leaves success false.
						android.support.v4.provider.DocumentFile df = FolderDetailsActivity.sdCardRoot.findFile(fileName);
						if (df != null) {
							success = df.renameTo(nameField.getText()
									.toString());
						}
					}
					if (success) {
						// Removing and then inserting at the same index puts the new path in
						// place, so the pager keeps its order. The old path is scanned with true
						// and the new one with false.
						imagePaths.remove(position);
						com.dorverix.safevault.utils.VaultFileUtils.scanMediaFile(getContentResolver(),
																				ImageViewerActivity.this,
																				currentImagePath, true);
						imagePaths.add(position, folderPath + finalName);
						com.dorverix.safevault.utils.VaultFileUtils.scanMediaFile(getContentResolver(),
																				ImageViewerActivity.this,
																				folderPath + finalName,
																				false);
						imageAdapter.notifyDataSetChanged();
						Toast.makeText(ImageViewerActivity.this,
										getResources().getString(R.string.success_please_reload_page),
										Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ImageViewerActivity.this,
										getResources().getString(R.string.unable_to_rename_image),
										Toast.LENGTH_LONG).show();
					}
				}

				// Reached in every branch, including the error toasts, so retrying means opening
				// the dialog again.
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void Delete_Image(View v) {
		showDeleteDialog(viewPager.getCurrentItem());
	}

	/**
	 * Same path and name split as the rename dialog. The delete runs synchronously inside the Yes
	 * handler on the UI thread.
	 */
	public void showDeleteDialog(final int position) {
		success = false;

		currentImagePath = imagePaths.get(position);
		final String fileName = currentImagePath
				.substring(currentImagePath.lastIndexOf("/") + 1, currentImagePath.length());

		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.delete_image))
		.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete) + " " + fileName + " ?")
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog deleteImageProgress = new ProgressDialog(ImageViewerActivity.this);
				deleteImageProgress.setTitle(getResources().getString(R.string.deleting_image));
				deleteImageProgress.setCancelable(false);
				deleteImageProgress.show();

				// Uses the same external-storage test and sdCardRoot lookup as rename.
				if (currentImagePath.contains("" + Environment
						.getExternalStorageDirectory())) {
					success = new File(currentImagePath).delete();
				} else {
					android.support.v4.provider.DocumentFile df = FolderDetailsActivity.sdCardRoot.findFile(fileName);
					if (df != null) {
						success = df.delete();
					}
				}
				if (success) {
					// Later images shift down one index. When the last image is gone, the activity
					// is left through onBackPressed.
					imagePaths.remove(position);
					imageAdapter.notifyDataSetChanged();
					Toast.makeText(ImageViewerActivity.this,
							getResources().getString(R.string.image_deleted),
							Toast.LENGTH_LONG).show();
					com.dorverix.safevault.utils.VaultFileUtils.scanMediaFile(getContentResolver(),
																				ImageViewerActivity.this,
																				currentImagePath, success);
					if (imagePaths.size() == 0) {
						onBackPressed();
					}
				} else {
					Toast.makeText(ImageViewerActivity.this,
							getResources().getString(R.string.unable_to_delete_image),
							Toast.LENGTH_LONG).show();
				}

				deleteImageProgress.dismiss();
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Holds the position captured when the task was created. manualDeleteNeeded is written in the
	 * background and read in onPostExecute to show the manual-delete dialog.
	 */
	private class HideImageTask extends AsyncTask<Void, Void, Void> {

		boolean manualDeleteNeeded = false;
		private ProgressDialog progressDialog = null;
		int position = 0;

		HideImageTask(int position) {
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			// Locks the screen to its current orientation while the task runs. The lock is
			// released in onPostExecute only when images remain.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}

			// Dismissed at the end of onPostExecute on every outcome.
			progressDialog = ProgressDialog.show(ImageViewerActivity.this, null, getResources().getString(R.string.encrypting_image));
			super.onPreExecute();
		}

		/**
		 * Images whose path lies under external storage are encrypted into vaultPath and the
		 * original is deleted. Other images go through the folder document when
		 * FolderDetailsActivity.sdCardRoot is set, or else to sdCardHiddenPath. Both success and
		 * sourceDeleted are fields shared with the dialogs, so they are reset here first.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			success = false;
			sourceDeleted = false;

			// Stays empty unless getExifRotation succeeds, and is stored as-is in the vault
			// record.
			String exifRotation = "";

			String imagePath = imagePaths.get(position);
			String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath
					.length());
			// Concatenating with "" turns the File into its path string. contains matches that
			// string anywhere in the image path.
			String externalStoragePath = "" + Environment.getExternalStorageDirectory();

			if (imagePaths.get(position).contains(externalStoragePath)) {

				File sourceFile = new File(imagePaths.get(position));

				// The record stores this path with the extension, while the files written are
				// named by the prefix. For "a.jpg", the record holds ".../a.jpg" and the files are
				// ".../a" and ".../a_thumb".
				File destinationFile = new File(vaultPath + "/" + fileName);

				byte[] aesKey = com.dorverix.safevault.utils.VaultFileUtils.getAesKey();
				// Base64.DEFAULT output includes line breaks. This string is what insertVault
				// stores as the key.
				String aesKeyString = Base64.encodeToString(aesKey, Base64.DEFAULT);

				// Both arrays are placeholders. They are replaced by the file contents and the
				// encryptAes output inside the try.
				byte[] sourceImage = new byte[(int) sourceFile.length()];
				byte[] resultImage = sourceImage;

				// Built before the try, so a null thumbnail only surfaces when it is passed to
				// encryptAes.
				byte[] thumbnailImage = createThumbnailBytes(imagePaths.get(position));
				byte[] resultThumbImage = thumbnailImage;

				try {
					exifRotation = com.dorverix.safevault.utils.VaultFileUtils.getExifRotation(imagePaths.get(position));

					sourceImage = org.apache.commons.io.FileUtils.readFileToByteArray(sourceFile);
					resultImage = com.dorverix.safevault.utils.VaultFileUtils.encryptAes(aesKey, sourceImage);

					resultThumbImage = com.dorverix.safevault.utils.VaultFileUtils.encryptAes(aesKey, thumbnailImage);
					// The prefix is everything before the last '.', so "IMG_1.jpg" gives "IMG_1".
					// A name with no '.' makes substring throw, and the catch leaves success
					// false.
					String filePrefix = fileName.substring(0, fileName.lastIndexOf("."));

					// A vault file of the same prefix is kept: the photo stays where it is.
					if (new File(vaultPath + "/" + filePrefix).exists()) {
						runOnUiThread(new Runnable() {

							public void run() {
								Toast.makeText(ImageViewerActivity.this,
										getResources().getString(R.string.file_name_already_exists),
										Toast.LENGTH_LONG).show();
							}
						});
						// The list is unchanged and success stays false. onPostExecute still runs
						// and reselects the same image.
						return null;
					}

					// The thumbnail is written before the main file, each at the prefix-based
					// name.
					com.dorverix.safevault.utils.VaultFileUtils.writeBytesToFile(new File(vaultPath + "/" + filePrefix + "_thumb"), resultThumbImage);
					com.dorverix.safevault.utils.VaultFileUtils.writeBytesToFile(new File(vaultPath + "/" + filePrefix), resultImage);

					// success is set after the writes even if the delete returns false: the record
					// is inserted, and the user is asked to delete the remaining original by hand.
					sourceDeleted = sourceFile.delete();
					manualDeleteNeeded = !sourceDeleted;

					success = true;
				} catch (Exception e) {
					success = false;
					sourceDeleted = false;

					e.printStackTrace();
				}

				if (success) {
					// Removing the entry shifts the later items down one, so the same position
					// then shows the next image in onPostExecute. The pager reads the list, so it
					// changes on the UI thread together with the pager.
					runOnUiThread(new Runnable() {
						public void run() {
							imagePaths.remove(position);
							imageAdapter.notifyDataSetChanged();
						}
					});

					// The record is written on the background thread with an empty URI field and
					// the source path as it was in the list.
					vaultRecords.insertVault(sourceFile.toString(),
																	destinationFile.toString(),
																	loginPassword,
																	aesKeyString,
																	"",
																	exifRotation);

					com.dorverix.safevault.utils.VaultFileUtils.scanMediaFile(getContentResolver(),
																			ImageViewerActivity.this,
																			sourceFile.toString(), false);
				} else {
					// Reached after any exception above. The list is not changed and the source is
					// not deleted.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(ImageViewerActivity.this,
									getResources().getString(R.string.something_happened),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			} else {
				// Images outside external storage take one of two routes.
				// FolderDetailsActivity.sdCardRoot selects the DocumentFile route, and otherwise
				// the files are written straight into sdCardHiddenPath, falling back to vaultPath.
				File sourceFile = new File(imagePaths.get(position));
				File destinationFile = new File(sdCardHiddenPath + "/" + fileName);

				// An existing file with the same name at sdCardHiddenPath stops the operation before
				// anything is read or encrypted.
				if (destinationFile.exists()) {
					runOnUiThread(new Runnable() {

						public void run() {
							Toast.makeText(ImageViewerActivity.this,
									getResources().getString(R.string.file_name_already_exists),
									Toast.LENGTH_LONG).show();
						}
					});
				} else {

					byte[] aesKey = com.dorverix.safevault.utils.VaultFileUtils.getAesKey();
					String aesKeyString = Base64.encodeToString(aesKey, Base64.DEFAULT);

					byte[] sourceImage = new byte[(int) sourceFile.length()];
					byte[] resultImage = sourceImage;

					byte[] thumbnailImage = createThumbnailBytes(imagePaths.get(position));
					byte[] resultThumbImage = thumbnailImage;

					if (FolderDetailsActivity.sdCardRoot != null) {

						// Looked up before saving and used only to delete the source and supply
						// its URI for the record.
						android.support.v4.provider.DocumentFile df = FolderDetailsActivity.sdCardRoot.findFile(fileName);

						// If reading or encryption fails here, the exception is only logged, nothing
						// is saved, and success stays false.
						try {
							exifRotation = com.dorverix.safevault.utils.VaultFileUtils.getExifRotation(imagePaths.get(position));

							sourceImage = org.apache.commons.io.FileUtils.readFileToByteArray(sourceFile);
							sourceImage = com.dorverix.safevault.utils.VaultFileUtils.encryptAes(aesKey, sourceImage);

							thumbnailImage = com.dorverix.safevault.utils.VaultFileUtils.encryptAes(aesKey, thumbnailImage);

							// Same prefix rule as the external branch: a name with no '.' throws
							// here, and the exception is logged.
							String filePrefix = fileName.substring(0, fileName.lastIndexOf("."));

							// The main image is saved only after the thumbnail save returns true,
							// and success becomes the result of that second save.
							if (com.dorverix.safevault.utils.VaultFileUtils.saveImage(ImageViewerActivity.this, getContentResolver(), thumbnailImage, filePrefix + "_thumb")) {
								success = com.dorverix.safevault.utils.VaultFileUtils.saveImage(ImageViewerActivity.this, getContentResolver(), sourceImage, filePrefix);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (success) {
							// With no matching document, sourceDeleted stays false, which triggers
							// the manual-delete dialog below.
							if (df != null) {
								sourceDeleted = df.delete();
							}
						}

						Log.d("DESINATION FILE", "" + success);
						Log.d("SOURCE FILE", "" + sourceDeleted);

						if (success) {
							// The pager reads the list, so it changes on the UI thread together with the pager.
							runOnUiThread(new Runnable() {
								public void run() {
									imagePaths.remove(position);
									imageAdapter.notifyDataSetChanged();
								}
							});

							com.dorverix.safevault.utils.VaultFileUtils.scanMediaFile(getContentResolver(),
																					ImageViewerActivity.this,
																					sourceFile.toString(), true);

							// The record needs the document's URI, so a successful save without a
							// matching document changes the list but inserts no record.
							if (df != null) {
								vaultRecords.insertVault(sourceFile.toString(),
																																destinationFile.toString(),
																																loginPassword,
																																aesKeyString,
																																df.getUri()
																																		.toString(),
																																exifRotation);
							}
						}

						// This route does not set manualDeleteNeeded, so onPostExecute shows no
						// second dialog. This dialog also appears when the save itself failed.
						if(!sourceDeleted) {
							// Dialogs must be created on the UI thread
							runOnUiThread(new Runnable() {

								public void run() {
									new AlertDialog.Builder(ImageViewerActivity.this)
											.setTitle(getResources().getString(R.string.delete_files_manually))
											.setMessage(getResources().getString(R.string.delete_files_manually_description))
											.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											})
											.setIcon(android.R.drawable.ic_dialog_alert).show();
								}
							});
						}

					} else {
						try {
							// Reassigned to the same paths as above, so the try block starts from
							// the list entry again.
							sourceFile = new File(imagePaths.get(position));

							destinationFile = new File(sdCardHiddenPath + "/" + fileName);

							String filePrefix = fileName.substring(0, fileName.lastIndexOf("."));

							exifRotation = com.dorverix.safevault.utils.VaultFileUtils.getExifRotation(imagePaths.get(position));

							sourceImage = org.apache.commons.io.FileUtils.readFileToByteArray(sourceFile);
							resultImage = com.dorverix.safevault.utils.VaultFileUtils.encryptAes(aesKey, sourceImage);

							resultThumbImage = com.dorverix.safevault.utils.VaultFileUtils.encryptAes(aesKey, thumbnailImage);

							// Same two-file layout as the vault route: a prefix_thumb file and a
							// prefix file under sdCardHiddenPath.
							com.dorverix.safevault.utils.VaultFileUtils.writeBytesToFile(new File(sdCardHiddenPath + "/" + filePrefix + "_thumb"), resultThumbImage);
							com.dorverix.safevault.utils.VaultFileUtils.writeBytesToFile(new File(sdCardHiddenPath + "/" + filePrefix), resultImage);

							sourceDeleted = sourceFile.delete();

							success = true;
						} catch (Exception e) {

							success = false;
							sourceDeleted = false;
							e.printStackTrace();
						}

						if (success) {
							// The pager reads the list, so it changes on the UI thread together with the pager.
							runOnUiThread(new Runnable() {
								public void run() {
									imagePaths.remove(position);
									imageAdapter.notifyDataSetChanged();
								}
							});

							com.dorverix.safevault.utils.VaultFileUtils.scanMediaFile(getContentResolver(), ImageViewerActivity.this, sourceFile.toString(), true);

							vaultRecords.insertVault(sourceFile.toString(), destinationFile.toString(), loginPassword, aesKeyString, "", exifRotation);
							// The record is inserted even when the delete failed, and the user is
							// then asked to remove the original.
							manualDeleteNeeded = !sourceDeleted;

						} else if (!success && !sourceDeleted) {
							// Writing to the SD card folder failed; fall back to the vault path
							try {
								// This branch is reached whenever the first attempt failed,
								// because the catch clears sourceDeleted.
								sourceFile = new File(imagePaths.get(position));

								destinationFile = new File(vaultPath + "/" + fileName);

								String filePrefix = fileName.substring(0, fileName.lastIndexOf("."));

								exifRotation = com.dorverix.safevault.utils.VaultFileUtils.getExifRotation(imagePaths.get(position));

								sourceImage = org.apache.commons.io.FileUtils.readFileToByteArray(sourceFile);
								resultImage = com.dorverix.safevault.utils.VaultFileUtils.encryptAes(aesKey, sourceImage);

								resultThumbImage = com.dorverix.safevault.utils.VaultFileUtils.encryptAes(aesKey, thumbnailImage);

								com.dorverix.safevault.utils.VaultFileUtils.writeBytesToFile(new File(vaultPath + "/" + filePrefix + "_thumb"), resultThumbImage);
								com.dorverix.safevault.utils.VaultFileUtils.writeBytesToFile(new File(vaultPath + "/" + filePrefix), resultImage);

								sourceDeleted = sourceFile.delete();

								success = true;
							} catch (Exception e) {

								success = false;
								sourceDeleted = false;
								e.printStackTrace();
							}

							Log.d("DESINATION FILE", "" + success);
							Log.d("SOURCE FILE", "" + sourceDeleted);

							if (success) {
								// The source column gets a fixed "Safe Vault" path under external
								// storage plus the file name, not the list path. imagePaths is not
								// changed on this route, so the image stays in the pager.
								vaultRecords.insertVault(Environment.getExternalStorageDirectory() + "/Safe Vault/" + fileName,
																																destinationFile.toString(),
																																loginPassword,
																																aesKeyString,
																																"",
																																exifRotation);
							}

							// Also set when this fallback failed, so the dialog appears even
							// though nothing was saved.
							if (!sourceDeleted) {
								manualDeleteNeeded = true;
							}
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			// With no images left, MainActivity is started with NEW_TASK and CLEAR_TOP, this
			// screen is closed, and a toast explains why.
			if (imagePaths.size() == 0) {

				Intent i = new Intent(ImageViewerActivity.this, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				onBackPressed();
				showToast(getResources().getString(R.string.no_images_found));
			} else {
				imageAdapter.notifyDataSetChanged();
				// After a removal, the same index shows the next image. ViewPager clamps indices
				// past the end. For example, hiding index 2 of 3 leaves 2 items, so position 2 is
				// clamped to 1.
				viewPager.setCurrentItem(position);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}

			// Set on the vaultPath and sdCardHiddenPath routes when the original file could not be
			// deleted.
			if(manualDeleteNeeded) {
				new AlertDialog.Builder(ImageViewerActivity.this)
						.setTitle(getResources().getString(R.string.delete_files_manually))
						.setMessage(getResources().getString(R.string.delete_files_manually_description))
						.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}

			// Dismissed last, after any dialog has been shown.
			progressDialog.dismiss();

			super.onPostExecute(result);
		}
	}
}
