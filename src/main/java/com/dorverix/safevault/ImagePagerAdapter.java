/*
 * Shows a swipeable series of full-screen images, each read from disk, run through
 * VaultFileUtils.decryptAes with a per-page Base64 key, and decoded off the UI thread. The three
 * constructor lists run in parallel by page position: file path, key, and rotation in degrees as a
 * string. instantiateItem inflates a page and hands these values to a BitmapLoadTask through view
 * tags. The task's result is shown only if the image view's tag still names the same file. Tapping
 * an image slides the two menu bars held in ImageViewerActivityForHiddenImages in or out together.
 */
package com.dorverix.safevault;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorverix.safevault.utils.VaultFileUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.ece.owngallery.ui.helpercomponent.GestureImageView;

class ImagePagerAdapter extends PagerAdapter {
    /**
     * Indexed by page; getCount follows its size, so keys and orientations need at least as many
     * entries or instantiateItem throws on a later position.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    private ArrayList<String> orientations = new ArrayList<>();
    private Context context;
    private ArrayList<String> keys = new ArrayList<>();

    /**
     * The caller's lists themselves are kept, not copies, so edits to them appear after
     * notifyDataSetChanged; startPosition is not stored.
     */
    ImagePagerAdapter(Context context, ArrayList<String> imagePaths, ArrayList<String> keys, int startPosition, ArrayList<String> orientations) {
        this.context = context;
        this.imagePaths = imagePaths;
        this.keys = keys;
        this.orientations = orientations;
    }

    private void expand(final View v) {
        // Measuring at the parent's exact width with an unbounded height yields the height the
        // view wants when fully open.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Starting from zero height lets the view grow from nothing once it is made visible.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height returns to WRAP_CONTENT so the bar can still resize
                // with its content; before that it is a fraction of the target, e.g. 120 px at 0.5
                // gives 60 px.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        // With the duration set above, a 120 px bar at density 3.0 opens in 40 ms.
        v.startAnimation(a);
    }

    private void collapse(final View v) {
        // Uses the height from the last layout pass, so the view should already have been laid
        // out, for example by expand, before it collapses.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame only hides the view; its layout height stays at the last shrunk
                // value until expand sets it again.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.INVISIBLE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
        // each page reloads its image from the current lists.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View viewLayout = inflater.inflate(
                R.layout.image_viewer_activity_pager_adapter, container,
                false);

        final GestureImageView imageView = (GestureImageView) viewLayout
                .findViewById(R.id.imageView1);
        // Both bars are toggled from the bottom bar's visibility alone, so they stay in step only
        // if they start in the same state.
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ImageViewerActivityForHiddenImages.menuLayout
                        .getVisibility() == View.VISIBLE) {
                    collapse(ImageViewerActivityForHiddenImages.menuLayout);
                    collapse(ImageViewerActivityForHiddenImages.menuLayoutTop);
                } else {
                    expand(ImageViewerActivityForHiddenImages.menuLayout);
                    expand(ImageViewerActivityForHiddenImages.menuLayoutTop);
                }
            }
        });

        final ProgressBar progressBar = (ProgressBar) viewLayout
                .findViewById(R.id.progressBar1);

        TextView textView = (TextView) viewLayout.findViewById(R.id.textViewOrientation);
        // The orientation string travels on the text view's tag; BitmapLoadTask parses it as an
        // int, so a non-numeric entry throws in the task constructor.
        textView.setTag(orientations.get(position));

        // The file actually read is the path without its last extension, e.g. /vault/a.jpg becomes
        // /vault/a; a path with no dot makes lastIndexOf return -1 and substring throw.
        final String baseImagePath = imagePaths.get(position).substring(0, imagePaths.get(position).lastIndexOf("."));
        final File baseFile = new File(baseImagePath);

        // If that file is absent no task starts and the page keeps the layout's default state with
        // no decoded image.
        if (baseFile.exists()) {
            // Key and path go through tags because the task constructor reads them back from these
            // views.
            progressBar.setTag(keys.get(position));
            imageView.setTag(baseImagePath);
            Log.d("TAG", "Loading image for position: " + position);
            new BitmapLoadTask(imageView, progressBar, textView).execute();

        }
        // The page is added whether or not loading began.
        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the inflated layout's root to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
        // Recycles the bitmap shown on the page being removed, once its task has shown one.
        Drawable shown = ((ImageView) ((View) object).findViewById(R.id.imageView1)).getDrawable();
        if (shown instanceof BitmapDrawable) {
            ((BitmapDrawable) shown).getBitmap().recycle();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own root view, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    /**
     * Raw AsyncTask: doInBackground calls decodeImage on a worker thread, and onPostExecute calls
     * showBitmap on the UI thread with that result.
     */
    private class BitmapLoadTask extends AsyncTask {

        private ImageView imageView;

        private ProgressBar progressBar;

        private String imagePath;

        private String encodedKey;
        int orientation = 0;


        /**
         * Runs on the thread that creates the task: shows the spinner and copies path, key and
         * orientation out of the tags set in instantiateItem.
         */
        BitmapLoadTask(ImageView imageView, ProgressBar progressBar, TextView textView) {
            this.imageView = imageView;
            this.progressBar = progressBar;
            this.progressBar.setVisibility(View.VISIBLE);
            this.imagePath = imageView.getTag().toString();
            this.encodedKey = progressBar.getTag().toString();
            this.orientation = Integer.parseInt(textView.getTag().toString());
        }

        /**
         * Returns null if the file is gone or if any step of key decoding, reading or decryption
         * throws; the exception is only printed.
         */
        protected Bitmap decodeImage(Object... args) {
            File file = new File(imagePath);
            Bitmap currentBitmap = null;
            if (file.exists()) {

                byte[] decryptedData = null;
                try {
                    byte[] tmpKeyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
                    decryptedData = FileUtils.readFileToByteArray(new File(imagePath));
                    decryptedData = VaultFileUtils.decryptAes(tmpKeyBytes, decryptedData);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                boolean failed = true;
                // Sample sizes 2, 4, 6, … are tried in turn. Each OutOfMemoryError moves on to the
                // next size, so the image is downscaled by at least 2. Data that does not decode
                // gives null at any size, so a null decode ends the loop.
                int sampleSize = 2;
                while (failed) {
                    opts.inSampleSize = sampleSize;
                    // The size is advanced before decoding, so after an OutOfMemoryError the next
                    // pass uses the next step.
                    sampleSize += 2;
                    try {
                        currentBitmap = BitmapFactory.decodeByteArray(decryptedData, 0, decryptedData.length, opts);
                        // Matrix.postRotate takes degrees; 90 swaps width and height in the new
                        // bitmap, and 0 skips the copy entirely.
                        if (currentBitmap != null && orientation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);
                        }
                        failed = false;
                    } catch (OutOfMemoryError ex) {
                        // retried with a larger sample size
                    }
                }
            }
            return currentBitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            // The result is shown only if the view's tag still equals the path read when the task
            // was built.
            if (imageView.getTag().toString().equals(imagePath)) {
                // Both branches hide the spinner and show the view; on null the view keeps
                // whatever drawable it already had.
                if (bitmap != null && imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return decodeImage(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }
    }
}
