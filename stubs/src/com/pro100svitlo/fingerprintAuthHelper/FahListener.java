// Stand-in for the fingerprint helper's listener: onFingerprintStatus(true, 0, null) when a finger
// is recognised, (false, code, message) when it is not or the sensor cannot be used;
// onFingerprintListening(listening, 0) when the helper starts or stops listening.
package com.pro100svitlo.fingerprintAuthHelper;

public interface FahListener {
    void onFingerprintStatus(boolean withFingerprint, int errorCode, CharSequence errorMessage);

    void onFingerprintListening(boolean listening, long timeLeft);
}
