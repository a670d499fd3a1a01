package com.netease.gamebox.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Runs one fingerprint authentication at a time and reports its result to a Callback. Only for
 * API 23 and above.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper {

    public interface Callback {
        void onFingerprintSucceeded();

        void onFingerprintError(String error);

        /**
         * A finger was not recognised, or the sensor asks for another try.
         */
        void onFingerprintHelp();

        void onFingerprintCancelled();
    }

    public static class Builder {
        private final FingerprintManager fingerprintManager;

        public Builder(FingerprintManager fingerprintManager) {
            this.fingerprintManager = fingerprintManager;
        }

        public FingerprintHelper build(Activity activity, Callback callback) {
            return new FingerprintHelper(activity, fingerprintManager, callback);
        }
    }

    private final Activity activity;
    private final FingerprintManager fingerprintManager;
    private final Callback callback;
    private CancellationSignal cancellationSignal;

    private FingerprintHelper(Activity activity, FingerprintManager fingerprintManager, Callback callback) {
        this.activity = activity;
        this.fingerprintManager = fingerprintManager;
        this.callback = callback;
    }

    /**
     * True when the permission is granted, the hardware is present and a finger is enrolled.
     */
    public boolean isAvailable() {
        return fingerprintManager != null
                && activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Starts listening on the sensor; a running authentication is cancelled first.
     */
    public void authenticate(FingerprintManager.CryptoObject cryptoObject) {
        cancel();
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        fingerprintManager.authenticate(cryptoObject, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The error that follows cancel() is reported as a cancel, not as a failure.
                if (signal.isCanceled()) {
                    callback.onFingerprintCancelled();
                } else {
                    callback.onFingerprintError(errString == null ? "" : errString.toString());
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onFingerprintHelp();
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFingerprintHelp();
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onFingerprintSucceeded();
            }
        }, null);
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
