/*
 * Keeps fingerprint-protected certificates in an app-private store under a fixed label and creates
 * its folder on construction. Adding a certificate saves its certificate and key, then finds the
 * stored copy again by subject DN. It then changes that key's password from the user's password to
 * the supplied random one, and deletes the stored copy if the change fails. Listing returns only
 * unexpired certificates. Library failures surface as KoscomFingerprintAuthException carrying
 * either the library's code or an ERRORCODE value.
 */
package com.dalronia.certmanager.fingerprintauth;

import android.content.Context;
import android.util.Log;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.ERRORCODE;
import com.dalronia.securedata.SecureData;

import java.io.File;
import java.io.IOException;
import java.util.List;

class CertificateStore {

    private static final String LABEL = "DalroNiaFingerprint";

    private Context context;

    CertificateStore(Context context) {
        this.context = context;
        // The folder is dataDir/DalroNiaFingerprint; a failure to create it is only logged, and
        // construction still succeeds.
        makeStoreDir(context.getApplicationInfo().dataDir);
    }

    private void makeStoreDir(final String rootDir) {
        String path = rootDir + "/" + LABEL;
        File dir = new File(path);

        // If a plain file already has this name, mkdir fails and only the log records it.
        if (!dir.exists() || !dir.isDirectory()) {
            if (!dir.mkdir()) {
                Log.v("test", "인증서 저장소 폴더 생성 실패..??");
            }
        }
    }

    List<KSCertificate> getCertificateList() {
        try {
            // Reads the labelled app store, converts the result to a list and drops expired
            // certificates.
            return KSCertificateLoader.FilterByExpiredTime(
                    KSCertificateLoader.IterableToVector(KSCertificateLoader.getCertificateListfromAppWithGpki(context, LABEL)));
        } catch (KSException e) {
            e.printStackTrace();
            throw new KoscomFingerprintAuthException("인증서 목록 추출중에 문제가 발생했습니다 : " + e.errorCode, e.errorCode);
        } catch (IOException e) {
            e.printStackTrace();
            // Input/output failures carry error code 0 instead of a library code.
            throw new KoscomFingerprintAuthException("인증서 목록 추출중에 파일입출력 문제가 발생했습니다", 0);
        }
    }

    void addCertificate(final KSCertificate cert, final SecureData userPwd, SecureData randomPwd) {
        try {
            saveCertificateInApp(cert);

            // The password change works on the copy read back from the app store, so it applies to
            // what was just saved.
            changePwd(findCertificate(cert), userPwd, randomPwd);
        }
        catch (IOException e) {
            e.printStackTrace();
            // Any IOException from saving or lookup is reported with the change-password code.
            throw new KoscomFingerprintAuthException("지문 인증서의 패스워드 변경에 실패했습니다 : " + ERRORCODE.ERROR_CHANGEPWD_IN_APP.name(), ERRORCODE.ERROR_CHANGEPWD_IN_APP.getErrorCode());
        }
        catch (KSException e) {
            // Comes from the lookup, which reads the app store.
            throw new KoscomFingerprintAuthException("앱 내부에서 인증서 목록을 만드는데 실패했습니다 : " + e.errorCode, e.errorCode);
        }
    }

    private void saveCertificateInApp(KSCertificate cert) throws IOException {
        boolean result = KSCertificateManager.saveCertAndKeytoApp(LABEL, cert.getCertByteArray(), cert.getKeyByteArray(), context);

        if (!result)
            throw new KoscomFingerprintAuthException("saveCertAndKey : 인증서와 비밀키 저장에 실패했습니다 : " + ERRORCODE.ERROR_SAVECERTANDKEY_TO_APP.name(), ERRORCODE.ERROR_SAVECERTANDKEY_TO_APP.getErrorCode());
    }

    private KSCertificate findCertificate(KSCertificate cert) throws KSException, IOException {
        for (Object o : KSCertificateLoader.getCertificateListfromAppWithGpki(context, LABEL)) {
            KSCertificate foundCert = (KSCertificate) o;
            // The first certificate with an equal subject DN is returned, so with duplicate DNs
            // the earliest listed copy is used.
            if (foundCert.getSubjectDn().equals(cert.getSubjectDn())) {
                return foundCert;
            }
        }
        // Reached when the saved certificate cannot be found again.
        throw new KoscomFingerprintAuthException("saveCertAndKey : 앱 내부에서 인증서와 비밀키 가져오기에 실패했습니다 : " + ERRORCODE.ERROR_GET_CERTANDKEY_IN_APP.name(), ERRORCODE.ERROR_GET_CERTANDKEY_IN_APP.getErrorCode());
    }

    private void changePwd(KSCertificate cert, SecureData oldPwd, SecureData newPwd) {
        int result = KSCertificateManager.changePwd(cert, oldPwd, newPwd);
        // A negative library result means failure and becomes the exception's error code.
        if (result < 0) {
            // Removes the just-saved copy, so a failed add leaves nothing stored under the old
            // password.
            deleteCertificate(cert);
            throw new KoscomFingerprintAuthException("인증서와 비밀키 저장 후 패스워드 변경에 실패했습니다 : " + result, result);
        }
    }

    void deleteCertificate(KSCertificate cert) {
        KSCertificateManager.deleteCert(cert);
    }
}
