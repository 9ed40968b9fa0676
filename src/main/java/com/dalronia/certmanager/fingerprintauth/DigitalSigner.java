/*
 * Base for the signing executors: it holds the certificate, data and password, and execute() wraps
 * sign()'s bytes in an ExecutionResult. getSigner returns an empty subclass for each
 * SignatureAlgorithm, which must be filled with set() before execute() is called.
 */
package com.dalronia.certmanager.fingerprintauth;

import com.selvetra.ks.KSCertificate;
import com.dalronia.securedata.SecureData;

abstract class DigitalSigner implements Executor {

    protected byte[] data;
    KSCertificate certificate;
    SecureData password;

    public DigitalSigner(){
    }

    DigitalSigner(KSCertificate certificate, byte[] data, SecureData password) {
        this.certificate = certificate;
        this.data = data;
        this.password = password;
    }

    /**
     * Fills a signer that was built with the no-argument constructor, as getSigner's results are.
     */
    void set(KSCertificate certificate, byte[] data, SecureData password) {
        this.certificate = certificate;
        this.data = data;
        this.password = password;
    }

    static DigitalSigner getSigner(FingerprintCertManager.SignatureAlgorithm alg) {
        switch (alg) {
            case KOSCOM:
                return new KoscomSigner();
            case KOSCOM_BRIEF:
                return new KoscomBriefSigner();
            case CMS:
                return new CMSSigner();
            case CMS_BRIEF:
                return new CMSBriefSigner();
            default:
                // A null algorithm throws NullPointerException at the switch before this line is
                // reached.
                throw new IllegalArgumentException();
        }
    }

    @Override
    public FingerprintCertManager.ExecutionResult execute() {
        return new FingerprintCertManager.ExecutionResult(sign());
    }

    public abstract byte[] sign();
}
