// A stand-in for the yzfinger fingerprint helper's listener, which no registry serves.
package com.yzfinger.fingerprintAuthHelper;

public interface FingerprintAuthListener {

	/** Success comes as (true, 0, null); otherwise errorCode is one of FingerprintAuthHelper's codes. */
	void onFingerprintAuthError(boolean authSuccessful, int errorCode, CharSequence message);

	/** A finger that did not match (false, 0), or a lockout with the seconds left to wait. */
	void onFingerprintAttempt(boolean success, long remainingSeconds);
}
