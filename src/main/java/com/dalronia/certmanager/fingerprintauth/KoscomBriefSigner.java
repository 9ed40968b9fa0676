/*
 * Makes a brief signature: KSSign writes into a buffer and returns a length, and that many bytes
 * are copied out. The password is cleared after the call whether it succeeds or not.
 */
package com.dalronia.certmanager.fingerprintauth;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSSign;
import com.dalronia.securedata.SecureData;

class KoscomBriefSigner extends DigitalSigner {

    public KoscomBriefSigner() {
    }

    KoscomBriefSigner(KSCertificate certificate, byte[] data, SecureData password) {
        super(certificate, data, password);
    }

    @Override
    public byte[] sign() {
        // The buffer is 4096 bytes larger than the input, e.g. 4196 bytes for 100 bytes of data.
        byte[] buf = new byte[4096 + data.length];
        int signLen = KSSign.koscomBriefSign(buf, data, certificate.getCertPath(), password);

        password.clear();

        // A length of zero or less yields null, which execute() wraps as an ExecutionResult with
        // null bytes.
        if (signLen <= 0) return null;

        byte[] result = new byte[signLen];
        System.arraycopy(buf, 0, result, 0, signLen);
        return result;
    }
}
