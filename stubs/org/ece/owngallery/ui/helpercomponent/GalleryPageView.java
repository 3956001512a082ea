// A stand-in for OwnGallery's GalleryPageView, which no registry serves: a page that shows one
// image file, fitted to the view.
package org.ece.owngallery.ui.helpercomponent;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

public class GalleryPageView extends ImageView {

	public GalleryPageView(Context context) {
		super(context);
	}

	public void setSource(String source) {
		Picasso.with(getContext()).load(new File(source)).fit().centerInside().into(this);
	}
}
