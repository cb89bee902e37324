// Stand-in for pro100svitlo's FingerprintAuthHelper, built with
// new FingerprintAuthHelper.Builder(context, listener).build(): hands on to the framework's
// FingerprintManager.
package com.pro100svitlo.fingerprintAuthHelper;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.provider.Settings;

/**
 * Hands fingerprint checks to the framework's FingerprintManager. startListening reports a missing
 * sensor or no enrolled finger through the listener; otherwise it authenticates under a
 * CancellationSignal kept in listening. A success or an error ends that listening once, through
 * ended. An unknown finger is reported without ending it. stopListening or onDestroy cancels the
 * signal, and callbacks belonging to an older signal are then ignored.
 */
@SuppressWarnings("deprecation")
public class FingerprintAuthHelper {

    // Error codes of the helper's own (the sensor's errors keep the framework's codes).
    private static final int HARDWARE_UNAVAILABLE = -100;
    private static final int NO_FINGERPRINTS = -102;
    private static final int NOT_RECOGNIZED = -103;

    public static class Builder {
        private final Context context;
        private final FahListener listener;

        public Builder(Context context, FahListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public FingerprintAuthHelper build() {
            return new FingerprintAuthHelper(context, listener);
        }
    }

    private final Context context;
    private FahListener listener;
    private final FingerprintManager manager;
    private CancellationSignal listening;

    private FingerprintAuthHelper(Context context, FahListener listener) {
        this.context = context;
        this.listener = listener;
        manager = context.getSystemService(FingerprintManager.class);
    }

    /** A sensor is present with an enrolled finger. */
    public boolean isHardwareEnable() {
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public void startListening() {
        if (listener == null || listening != null) {
            return;
        }
        if (manager == null || !manager.isHardwareDetected()) {
            listener.onFingerprintStatus(false, HARDWARE_UNAVAILABLE, "Fingerprint sensor not available");
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            listener.onFingerprintStatus(false, NO_FINGERPRINTS, "No fingerprint enrolled");
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        listening = signal;
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (ended(signal)) {
                    listener.onFingerprintStatus(true, 0, null);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // The sensor keeps listening after a finger it does not know.
                if (listening == signal && listener != null) {
                    listener.onFingerprintStatus(false, NOT_RECOGNIZED, "Fingerprint not recognized");
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (ended(signal)) {
                    listener.onFingerprintStatus(false, errorCode, errString);
                }
            }
        }, null);
        listener.onFingerprintListening(true, 0);
    }

    /** Ends the listening that signal belongs to; false if stopListening() or onDestroy() had already ended it. */
    private boolean ended(CancellationSignal signal) {
        if (listening != signal || signal.isCanceled() || listener == null) {
            return false;
        }
        listening = null;
        listener.onFingerprintListening(false, 0);
        return true;
    }

    public void stopListening() {
        if (listening != null) {
            CancellationSignal signal = listening;
            listening = null;
            signal.cancel();
            if (listener != null) {
                listener.onFingerprintListening(false, 0);
            }
        }
    }

    /** Releases the helper (the activity is destroyed). */
    public void onDestroy() {
        stopListening();
        listener = null;
    }

    /** Opens the security settings to enrol a finger. */
    public void openSecuritySettings() {
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
