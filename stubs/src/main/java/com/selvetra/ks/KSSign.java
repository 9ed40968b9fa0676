/*
 * Replacement for the KS certificate library, which the app brings and no registry serves:
 * SHA256withRSA signatures and CMS SignedData made with the certificate's decrypted key.
 */
package com.selvetra.ks;

import com.dalronia.securedata.ProtectedData;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;

public class KSSign {
    private static final String ALGORITHM = "SHA256withRSA";

    public static byte[] koscomSign(KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        return rawSign(cert, data, password.getData());
    }

    public static byte[] koscomBriefSign(KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        return rawSign(cert, data, password.getData());
    }

    /** Writes the signature into out; returns its length, or 0 or less on failure. */
    public static int koscomBriefSign(byte[] out, byte[] data, String certPath, ProtectedData password) {
        try {
            byte[] signature = rawSign(new KSCertificate(certPath), data, password.getData());
            if (signature.length > out.length) return KSErrors.SIGN_FAILED;
            System.arraycopy(signature, 0, out, 0, signature.length);
            return signature.length;
        } catch (KSException e) {
            return e.errorCode;
        } catch (IOException e) {
            return KSErrors.NOT_FOUND;
        }
    }

    public static byte[] cmsSign(KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        return cms(cert, data, password.getData(), true);
    }

    public static byte[] cmsByteSign(KSCertificate cert, byte[] data, byte[] password) throws KSException {
        return cms(cert, data, password, true);
    }

    public static byte[] briefSign(KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        return cms(cert, data, password.getData(), false);
    }

    public static byte[] briefByteSign(KSCertificate cert, byte[] data, byte[] password) throws KSException {
        return cms(cert, data, password, false);
    }

    private static byte[] rawSign(KSCertificate cert, byte[] data, byte[] password) throws KSException {
        PrivateKey key = cert.privateKey(password);
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new KSException(KSErrors.SIGN_FAILED, "signing failed", e);
        }
    }

    /** SignedData holding the data, with the signer certificate when withCertificate is set. */
    private static byte[] cms(KSCertificate cert, byte[] data, byte[] password, boolean withCertificate) throws KSException {
        PrivateKey key = cert.privateKey(password);
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(KSCertificate.BC).build())
                    .build(new JcaContentSignerBuilder(ALGORITHM).setProvider(KSCertificate.BC).build(key), cert.getX509()));
            if (withCertificate) generator.addCertificates(new JcaCertStore(Collections.singletonList(cert.getX509())));
            return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
        } catch (Exception e) {
            throw new KSException(KSErrors.SIGN_FAILED, "CMS signing failed", e);
        }
    }
}
