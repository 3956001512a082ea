/*
 * Static helpers for hiding images. They find the removable storage root and the hidden folder on
 * it, walk or create folders in Storage Access Framework document trees, write image bytes to
 * files or documents, read EXIF rotation, run the media scanner, and encrypt or decrypt with AES
 * using a key derived by SHA-1. Document writes start from the tree URI saved under
 * "uri_hidden_ext" in the "URI" preferences and then go to the hidden extension folder beneath it.
 * getSdCardPath supplies the root prefix that findDocumentFileByPath strips before turning the
 * rest of a path into folder names.
 */
package com.dorverix.safevault.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class VaultFileUtils {

	public static  String hiddenDirName = ".devlaniint";
	public static  String hiddenExtName = ".devlaniext";
	public static  String pathSeparator = "/";
	public static  int gridThumbnailSize = 256;
	public static  int maxImageSize = 256;
	
	/**
	 * Maps EXIF orientation codes to clockwise degrees; mirrored and transposed codes fall through
	 * to 0.
	 */
	private static int exifOrientationToDegrees(int exifOrientation){
		int degree = 0;
		if(exifOrientation == ExifInterface.ORIENTATION_NORMAL || exifOrientation == ExifInterface.ORIENTATION_UNDEFINED){
			degree = 0;
		} else if(exifOrientation==ExifInterface.ORIENTATION_ROTATE_180){
			degree = 180;
		} else if(exifOrientation==ExifInterface.ORIENTATION_ROTATE_90){
			degree = 90;
		} else if(exifOrientation==ExifInterface.ORIENTATION_ROTATE_270){
			degree = 270;
		}
		return degree;
	}
	public static Uri getHiddenUri(Context context){
		SharedPreferences prefs = context.getSharedPreferences("URI", 
		Context.MODE_PRIVATE);
		return Uri.parse(prefs.getString("uri_hidden_ext",""));
	}
	
	public static android.support.v4.provider.DocumentFile findDocumentFileByPath(Context context,String path,android.support.v4.provider.DocumentFile fromFile){
		
		try {
			// First tries the whole path as the name of a direct child of fromFile.
			android.support.v4.provider.DocumentFile targetDocument = fromFile.findFile(path);
			if(targetDocument==null){
				// Walk the path segments below the SD card root, creating missing ones
				String parentPath = path.replace(getSdCardPath().replace(pathSeparator+hiddenExtName, ""), "");
				// The slash count equals the number of segments, so "/Pictures/a" gives 2.
				int slashCount= parentPath.length() - parentPath.replaceAll("/","").length();
				ArrayList<String> paths = new ArrayList<String>(); 
				for(int i=0;i<slashCount;i++){
					// Peels segments off the end, collecting "a" and then "Pictures"; the reverse
					// below restores top-down order.
					paths.add(parentPath.substring(parentPath.lastIndexOf("/")+1, parentPath.length()));
					parentPath = parentPath.substring(0,parentPath.lastIndexOf("/"));
					Log.d("PARENT "+i,parentPath);
				}
				Collections.reverse(paths);
				targetDocument = null;
				// Descends one segment at a time from fromFile, creating any folder that is not
				// found, and returns the deepest one; an empty segment list returns null.
				for(int i=0;i<paths.size();i++)
				{
					targetDocument = fromFile.findFile(paths.get(i));
					if(targetDocument==null)
						targetDocument = fromFile.createDirectory(paths.get(i));
					fromFile = targetDocument;
				}
				return targetDocument;
			}
			return targetDocument;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public static  String getExifRotation(String file) throws IOException {
        ExifInterface exif = new ExifInterface(file);
        // A file with no orientation tag is treated as normal and gives "0".
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return ""+(exifOrientationToDegrees(orientation));
	}

	public static  void writeBytesToFile(File outputFile, byte[] bytes) throws IOException {
        // try-with-resources closes the stream even when the write throws, and the exception still
        // reaches the caller.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            outputStream.write(bytes);
            outputStream.flush();
        }
    }
	
	public static  void showToast(String msg, Context c){
		Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
	}
	
	// The scan ends later, on the scanner's callback: the result only says that it was started.
	public static boolean scanMediaFile(final ContentResolver contentResolver, Context context, String filePath, final boolean deleteOriginal){
		// This URI, parsed from the plain file path, is what the completion callback deletes
		// through the resolver when deleteOriginal is set.
		final Uri pathUri = Uri.parse(filePath);
		try {
		MediaScannerConnection.scanFile(
                context,
                new String[]{ filePath },
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if(deleteOriginal && pathUri != null){
							contentResolver.delete(pathUri, null, null);
                        }
                    }
                });
		return true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	public static boolean saveImageToDocument(ContentResolver contentResolver,android.support.v4.provider.DocumentFile documentDir, byte[] imageBytes, String newFileName){
		android.support.v4.provider.DocumentFile fileDocument = documentDir.createFile("image/jpg", newFileName);
		OutputStream fos = null;
		try {
			fos = contentResolver.
					openOutputStream (fileDocument.getUri());
			// A failed write is only recorded here, so the stream is still closed before the
			// result is returned.
			boolean saveSuccess = true;
			try {
				fos.write(imageBytes);
			} catch (IOException e) {
				saveSuccess = false;
				e.printStackTrace();
			}
			try {
				// If close throws, control falls through to return false even when the write
				// succeeded.
				fos.close();
				return saveSuccess;
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	public static boolean saveImage(Context c, ContentResolver contentResolver, byte[] imageBytes, String newFileName){
			android.support.v4.provider.DocumentFile hiddenDocument = android.support.v4.provider.DocumentFile.fromTreeUri(c, getHiddenUri(c));
			// Images always go into the hidden extension folder found directly under the saved
			// tree.
			android.support.v4.provider.DocumentFile hiddenExtDocument =hiddenDocument.findFile(hiddenExtName);
			return saveImageToDocument(contentResolver,hiddenExtDocument,imageBytes,newFileName);
	}
	
	public static  byte[] getAesKey(){
		byte[] key = null;
		try {
			// The UTF-8 bytes of the fixed string are hashed with SHA-1, giving 20 bytes, and cut
			// to the first 16 for a 128-bit AES key. A missing charset returns null, and a missing
			// algorithm returns the unhashed bytes.
			key = "ENCRYPTION_KEY_PLACEHOLDER".getBytes("UTF-8");
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(key);
			key = Arrays.copyOf(key, 16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return key;
	}
	
	@SuppressLint("TrulyRandom")
	public static  byte[] encryptAes(byte[] keyBytes, byte[] clearData) 
				throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
		// "AES" with no mode or padding uses the provider's default transformation; decryptAes
		// asks for the same string, so the two stay paired.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		return (cipher.doFinal(clearData));
	}
	
	public static  String getHiddenDirPath(){
		File sd = Environment.getExternalStorageDirectory();
		// Built on the primary external storage, which differs from the removable root that
		// getSdCardPath looks for.
		return sd.getAbsolutePath() + pathSeparator + hiddenDirName;
	}
	
	public static  byte[] decryptAes(byte[] keyBytes, byte[] encryptedData) 
				throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		return (cipher.doFinal(encryptedData));
	}
	
	public static  String getSdCardPath(){
		
		String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		// mLook is consumed one segment at a time, while internalPath keeps the full path for the
		// comparison below.
		String mLook = Environment.getExternalStorageDirectory().getAbsolutePath();

		int mCount = mLook.length() - mLook.replaceAll("/", "").length();
		ArrayList<String> mPaths = new ArrayList<String>(); 
		for(int i=0;i<mCount;i++){
			mPaths.add(mLook.substring(mLook.lastIndexOf("/")+1, mLook.length()));
			mLook = mLook.substring(0,mLook.lastIndexOf("/"));
		}
		Collections.reverse(mPaths);
		
		
        // The first segment, for example "storage" from "/storage/emulated/0", names the parent
        // whose children are scanned as candidate volumes.
        File storageRoot=	new File(File.separator + mPaths.get(0)+"/").getAbsoluteFile();

        String externalPath="";

        // list returns null when the folder cannot be read, and that gives the empty result.
        String[] ssubfolders = storageRoot.list();
        if(ssubfolders == null)
            return "";

        // Pick a storage root that has an Android folder and is not the internal storage
        for(String ssubfolder: ssubfolders){
            File localFile= new File(File.separator + mPaths.get(0)+"/"+ssubfolder+ File.separator + "Android");

            if(localFile!=null){

                if(localFile.exists()){
					// Skips the internal storage path and "/storage/sdcard0"; if several volumes
					// qualify, the last one listed wins.
					if(!(File.separator + mPaths.get(0)+"/"+ssubfolder).equals(internalPath) && !(File.separator + mPaths.get(0)+"/"+ssubfolder).equals("/storage/sdcard0"))
						externalPath=File.separator + mPaths.get(0)+"/"+ssubfolder;

                }

            } 


        }
		// An empty string means no removable volume was found; otherwise the hidden folder name is
		// appended, as in "/storage/ABCD-1234/" plus hiddenExtName.
		if(externalPath.equals(""))
			return "";
		else
			return (externalPath +pathSeparator + hiddenExtName);
	}
}
