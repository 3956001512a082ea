package com.dorverix.safevault;

import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** The phone's services that Robolectric lacks, for the start and the tests: a MediaStore images provider and a front camera. */
public class HostServices {

    /** Registers the MediaStore images provider ("media") and a front camera, as a phone has them. */
    public static void install() {
        // Creating the provider with authority "media" makes resolver calls on MediaStore.Images
        // URIs reach MediaImages. Those URIs use that authority.
        Robolectric.buildContentProvider(MediaImages.class).create("media");
        // Camera index 0 is given front-facing info, so code that searches the camera list for
        // CAMERA_FACING_FRONT finds it.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** Lists the image files under external storage as MediaStore.Images rows; deleting a row deletes its file. */
    public static class MediaImages extends ContentProvider {
        /**
         * The provider holds no state, so there is nothing to prepare; every call rescans the
         * disk.
         */
        @Override public boolean onCreate() { return true; }

        /**
         * Walks the directory depth-first and appends every file whose lower-cased name ends in a
         * listed image extension. For example, "IMG.JPEG" matches but "notes.txt" does not.
         * listFiles returns null for an unreadable or missing directory, which is treated as
         * empty, so the walk never throws on such a directory.
         */
        static List<File> images(File dir, List<File> out) {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.isDirectory()) images(f, out);
                else if (f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|bmp)")) out.add(f);
            }
            return out;
        }

        /**
         * The path's hash is masked to its low 31 bits so the row id is never negative. For
         * example, a hash of -5 becomes 2147483643. The same path always gives the same id, which
         * lets uriOf and rows agree without any stored table.
         */
        static long id(File f) { return f.getAbsolutePath().hashCode() & 0x7fffffffL; }

        /**
         * Builds the per-image content URI that rows later recognises by comparing id(f) with the
         * URI's last segment.
         */
        public static Uri uriOf(File f) { return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id(f)); }

        /**
         * Filters the fresh scan by two optional conditions. A numeric last path segment keeps
         * only the file with that id. A selection mentioning "_data" keeps only the file whose
         * absolute path equals args[0]. The table URI itself ends in a non-numeric segment, so it
         * passes every image.
         */
        private List<File> rows(Uri uri, String selection, String[] args) {
            List<File> rows = new ArrayList<>();
            String last = uri.getLastPathSegment();
            for (File f : images(Environment.getExternalStorageDirectory(), new ArrayList<>())) {
                if (last != null && last.matches("\\d+") && id(f) != Long.parseLong(last)) continue;
                if (selection != null && selection.contains("_data") && args != null && args.length > 0 && !f.getAbsolutePath().equals(args[0])) continue;
                rows.add(f);
            }
            return rows;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // With no projection, six default columns are returned. Any column not handled below
            // falls to the default branch.
            String[] columns = projection != null ? projection : new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (File f : rows(uri, selection, args)) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case MediaStore.Images.Media._ID: row[i] = id(f); break;
                        case MediaStore.Images.Media.DATA: row[i] = f.getAbsolutePath(); break;
                        case MediaStore.Images.Media.SIZE: row[i] = f.length(); break;
                        // The MIME subtype is the text after the last dot, with "jpg" rewritten.
                        // So "a.jpg" gives "image/jpeg" and "b.png" gives "image/png".
                        case MediaStore.Images.Media.MIME_TYPE: row[i] = "image/" + f.getName().replaceAll(".*\\.", "").replace("jpg", "jpeg"); break;
                        // TITLE, DISPLAY_NAME and any other requested column get the file name
                        // without its last extension. For example, "holiday.jpg" gives "holiday".
                        default: row[i] = f.getName().replaceAll("\\.[^.]*$", "");
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode argument is ignored. Any match is opened read-only.
            List<File> rows = rows(uri, null, null); // one image's own uri only (not the whole table)
            // String.valueOf turns a null last segment into "null", which fails the digit test. So
            // the table URI or a segment-less URI raises FileNotFoundException instead of opening
            // the first scanned image.
            if (rows.isEmpty() || !String.valueOf(uri.getLastPathSegment()).matches("\\d+")) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(rows.get(0), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int n = 0;
            // Deletes the files that query would have returned for the same URI and selection,
            // counting only deletions that succeed. An empty match returns 0.
            for (File f : rows(uri, selection, args)) if (f.delete()) n++;
            return n;
        }

        /**
         * Every URI is reported as JPEG, whatever the file's real type.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Inserts store nothing. The caller gets its own URI back, and no later query will show a
         * new row.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return uri; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** MediaStore.Images.Media.getBitmap reads the picture, as a phone's (API 28) does; Robolectric's own returns a blank 100x100 bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaBitmaps {
        @Implementation
        protected static android.graphics.Bitmap getBitmap(android.content.ContentResolver resolver, Uri uri) throws IOException {
            // A plain MediaImages instance is used only for its rows filter, which depends on the
            // URI and the disk, not on a provider context.
            List<File> rows = new MediaImages().rows(uri, null, null);
            if (rows.isEmpty()) throw new FileNotFoundException(uri.toString());
            // The whole file is read into memory and handed to BitmapFactory, so the bitmap
            // reflects the stored file's real pixels and size.
            byte[] b = java.nio.file.Files.readAllBytes(rows.get(0).toPath());
            return android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length);
        }
    }

    /** A camera whose takePicture delivers real JPEG bytes (Robolectric's own gives an empty array). */
    @Implements(Camera.class)
    public static class FrontCamera extends ShadowCamera {
        /**
         * The real Camera being shadowed, passed back to the callback as the camera argument a
         * device would supply.
         */
        @RealObject private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Draws a 64x48 gradient. Red is x*4 (at most 252) and green is y*5 (at most 235), so
            // every component stays within 0–255 and Color never throws.
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, new Color(x * 4, y * 5, 128).getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Writing to a byte stream should not fail. An IOException is rethrown unchecked
            // because takePicture cannot declare it.
            try { ImageIO.write(image, "jpg", out); } catch (IOException e) { throw new RuntimeException(e); }
            // Only the JPEG callback is invoked. The shutter and raw callbacks are ignored, as is
            // a null JPEG callback.
            if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The phone's wallpaper, a plain colour (Robolectric's own WallpaperManager shadow needs an SDK 36 class and fails on 35). */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        /**
         * A fresh solid ColorDrawable is returned on each call, so callers get a drawable without
         * any wallpaper service.
         */
        @Implementation
        protected Drawable getDrawable() { return new ColorDrawable(0xFF37474F); }
    }
}
