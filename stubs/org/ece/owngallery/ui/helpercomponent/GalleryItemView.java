// A stand-in for OwnGallery's GalleryItemView, which no registry serves: a page that shows one
// image file, fitted to the view.
package org.ece.owngallery.ui.helpercomponent;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

public class GalleryItemView extends ImageView {

	public GalleryItemView(Context context) {
		super(context);
	}

	public void setImagePath(String imagePath) {
		Picasso.with(getContext()).load(new File(imagePath)).fit().centerInside().into(this);
	}
}
