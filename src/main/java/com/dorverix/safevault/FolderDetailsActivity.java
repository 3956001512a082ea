/*
 * Shows the images directly inside one folder in a grid and lets the user hide a multi-selection
 * of them by encrypting each one into the vault. onResume runs LoadImagesTask, which rebuilds
 * imagePaths from MediaStore and attaches imageAdapter. Checking items in modal selection fills
 * selectedPaths, and the hide action starts HideFilesTask. That task encrypts and writes each
 * file, removes its source, records it in ImageVaultDatabase and prunes imagePaths.
 * LoadSdCardTask, started from onCreate only when an SD-card URI is stored, sets the static
 * sdCardRoot that HideFilesTask uses for files outside primary external storage.
 */
package com.dorverix.safevault;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dorverix.safevault.utils.ImageVaultDatabase;
import com.dorverix.safevault.utils.VaultFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class FolderDetailsActivity extends AppCompatActivity {
	/**
	 * Absolute paths of the images shown, in grid order, so adapter positions index straight into
	 * it. LoadImagesTask replaces the list on every resume, and HideFilesTask removes each path it
	 * hides.
	 */
	ArrayList<String>	imagePaths = new	ArrayList<String>();
	/**
	 * Paths currently checked in selection mode. SelectionModeCallback keeps it in step with the
	 * grid's check state, and it is emptied when hiding finishes or the mode ends.
	 */
	ArrayList<String>	selectedPaths	= new	ArrayList<String>();
	GridView								imageGrid;
	String									folderPath	= "";
	ProgressBar							loadingBar;
	RelativeLayout						longPressTutorial;
	int									screenWidth	= 0;
	/**
	 * Root of the hidden vault directory from VaultFileUtils. Files on primary storage are written
	 * here, and it is also the fallback target for other files.
	 */
	String									vaultPath	= "";
	ImageVaultDatabase			vaultDatabase;
	SharedPreferences					loginPrefs,	uriPrefs,	tutorialPrefs;
	String									loginPassword	= "";
	ActionMode								actionMode;
	/**
	 * Static, so a value set by LoadSdCardTask in one instance stays visible to later instances.
	 * When it is null, HideFilesTask writes files outside primary storage with plain file writes
	 * instead.
	 */
	static	DocumentFile	sdCardRoot	= null;
	/**
	 * Path from VaultFileUtils.getSdCardPath; encrypted copies of files outside primary storage
	 * are tried here first.
	 */
	String									restorePath	= "";
	InterstitialAd interstitialAd;
	/**
	 * Pixel size of each square cell; it stays 100 until LoadImagesTask computes it from the
	 * column count.
	 */
	int									columnWidth	= 100;

	/**
	 * Counts a device as a tablet when the screen-layout size bits equal SCREENLAYOUT_SIZE_XLARGE or
	 * SCREENLAYOUT_SIZE_LARGE. LoadImagesTask uses this to choose 5 columns instead of 3.
	 */
	private	boolean isTablet(Context context) {
		boolean xlarge	= ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)	== Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large	= ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)	== Configuration.SCREENLAYOUT_SIZE_LARGE);
		return xlarge ||	large;
	}

	/**
	 * Builds the thumbnail bytes stored next to each hidden image. The decoded bitmap is scaled so
	 * its height equals VaultFileUtils.maxImageSize while its width keeps the aspect ratio, then
	 * encoded as quality-100 JPEG. With maxImageSize M, a 4000x3000 photo has ratio 1.333 and
	 * becomes about 1.333M wide by M high. Any failure is caught and yields null, including an
	 * undecodable file whose null bitmap throws on getWidth.
	 */
	private	byte[] compressImage(String	filePath)	{
		byte[] imageByteArray	= null;
		try	{
			FileInputStream inputStream	= new FileInputStream(filePath);
			Bitmap bitmap	= BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			float newWidth=	(float) bitmap.getWidth();
			float newHeight=(float)	bitmap.getHeight();
			float ratio	= newWidth/newHeight;
			float width=(float)	VaultFileUtils.maxImageSize;
			newWidth=ratio*width;
			newHeight	= width;
			bitmap=Bitmap.createScaledBitmap(bitmap,(int) newWidth,(int) newHeight,false);
			ByteArrayOutputStream byteArrayOutputStream	= new	ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG,100,byteArrayOutputStream);
			imageByteArray	=	byteArrayOutputStream.toByteArray();
		}	catch	(Exception e)	{
			e.printStackTrace();
		}
		return imageByteArray;
	}

	private	void showToast(String message) {
		Toast.makeText(this,	message,	Toast.LENGTH_LONG).show();
	}

	/**
	 * Parses the URI string saved under "uri" in the URI preferences; when no entry exists, the
	 * empty default is parsed.
	 */
	private	DocumentFile	loadSdCardRoot() {
		return DocumentFile.fromTreeUri(this,	Uri.parse(uriPrefs.getString("uri",	"")));
	}

	/**
	 * Resolves sdCardRoot off the UI thread while a progress dialog is shown. If folderPath equals
	 * restorePath with its separator-plus-hiddenExtName suffix removed, sdCardRoot comes straight
	 * from the stored URI. If folderPath does not contain the vault root (vaultPath minus its
	 * hiddenDirName part), VaultFileUtils.findDocumentFileByPath searches from that URI. Otherwise
	 * sdCardRoot keeps its previous value.
	 */
	private class	LoadSdCardTask	extends	AsyncTask<String,	String,	String>	{
		ProgressDialog	progressDialog;

		@Override
		protected	void	onPreExecute() {
			progressDialog=ProgressDialog.show(FolderDetailsActivity.this,	"",
					getResources().getString(R.string.please_wait));
		}

		@Override
		protected String doInBackground(String...	params)	{
			if	(folderPath.equals(restorePath.replace(VaultFileUtils.pathSeparator	+	VaultFileUtils.hiddenExtName,	"")))	{
				sdCardRoot=loadSdCardRoot();
			}	else	if	(!folderPath.contains(vaultPath.replace(VaultFileUtils.pathSeparator	+	VaultFileUtils.hiddenDirName,	"")))	{
				sdCardRoot=VaultFileUtils.findDocumentFileByPath(FolderDetailsActivity.this,	folderPath,	loadSdCardRoot());
			}
			return "";
		}

		@Override
		protected void onPostExecute(String	result)	{
			progressDialog.dismiss();
		}
	}
	/**
	 * Binds each grid cell from imagePaths by position. The cell is forced square at columnWidth
	 * and its selection overlay follows selectedPaths, so notifyDataSetChanged is needed after
	 * either list changes.
	 */
	private	BaseAdapter	imageAdapter	= new	BaseAdapter()	{
		@Override
		public int getCount()	{
			return	imagePaths.size();
		}

		@Override
		public Object	getItem(int	position)	{
			return null;
		}

		@Override
		public long	getItemId(int	position)	{
			return 0;
		}

		@SuppressLint("ViewHolder") @SuppressWarnings("deprecation")
		@Override
		public View	getView(int	position,	View convertView,	ViewGroup	parent)	{
			if	(convertView == null)	{
				LayoutInflater inflater = (LayoutInflater)	getSystemService	(Context.LAYOUT_INFLATER_SERVICE);
				convertView	= inflater.inflate(R.layout.activity_main_list_items_images,parent,false);
			}
			// Size is reapplied on every call, recycled views included, because columnWidth may
			// have changed since the view was inflated.
			ViewGroup.LayoutParams params	=	convertView.getLayoutParams();
			params.width= columnWidth;
			params.height=columnWidth;
			convertView.setLayoutParams(params);
			ImageView selectionOverlay = (ImageView)	convertView.findViewById(R.id.imageView2);
			ImageView checkMark	=	(ImageView)	convertView.findViewById(R.id.checkBox1);
			// Both overlay views are shown only for selected paths. Recycled cells must be hidden
			// explicitly, or an earlier selection would show through.
			if	(selectedPaths.contains(imagePaths.get(position))){
				selectionOverlay.setVisibility(View.VISIBLE);
				checkMark.setVisibility(View.VISIBLE);
			}	else{
				selectionOverlay.setVisibility(View.GONE);
				checkMark.setVisibility(View.GONE);
			}
			ImageView thumbnailView	=	(ImageView)	convertView.findViewById(R.id.imageView1);
			String displayName=imagePaths.get(position);
			// Keeps the text after the last slash as the display name, so
			// "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg". A path with no slash gives
			// lastIndexOf -1 and keeps the whole string.
			int startPos=displayName.lastIndexOf("/");
			int endPos=displayName.length();
			displayName=displayName.substring(startPos+1,endPos);
			TextView imagePath	= (TextView) convertView.findViewById(R.id.textViewPaths);
			imagePath.setText(imagePaths.get(position));
			TextView imageName	=(TextView) convertView.findViewById(R.id.textView1);
			imageName.setText(displayName);
			String path=imagePaths.get(position);
			Context c=thumbnailView.getContext();
			Picasso.with(c).load(new	File(path)).placeholder(R.drawable.grey2).resize(VaultFileUtils.gridThumbnailSize,VaultFileUtils.gridThumbnailSize).centerCrop().into(thumbnailView);
			return	convertView;
		}
	};

	/**
	 * Encrypts every path in selectedPaths on a background thread behind a non-cancelable progress
	 * dialog, then dismisses it and ends selection mode in finishHiding. Every file's AES key,
	 * VaultFileUtils.getAesKey, is stored Base64-encoded in its row. Each file is written as two
	 * encrypted files: its base name without the extension holds the full bytes, and the base name
	 * plus "_thumb" holds the compressImage output.
	 */
	private	class HideFilesTask	extends	AsyncTask<Void,Integer,Void>	{
		private	ProgressDialog	progressDialog	=	null;
		/**
		 * Set when a fallback copy was written to the vault folder but its source could not be
		 * deleted; finishHiding then asks the user to delete files by hand.
		 */
		boolean	needsManualDelete	= false;
		/**
		 * Paths hidden and gone from their folder; finishHiding removes them from imagePaths on the
		 * UI thread, where the adapter reads it.
		 */
		ArrayList<String>	hiddenPaths	= new	ArrayList<String>();

		protected	void	onPreExecute() {
			progressDialog=new	ProgressDialog(FolderDetailsActivity.this);
			String pleaseWaitStr="",of="",imagesStr="";
			pleaseWaitStr=getResources().getString(R.string.encrypting);
			of=getResources().getString(R.string.of);
			// The total shown is the selection size at the moment the dialog opens.
			imagesStr=	" "+selectedPaths.size()+" "+"images";
			progressDialog.setMessage(pleaseWaitStr+" 0 "+of+imagesStr);
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		protected	Void	hideSelectedFiles(Void...	params)	{
			int size=selectedPaths.size();
			byte[] byteArray=null;
			for	(int i=0;i<size;i++)	{
				// Progress is 1-based, so the third of ten files reports 3, and the message reads
				// the encrypting text, 3, the "of" text and 10 images.
				publishProgress(i+1);
				String filePath	= selectedPaths.get(i);
				String fileName	=	filePath.substring(filePath.lastIndexOf("/")+1,filePath.length());
				// Files whose path contains the primary external storage root take the direct
				// route. Both encrypted files go into vaultPath, the source is deleted, and
				// MediaStore is rescanned for the old path.
				if	(selectedPaths.get(i).contains(Environment.getExternalStorageDirectory()+""))	{
					File sourceFile=new	File(selectedPaths.get(i));
					File encryptedFile=	new	File(vaultPath+"/"+fileName);
					byte[] keyByteArray	= VaultFileUtils.getAesKey();
					// This string is what insertVault stores for the file.
					String keyString	= Base64.encodeToString(keyByteArray,Base64.DEFAULT);
					byteArray=compressImage(selectedPaths.get(i));
					boolean bFile=false,	bThumb=false;String exifRotation="";
					try	{
						exifRotation = VaultFileUtils.getExifRotation(selectedPaths.get(i));
						byte[] encryptedFileArray=VaultFileUtils.encryptAes(keyByteArray,FileUtils.readFileToByteArray(sourceFile));
						byte[] encryptedThumbArray=VaultFileUtils.encryptAes(keyByteArray,byteArray);
						// The extension is dropped, so "IMG_1.jpg" is written as "IMG_1" and
						// "IMG_1_thumb".
						String baseName=fileName.substring(0,fileName.lastIndexOf("."));
						// A vault file of the same base name is kept: this photo is skipped with a
						// toast and stays where it is.
						if	(new	File(vaultPath+"/"+baseName).exists())	{
							runOnUiThread(new Runnable() {
								public void run()	{
									Toast.makeText(FolderDetailsActivity.this,getResources().getString(R.string.file_name_already_exists),Toast.LENGTH_LONG)
											.show();
								}
							});
							continue;
						}
						VaultFileUtils.writeBytesToFile(new File(vaultPath+"/"+baseName+"_thumb"),encryptedThumbArray);
						VaultFileUtils.writeBytesToFile(new File(vaultPath+"/"+baseName),encryptedFileArray);
						boolean sourceDelete=sourceFile.delete();
						Log.d("FROM DELETED",sourceDelete+"");
						// Both flags are set only after every read, write and the delete call
						// returned without throwing. The delete result itself is only logged.
						bFile=true;
						bThumb=true;
					}	catch	(Exception e)	{
						e.printStackTrace();
					}
					if(bFile&&bThumb)	{
						// The grid shows this removal after finishHiding ends the action mode,
						// whose onDestroyActionMode calls notifyDataSetChanged.
						hiddenPaths.add(selectedPaths.get(i));
						VaultFileUtils.scanMediaFile(getContentResolver(),FolderDetailsActivity.this,sourceFile.toString(),true);
						// The row links the original path, the vault path, the login password, the
						// Base64 key, an empty fifth value and the EXIF rotation read before
						// encryption.
						vaultDatabase.insertVault(sourceFile.toString(),encryptedFile.toString(),loginPassword,keyString,"",exifRotation);
					} else	{
						// Toasts must be posted to the UI thread from the background loop.
						runOnUiThread(new Runnable() {
							public void run()	{
								Toast.makeText(FolderDetailsActivity.this,getResources().getString(R.string.something_happened),Toast.LENGTH_LONG)
										.show();
							}
						});
					}
				}else	{ // Outside primary external storage
					File	sourceFile=new	File(selectedPaths.get(i));
					File	vaultFile=new	File(restorePath+"/"+fileName);
					// If an encrypted file of the same base name already exists under restorePath,
					// this file is skipped with a toast and nothing else changes.
					if	(new	File(restorePath+"/"+fileName.substring(0,fileName.lastIndexOf("."))).exists())	{
						runOnUiThread(new Runnable() {
							public void run()	{
								Toast.makeText(FolderDetailsActivity.this,getResources().getString(R.string.file_name_already_exists),Toast.LENGTH_LONG)
										.show();
							}
						});
					}	else	{
						byte[] keyByteArray	= VaultFileUtils.getAesKey();
						String keyString	= Base64.encodeToString(keyByteArray,Base64.DEFAULT);
						byte[] fileByteArray=new	byte[(int) sourceFile.length()];
						byte[] thumbArray=compressImage(selectedPaths.get(i));
						// With sdCardRoot available, the encrypted data goes through
						// VaultFileUtils.saveImage, and the full file is saved only after the
						// thumbnail succeeded. The source is handled through the DocumentFile
						// looked up in sdCardRoot by file name.
						if	(sdCardRoot!=null)	{
							sourceFile=new	File(selectedPaths.get(i));
							vaultFile=new	File(restorePath+"/"+fileName);
							DocumentFile documentFile=sdCardRoot.findFile(fileName);
							String exifRotation=	"";
							try	{
								exifRotation=VaultFileUtils.getExifRotation(selectedPaths.get(i));
								fileByteArray=FileUtils.readFileToByteArray(sourceFile);
								fileByteArray=VaultFileUtils.encryptAes(keyByteArray,fileByteArray);
								thumbArray=VaultFileUtils.encryptAes(keyByteArray,thumbArray);
							}	catch	(Exception e1){
								// Nothing is saved or deleted when the file could not be read or
								// encrypted; the photo stays where it is.
								e1.printStackTrace();
								continue;
							}
							// fileName is reassigned to the base name here, so both saveImage
							// names and everything after this line lack the extension.
							fileName=fileName.substring(0,fileName.lastIndexOf("."));
							boolean bThumb=VaultFileUtils.saveImage(FolderDetailsActivity.this,	getContentResolver(),	thumbArray,	fileName+"_thumb");
							boolean destFile=false;
							if(bThumb)	{
								destFile=VaultFileUtils.saveImage(FolderDetailsActivity.this,	getContentResolver(),	fileByteArray,	fileName);
							}
							boolean sourceDeleted=false;
							// The call on documentFile runs only once the full file has been
							// saved, so a failed save leaves sourceDeleted false.
							if(destFile&&documentFile!=null)	{
								sourceDeleted	=	documentFile.delete();
							}
							Log.d("DESINATION FILE",destFile+"");
							Log.d("SOURCE FILE",sourceDeleted+"");
							if	(destFile)	{
								hiddenPaths.add(selectedPaths.get(i));
								VaultFileUtils.scanMediaFile(getContentResolver(),FolderDetailsActivity.this,sourceFile.toString(),true);
							}
							if(destFile)	{
								// Here the fifth value comes from documentFile, or is empty when it
								// was not found; the saved copy gets its row either way.
								vaultDatabase.insertVault(sourceFile.toString(),vaultFile.toString(),loginPassword,keyString,documentFile!=null?documentFile.getUri().toString():"",exifRotation);
							}
							// Any false outcome shows the manual-deletion dialog at once, from
							// inside the loop: a failed save, a missing documentFile or a false
							// result from the call.
							if	(!sourceDeleted)	{
								// Dialogs need the UI thread
								runOnUiThread(new Runnable() {
									public void run()	{
										AlertDialog.Builder	builder	=	new	AlertDialog.Builder(FolderDetailsActivity.this);
										builder.setTitle(getResources().getString(R.string.delete_files_manually))
												.setMessage(getResources().getString(R.string.delete_files_manually_description))
												.setNegativeButton(android.R.string.ok,new	DialogInterface.OnClickListener() {
													public void onClick(DialogInterface	dialog,	int which) {}
												}).setIcon(android.R.drawable.ic_dialog_alert).show();
									}
								});
							}
						}	else	{
							// Without sdCardRoot, plain file writes are tried first under
							// restorePath and then retried under vaultPath.
							boolean bFile=false;
							boolean bThumb=false;
							String exifRotation="";
							try	{
								sourceFile=new	File(selectedPaths.get(i));
								vaultFile=new	File(restorePath+"/"+fileName);
								String baseName=fileName.substring(0,fileName.lastIndexOf("."));
								exifRotation=VaultFileUtils.getExifRotation(selectedPaths.get(i));
								byteArray=VaultFileUtils.encryptAes(keyByteArray,FileUtils.readFileToByteArray(sourceFile));
								byte[] encryptedThumbArray=VaultFileUtils.encryptAes(keyByteArray,thumbArray);
								VaultFileUtils.writeBytesToFile(new	File(restorePath+"/"+baseName+"_thumb"),encryptedThumbArray);
								VaultFileUtils.writeBytesToFile(new	File(restorePath+"/"+baseName),byteArray);
								sourceFile.delete();
								bFile=true;
								bThumb=true;
							}
							catch	(Exception e){
								e.printStackTrace();
							}
							// Both flags are set together inside the try, so this test separates
							// full success from any exception.
							if	(bFile&&bThumb)	{
								hiddenPaths.add(selectedPaths.get(i));
								VaultFileUtils.scanMediaFile(getContentResolver(),FolderDetailsActivity.this,sourceFile.toString(),true);
								vaultDatabase.insertVault(sourceFile.toString(),vaultFile.toString(),loginPassword,keyString,"",	exifRotation);
							}	else if	(!bFile&&	!bThumb){
								// Writing next to the source failed; store in the vault folder instead
								bFile	=	false;
								bThumb	=	false;
								try{
									sourceFile=new	File(selectedPaths.get(i));
									vaultFile=new	File(vaultPath+"/"+fileName);
									String baseName=fileName.substring(0,fileName.lastIndexOf("."));
									// As on the direct route, a vault file of the same base name is
									// kept and this photo is skipped with a toast.
									if	(new	File(vaultPath+"/"+baseName).exists())	{
										runOnUiThread(new Runnable() {
											public void run()	{
												showToast(getResources().getString(R.string.file_name_already_exists));
											}
										});
										continue;
									}
									exifRotation=VaultFileUtils.getExifRotation(selectedPaths.get(i));
									byteArray=VaultFileUtils.encryptAes(keyByteArray,FileUtils.readFileToByteArray(sourceFile));
									byte[] encryptedThumbArray=VaultFileUtils.encryptAes(keyByteArray,thumbArray);
									VaultFileUtils.writeBytesToFile(new	File(vaultPath+"/"+baseName+"_thumb"),	encryptedThumbArray);
									VaultFileUtils.writeBytesToFile(new	File(vaultPath+"/"+baseName),	byteArray);
									// From here bFile records whether the source was deleted,
									// while bThumb means both encrypted writes succeeded.
									bFile=	sourceFile.delete();
									bThumb=true;
								} catch	(Exception e)	{
									e.printStackTrace();
								}
								Log.d("DESINATION FILE",	bThumb+"");
								Log.d("SOURCE FILE", bFile+"");
								// A deleted source leaves the grid and the media store, as on the
								// other routes.
								if	(bThumb&&bFile)	{
									hiddenPaths.add(selectedPaths.get(i));
									VaultFileUtils.scanMediaFile(getContentResolver(),FolderDetailsActivity.this,sourceFile.toString(),true);
								}
								if	(bThumb)	{
									// The original-path column is built from primary external
									// storage plus "/Safe Vault/" and the file name, not from the
									// source location.
									vaultDatabase.insertVault(Environment.getExternalStorageDirectory()+"/Safe Vault/"+fileName+"",vaultFile.toString(),loginPassword,keyString,"",exifRotation);
								}
								// A file that was written but not deleted is reported once, after
								// the whole batch, by finishHiding.
								if	(bThumb&&	!bFile)	{
									needsManualDelete=true;
								}
							}
						}
					}
				}
			}
			return null;
		}

		/**
		 * Rebuilds the dialog message for each published index; AsyncTask delivers it through
		 * onProgressUpdate on the UI thread.
		 */
		protected	void	updateProgress(Integer...	progress) {
			super.onProgressUpdate(progress);
			String pleaseWaitStr="",of="",imagesStr="";
			pleaseWaitStr=getResources().getString(R.string.encrypting);
			of=getResources().getString(R.string.of);
			imagesStr=	" "+selectedPaths.size()+" "+"images";
			progressDialog.setMessage(pleaseWaitStr+" "+progress[0]+" "+of+imagesStr);
		}

		/**
		 * Runs on the UI thread after the loop. actionMode must have been set by
		 * onActionItemClicked before the task started, because finishing it triggers
		 * onDestroyActionMode, which redraws the grid. If the folder is now empty, a toast names
		 * the folder's last path segment and the activity goes back.
		 */
		protected void finishHiding(Void result) {
			progressDialog.dismiss();
			// Cleared here, after every progress update has read its size, and before
			// onDestroyActionMode redraws the grid without the hidden paths.
			selectedPaths.clear();
			imagePaths.removeAll(hiddenPaths);
			actionMode.finish();
			if (imagePaths.size() == 0) {
				showToast(
						getResources().getString(R.string.no_images_found_in)
								+ " " + folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length())
				);
				onBackPressed();
			}
			// Covers the fallback route only; the SD-card route already showed its own dialog per
			// file.
			if (needsManualDelete) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FolderDetailsActivity.this);
				builder.setTitle(getResources().getString(R.string.delete_files_manually))
						.setMessage(getResources().getString(R.string.delete_files_manually_description))
						.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface	dialog,	int which)
							{}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer...	progress) {
			updateProgress(progress);
		}

		@Override
		protected	void	onCancelled()	{
			super.onCancelled();
		}

		/**
		 * The AsyncTask overrides here only forward to the named methods above.
		 */
		@Override
		protected	Void doInBackground(Void...	params)	{
			return hideSelectedFiles(params);
		}

		@Override
		protected	void	onPostExecute(Void	result)	{
			finishHiding(result);
		}
		
	}

	/**
	 * Fills imagePaths from MediaStore in the background while loadingBar is visible, then sizes
	 * the grid and attaches imageAdapter.
	 */
	private	class LoadImagesTask	extends	AsyncTask<String,String,String>	{
		/**
		 * Filled off the UI thread; onPostExecute hands it to the adapter as imagePaths.
		 */
		ArrayList<String>	foundPaths;

		@Override
		protected	void	onPreExecute() {
			loadingBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String...	params)	{
			return queryImages(params);
		}

		private String	queryImages(String...	params)	{
			// A fresh list is built on every run, so repeated resumes do not accumulate
			// duplicates.
			foundPaths = new	ArrayList<String>();
			ContentResolver contentResolver=getContentResolver();
			String[] proj =
			{
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.MIME_TYPE,
				MediaStore.Images.Media.SIZE
			};
			// Queries every external image without a selection; filtering by folder happens in the
			// loop below.
			Cursor imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,proj,null,null,null);
			if	(imageCursor != null)	{
				if	(imageCursor.moveToFirst())	{
					do	{
						String imagePath=imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
						String wt_folder=imagePath.replace(folderPath+"/","");
						// Keeps only direct children of folderPath. For folderPath "/sdcard/DCIM",
						// "/sdcard/DCIM/a.jpg" leaves "a.jpg" and is kept, while
						// "/sdcard/DCIM/x/b.jpg" leaves "x/b.jpg" and is rejected.
						if	(imagePath.contains(folderPath)&& !wt_folder.contains("/"))	{
							foundPaths.add(imagePath);
						}
					} while	(imageCursor.moveToNext());
				}
				imageCursor.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String	result)	{
			imagePaths = foundPaths;
			// An empty folder leaves the screen, but the rest of the method still runs.
			if	(imagePaths.size()==0)	{
				onBackPressed();
			}
			super.onPostExecute(result);
			int column;
			if	(isTablet(FolderDetailsActivity.this))	{
				column=5;
			}	else	{
				column=3;
			}

			// Subtracts column+1 gaps of ApplicationOwnGallery.dpToPx(5) from ApplicationOwnGallery.displaySize.x
			// and divides the rest among the columns. If those were 1080 and 15, three columns
			// would give (1080 - 4*15)/3 = 340.
			columnWidth=(ApplicationOwnGallery.displaySize.x-((column+1)*ApplicationOwnGallery.dpToPx(5)))/column;
			imageGrid.setColumnWidth(columnWidth);
			imageGrid.setAdapter(imageAdapter);
			loadingBar.setVisibility(View.GONE);
			// The long-press hint shows until Got_IT has stored "YES" under TUTORIAL_SEEN.
			if	(tutorialPrefs.getString("TUTORIAL_SEEN","").equals(""))	{
				longPressTutorial.setVisibility(View.VISIBLE);
			}	else	{
				longPressTutorial.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Drives modal multi-selection on the grid. Checked items are mirrored into selectedPaths, the
	 * hide action starts HideFilesTask, and ending the mode clears the selection and redraws.
	 */
	private	class SelectionModeCallback	implements	AbsListView.MultiChoiceModeListener	{

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean menuItemClicked = false;
			switch	(item.getItemId())	{
				case R.id.hide:
					// Stored before the task starts because finishHiding ends this mode once
					// encryption completes.
					actionMode = mode;
					new HideFilesTask().execute();
					menuItemClicked = true;
					break;
			}
			return menuItemClicked;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getMenuInflater().inflate(R.menu.hide, menu);
			mode.setTitle(getResources().getString(R.string.select_items));
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selectedPaths.clear();
			imageAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false means the menu is never refreshed after creation.
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
												long id, boolean checked)	{
			if	(checked)	{
				selectedPaths.add(imagePaths.get(position));
				imageAdapter.notifyDataSetChanged();
			}
			else
			{
				selectedPaths.remove(imagePaths.get(position));
				imageAdapter.notifyDataSetChanged();
			}
			// The subtitle follows the grid's own checked count rather than selectedPaths. A count
			// of 0 clears it, 1 uses the singular string, and 4 shows "4" with the plural string.
			int checkedCount = imageGrid.getCheckedItemCount();
			switch	(checkedCount)
			{
				case 0:
					mode.setSubtitle(null);
					break;
				case 1:
					mode.setSubtitle("1 " + getResources().getString(R.string.item_selected));
					break;
				default:
					mode.setSubtitle(
						""+checkedCount	+	" "	+ getResources().getString(R.string.items_selected)
					);
					break;
			}
		}

	}

	/**
	 * Button handler for the tutorial overlay; the stored "YES" keeps the overlay hidden on every
	 * later load.
	 */
	public void	Got_IT(View	gotitbtn) {
		SharedPreferences.Editor editor = tutorialPrefs.edit();
		editor.putString("TUTORIAL_SEEN",	"YES");
		editor.apply();
		longPressTutorial.setVisibility(View.GONE);
	}

	/**
	 * Loads one AdRequest into both the banner and the interstitial. The banner's overridden onAdLoaded()
	 * makes it visible, and the interstitial's overridden onAdLoaded() calls showInterstitial.
	 */
	public void	setupAds() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.ads_interstitial_id));
		final AdView adView = (AdView) findViewById(R.id.adView);
		adView.setAdListener(new	AdListener() {
			@Override
			public void	onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
		AdRequest adRequest = new	AdRequest.Builder().build();
		adView.loadAd(adRequest);
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new	AdListener() {
			@Override
			public void	onAdLoaded() {
				showInterstitial();
			}
		});
	}

	/**
	 * Calls show() only when isLoaded() returns true.
	 */
	public void	showInterstitial() {
		if	(interstitialAd.isLoaded())	{
			interstitialAd.show();
		}
	}

	@Override
	public void	onBackPressed()	{
		super.onBackPressed();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderdetailsactivity);
		// Keeps the screen on while this activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		vaultDatabase = new	ImageVaultDatabase(this);
		Bundle extras = getIntent().getExtras();
		// Without extras, folderPath stays empty.
		if	(extras	!= null){
			folderPath	= extras.getString("PATH");
		}
		if	(getSupportActionBar() != null)	{
			setTitle(folderPath.subSequence(folderPath.lastIndexOf("/")	+	1,	folderPath.length()));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Both roots are set here, before any task that compares paths against them can start.
		vaultPath =	VaultFileUtils.getHiddenDirPath();
		restorePath=VaultFileUtils.getSdCardPath();
		Display	display = getWindowManager().getDefaultDisplay();
		Point point = new	Point();
		display.getSize(point);
		screenWidth=point.x;
		longPressTutorial	=(RelativeLayout) findViewById(R.id.LongPressTutorial);
		imageGrid=(GridView) findViewById(R.id.gridView1);
		loadingBar=	(ProgressBar)	findViewById(R.id.progressBar1);
		// Long-press selection is handled by SelectionModeCallback, while a plain tap opens the
		// viewer.
		imageGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		imageGrid.setMultiChoiceModeListener(new SelectionModeCallback());
		
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void	onItemClick(AdapterView<?>parent,	View v,int position,long id)	{
				Intent intent=new Intent(FolderDetailsActivity.this,ImageViewerActivity.class);
				// The viewer receives the whole current list and the tapped index.
				intent.putStringArrayListExtra("LIST",imagePaths);
				intent.putExtra("POSITION",	position);
				startActivity(intent);
			}
		});
		loginPrefs=getSharedPreferences("LOGIN",Context.MODE_PRIVATE);
		loginPassword=loginPrefs.getString("LOGIN_PASS","");	
		uriPrefs=getSharedPreferences("URI",	Context.MODE_PRIVATE);
		String tempUri=uriPrefs.getString("uri",""); 
		tutorialPrefs=getSharedPreferences("TUTORIAL",Context.MODE_PRIVATE);
		// Only a stored SD-card URI starts LoadSdCardTask; otherwise sdCardRoot keeps whatever the
		// static field already holds.
		if(!tempUri.equals("")){
			new LoadSdCardTask().execute();
		}
		setupAds();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)	{
		switch	(item.getItemId())	{
			// The home button behaves like back.
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return	super.onOptionsItemSelected(item);
	}

	@Override
	public void	onResume()	{
		// Images are reloaded on every resume, so the grid reflects the media store each time the
		// activity returns to the front.
		new LoadImagesTask().execute();
		super.onResume();
	}
}
