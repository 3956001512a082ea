// A stand-in for OwnGallery's GestureImageView, which no registry serves: a plain ImageView that
// the pager layouts inflate.
package org.ece.owngallery.ui.helpercomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
