/*
 * Thin wrapper over the system FingerprintManager taken from the context, exposing the sensor
 * check, the enrolment check and authenticate. FingerprintAuthenticator receives it through
 * setFingerprintManager. Each method rethrows SecurityException unchanged for the caller to map.
 */
package com.dalronia.certmanager.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.M)
class FingerprintManagerAdaptor {

    private FingerprintManager fingerprintManager;

    FingerprintManagerAdaptor(@NonNull Context context) {
        // getSystemService can return null where the service is absent; later calls then throw
        // NullPointerException, reported as ERROR_GET_FINGERPRINT_MANAGER.
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    boolean isHardwareDetected() {
        try {
            return fingerprintManager.isHardwareDetected();
        } catch (SecurityException e) {
            // Rethrown as is; FingerprintAuthenticator maps it to
            // ERROR_NO_USE_FINGERPRINT_PERMISSION.
            throw e;
        }
    }

    boolean hasEnrolledFingerprints() {
        try {
            return fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            throw e;
        }
    }

    void authenticate(
            @Nullable FingerprintManager.CryptoObject crypto,
            @Nullable CancellationSignal cancel,
            int flags,
            @NonNull FingerprintManager.AuthenticationCallback callback,
            @Nullable Handler handler) {
        try {
            fingerprintManager.authenticate(crypto, cancel, flags, callback, handler);
        } catch (SecurityException e) {
            throw e;
        }
    }
}
