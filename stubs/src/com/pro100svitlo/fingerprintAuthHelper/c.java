// Stand-in for the fingerprint helper's listener (called c by the app): a(true, 0, null) when a
// finger is recognised, a(false, code, message) when it is not or the sensor cannot be used;
// b(listening, 0) when the helper starts or stops listening.
package com.pro100svitlo.fingerprintAuthHelper;

public interface c {
    void a(boolean withFingerprint, int errorCode, CharSequence errorMessage);

    void b(boolean listening, long timeLeft);
}
