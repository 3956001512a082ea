package com.dorverix.safevault.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.io.IOException;

public class ImageMerger {

	/**
	 * Turns the picture upright by the EXIF orientation of the file it came from. With no file
	 * path, or a file whose EXIF cannot be read, the picture is returned as it is.
	 */
	public static Bitmap merge(String realPath, Bitmap photo) {
		if (realPath == null) {
			return photo;
		}
		try {
			int rotation = Integer.parseInt(VaultFileUtils.getExifRotation(realPath));
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			return Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
		} catch (IOException e) {
			Log.e("ImageMerger", "Unable to read the orientation of " + realPath, e);
			return photo;
		}
	}
}
