// A stand-in for the yzfinger fingerprint helper, which no registry serves: it does the work over
// android.hardware.fingerprint.FingerprintManager and reports to a FingerprintAuthListener.
package com.yzfinger.fingerprintAuthHelper;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.util.Log;

public class FingerprintAuthHelper {

	private static final int NO_FINGERPRINTS = -102;
	private static final int HARDWARE_DISABLED = -104;
	private static final int NOT_RECOGNISED = 208;

	private static final String TAG = "FingerprintAuthHelper";
	private static final String LOCKED_UNTIL = "FingerprintAuthHelper.lockedUntil";

	private final FingerprintManager manager;
	private final FingerprintAuthListener listener;
	private final long tryTimeout;
	private final String keyName;
	private final boolean loggingEnabled;
	private CancellationSignal cancellationSignal;
	// After the system's lockout, listening waits tryTimeout ms (elapsedRealtime) before it starts again.
	private long lockedUntil;

	private FingerprintAuthHelper(Builder builder) {
		manager = Build.VERSION.SDK_INT >= 23 ? builder.context.getSystemService(FingerprintManager.class) : null;
		listener = builder.listener;
		tryTimeout = builder.tryTimeout;
		keyName = builder.keyName;
		loggingEnabled = builder.loggingEnabled;
	}

	public boolean isHardwareAvailable() {
		return manager != null && manager.isHardwareDetected();
	}

	public boolean canListen() {
		return manager != null && manager.hasEnrolledFingerprints();
	}

	public void startListening() {
		if (!isHardwareAvailable()) {
			listener.onFingerprintAuthError(false, HARDWARE_DISABLED, null);
			return;
		}
		if (!canListen()) {
			listener.onFingerprintAuthError(false, NO_FINGERPRINTS, null);
			return;
		}
		long remaining = lockedUntil - SystemClock.elapsedRealtime();
		if (remaining > 0) {
			listener.onFingerprintAttempt(false, (remaining + 999) / 1000);
			return;
		}
		stopListening();
		cancellationSignal = new CancellationSignal();
		log("listening");
		// No CryptoObject: the result only unlocks the screen, no key is used (keyName only labels the log).
		manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				log("recognised");
				listener.onFingerprintAuthError(true, 0, null);
			}

			@Override
			public void onAuthenticationFailed() {
				log("not recognised");
				listener.onFingerprintAttempt(false, 0);
			}

			@Override
			public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
				listener.onFingerprintAuthError(false, NOT_RECOGNISED, helpString);
			}

			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				log("error " + errorCode + ": " + errString);
				if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
					lockedUntil = SystemClock.elapsedRealtime() + tryTimeout;
					listener.onFingerprintAttempt(false, (tryTimeout + 999) / 1000);
				} else if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
					listener.onFingerprintAuthError(false, NOT_RECOGNISED, errString);
				}
			}
		}, null);
	}

	public void stopListening() {
		if (cancellationSignal != null) {
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	public void release() {
		stopListening();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(LOCKED_UNTIL, lockedUntil);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		lockedUntil = savedInstanceState.getLong(LOCKED_UNTIL, 0);
	}

	private void log(String message) {
		if (loggingEnabled) {
			Log.d(TAG, keyName + ": " + message);
		}
	}

	public static class Builder {

		private final Context context;
		private final FingerprintAuthListener listener;
		private long tryTimeout;
		private String keyName;
		private boolean loggingEnabled;

		public Builder(Context context, FingerprintAuthListener listener) {
			this.context = context;
			this.listener = listener;
		}

		public Builder setTryTimeout(long tryTimeout) {
			this.tryTimeout = tryTimeout;
			return this;
		}

		public Builder setKeyName(String keyName) {
			this.keyName = keyName;
			return this;
		}

		public Builder setLoggingEnabled(boolean loggingEnabled) {
			this.loggingEnabled = loggingEnabled;
			return this;
		}

		public FingerprintAuthHelper build() {
			return new FingerprintAuthHelper(this);
		}
	}
}
