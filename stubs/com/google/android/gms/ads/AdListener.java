// A stand-in for Google Mobile Ads' AdListener, which no registry serves: the stand-in ads never
// load, so onAdLoaded is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
