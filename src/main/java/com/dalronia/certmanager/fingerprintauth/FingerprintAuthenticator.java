/*
 * Starts system fingerprint scans through FingerprintManagerAdaptor and lets the current scan be
 * cancelled. Setting the adaptor checks at once for a sensor and for enrolled fingerprints. It
 * turns a missing sensor, no enrolment, a null service (seen as NullPointerException) or a
 * SecurityException into KoscomFingerprintAuthException with an ERRORCODE value. Each authenticate
 * call stores a new CancellationSignal, so cancel() affects only the latest scan.
 */
package com.dalronia.certmanager.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.RequiresApi;
import android.util.Log;

@RequiresApi(api = Build.VERSION_CODES.M)
class FingerprintAuthenticator implements Authenticator {

    private FingerprintManagerAdaptor fingerprintManager;
    /**
     * Created up front, so cancel() before any scan has a signal to act on.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * Leaves the adaptor null; setFingerprintManager must run before authenticate.
     */
    FingerprintAuthenticator() {
    }

    FingerprintAuthenticator(Context context) {
        Log.v(FingerprintCertManager.TAG, "Get Fingerprint Service");
        setFingerprintManager(new FingerprintManagerAdaptor(context));
    }

    void setFingerprintManager(FingerprintManagerAdaptor fingerprintManager) {
        this.fingerprintManager = fingerprintManager;

        // Throws instead of returning a result, so the context constructor fails as soon as the
        // device cannot be used.
        isUsable();
    }

    private void isUsable() {
        try {
            Log.v(FingerprintCertManager.TAG, "Check hardware to use fingerprint ");

            // The sensor is checked before enrolment, so a device with no sensor reports
            // ERROR_NO_HARDWARE.
            if (!fingerprintManager.isHardwareDetected()) {
                Log.v(FingerprintCertManager.TAG, "No hardware to use fingerprint");
                throw new KoscomFingerprintAuthException("기기에 등록된 지문인식장치가 없습니다 : " + FingerprintCertManager.ERRORCODE.ERROR_NO_HARDWARE.name(), FingerprintCertManager.ERRORCODE.ERROR_NO_HARDWARE.getErrorCode());
            }

            Log.v(FingerprintCertManager.TAG, "Check enrolled fingerprints");

            if (!fingerprintManager.hasEnrolledFingerprints()) {
                Log.v(FingerprintCertManager.TAG, "No enrolled fingerprints");
                throw new KoscomFingerprintAuthException("기기에 등록된 지문이 없습니다 : " + FingerprintCertManager.ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.name(), FingerprintCertManager.ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.getErrorCode());
            }
        }
        catch(NullPointerException e) {
            Log.v(FingerprintCertManager.TAG, "Couldn't Get Fingerprint Service");
            throw new KoscomFingerprintAuthException("시스템서비스에서 FingerprintManager를 받을 수 없습니다 : " + FingerprintCertManager.ERRORCODE.ERROR_GET_FINGERPRINT_MANAGER.name(), FingerprintCertManager.ERRORCODE.ERROR_GET_FINGERPRINT_MANAGER.getErrorCode());
        }
        catch (SecurityException e) {
            e.printStackTrace();
            throw new KoscomFingerprintAuthException("지문 인증 사용 권한이 없습니다.", FingerprintCertManager.ERRORCODE.ERROR_NO_USE_FINGERPRINT_PERMISSION.getErrorCode());
        }
    }

    void cancel() {
        cancellationSignal.cancel();
    }

    @Override
    public void authenticate(FingerprintManager.AuthenticationCallback callback) {
        cancellationSignal = new CancellationSignal(); // 취소된 signal로는 다시 시작할 수 없으므로 매번 새로 만든다
        // No CryptoObject, flags 0 and no Handler are passed; the result arrives only through the
        // callback.
        fingerprintManager.authenticate(null, cancellationSignal, 0, callback, null);
    }
}
