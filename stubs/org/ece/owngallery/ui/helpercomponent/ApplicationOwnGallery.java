// A stand-in for OwnGallery's application class, which no registry serves: it keeps the display
// size and density for the grids' column widths.
package org.ece.owngallery.ui.helpercomponent;

import android.app.Application;
import android.graphics.Point;
import android.view.WindowManager;

public class ApplicationOwnGallery extends Application {

	public static Point displaySize = new Point();
	private static float density = 1;

	@Override
	public void onCreate() {
		super.onCreate();
		density = getResources().getDisplayMetrics().density;
		((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);
	}

	public static int dpToPx(float dp) {
		return (int) Math.ceil(density * dp);
	}
}
