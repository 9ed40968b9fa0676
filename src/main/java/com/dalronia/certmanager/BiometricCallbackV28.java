/*
 * Forwards each success, error and failure callback from an androidx BiometricPrompt to a
 * FingerprintCertManager, so that manager handles the results.
 */
package com.dalronia.certmanager;

import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricPrompt;

@RequiresApi(api = Build.VERSION_CODES.P)
public class BiometricCallbackV28 extends BiometricPrompt.AuthenticationCallback {
    /**
     * Set only by the constructor; every callback dereferences it, so constructing with null makes
     * the first event throw.
     */
    private FingerprintCertManager fcm = null;

    public BiometricCallbackV28(FingerprintCertManager fcm) {
        this.fcm = fcm;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        // The prompt's AuthenticationResult is dropped; the manager gets null in its place.
        fcm.onAuthenticationSucceeded(null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        fcm.onAuthenticationError(errorCode, errString);
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        fcm.onAuthenticationFailed();
    }
}
