package com.dalronia.certmanager.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

/**
 * 인증을 수행하고 그 결과를 callback으로 알린다.
 */
interface Authenticator {
    void authenticate(FingerprintManager.AuthenticationCallback callback);
}
