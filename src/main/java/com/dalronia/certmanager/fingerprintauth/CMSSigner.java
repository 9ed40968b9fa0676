/*
 * Makes a CMS signature with KSSign.cmsSign from the certificate, data and password held by
 * DigitalSigner. The password is cleared after a successful call, and a KSException becomes
 * KoscomFingerprintAuthException with the library's error code.
 */
package com.dalronia.certmanager.fingerprintauth;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSSign;
import com.dalronia.securedata.SecureData;

class CMSSigner extends DigitalSigner {

    public CMSSigner(){
    }

    CMSSigner(KSCertificate certificate, byte[] data, SecureData password) {
        super(certificate, data, password);
    }

    @Override
    public byte[] sign() {
        try {
            byte[] signed = KSSign.cmsSign(certificate, data, password);

            password.clear();

            return signed;

        } catch (KSException e) {
            e.printStackTrace();
            throw new KoscomFingerprintAuthException("CMSSign 생성 중 발생한 에러입니다 : " + e.errorCode, e.errorCode);
        }
    }
}
