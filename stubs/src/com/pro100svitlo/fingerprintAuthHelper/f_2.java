// Stand-in for pro100svitlo's fingerprint auth helper (called f_2 by the app, built with
// new f_2.a(context, listener).a()): hands on to the framework's FingerprintManager.
// d = a sensor is present with an enrolled finger, l = start listening, m = stop listening,
// h = release (the activity is destroyed), k = open the security settings to enrol a finger.
package com.pro100svitlo.fingerprintAuthHelper;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.provider.Settings;

@SuppressWarnings("deprecation")
public class f_2 {

    // Error codes of the helper's own (the sensor's errors keep the framework's codes).
    private static final int HARDWARE_UNAVAILABLE = -100;
    private static final int NO_FINGERPRINTS = -102;
    private static final int NOT_RECOGNIZED = -103;

    public static class a {
        private final Context context;
        private final c listener;

        public a(Context context, c listener) {
            this.context = context;
            this.listener = listener;
        }

        public f_2 a() {
            return new f_2(context, listener);
        }
    }

    private final Context context;
    private c listener;
    private final FingerprintManager manager;
    private CancellationSignal listening;

    private f_2(Context context, c listener) {
        this.context = context;
        this.listener = listener;
        manager = context.getSystemService(FingerprintManager.class);
    }

    public boolean d() {
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public void l() {
        if (listener == null || listening != null) {
            return;
        }
        if (manager == null || !manager.isHardwareDetected()) {
            listener.a(false, HARDWARE_UNAVAILABLE, "Fingerprint sensor not available");
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            listener.a(false, NO_FINGERPRINTS, "No fingerprint enrolled");
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        listening = signal;
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (ended(signal)) {
                    listener.a(true, 0, null);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // The sensor keeps listening after a finger it does not know.
                if (listening == signal && listener != null) {
                    listener.a(false, NOT_RECOGNIZED, "Fingerprint not recognized");
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (ended(signal)) {
                    listener.a(false, errorCode, errString);
                }
            }
        }, null);
        listener.b(true, 0);
    }

    /** Ends the listening that signal belongs to; false if m() or h() had already ended it. */
    private boolean ended(CancellationSignal signal) {
        if (listening != signal || signal.isCanceled() || listener == null) {
            return false;
        }
        listening = null;
        listener.b(false, 0);
        return true;
    }

    public void m() {
        if (listening != null) {
            CancellationSignal signal = listening;
            listening = null;
            signal.cancel();
            if (listener != null) {
                listener.b(false, 0);
            }
        }
    }

    public void h() {
        m();
        listener = null;
    }

    public void k() {
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
