/*
 * Replacement for the KS certificate library, which the app brings and no registry serves.
 * A certificate is a folder holding signCert.der (X.509, DER) and signPri.key (a PKCS#8
 * EncryptedPrivateKeyInfo under the certificate's password).
 */
package com.selvetra.ks;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

public class KSCertificate {
    static final String CERT_FILE = "signCert.der";
    static final String KEY_FILE = "signPri.key";
    static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final String certPath;
    private final byte[] certBytes;
    private final X509Certificate x509;

    public KSCertificate(String folder) throws IOException {
        certPath = folder;
        certBytes = Files.readAllBytes(new File(folder, CERT_FILE).toPath());
        x509 = parse(certBytes);
        if (!new File(folder, KEY_FILE).isFile()) throw new IOException("no " + KEY_FILE + " in " + folder);
    }

    static X509Certificate parse(byte[] der) throws IOException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException | RuntimeException e) {
            throw new IOException("not an X.509 certificate", e);
        }
    }

    public String getCertPath() {
        return certPath;
    }

    public byte[] getCertByteArray() {
        return certBytes.clone();
    }

    /** Read from the folder each time, since changing the password rewrites the file. */
    public byte[] getKeyByteArray() {
        try {
            return Files.readAllBytes(new File(certPath, KEY_FILE).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getSubjectDn() {
        return x509.getSubjectX500Principal().getName();
    }

    public byte[] getPublicKey() {
        return x509.getPublicKey().getEncoded();
    }

    X509Certificate getX509() {
        return x509;
    }

    /** Password bytes become PBE characters one to one, so any byte string is a password. */
    static char[] toChars(byte[] password) {
        char[] chars = new char[password.length];
        for (int i = 0; i < password.length; i++) chars[i] = (char) (password[i] & 0xff);
        return chars;
    }

    /** Decrypts signPri.key; a wrong password is a KSException. */
    PrivateKeyInfo decryptKey(byte[] password) throws KSException {
        if (password == null) throw new KSException(KSErrors.WRONG_PASSWORD, "no password");
        try {
            return new PKCS8EncryptedPrivateKeyInfo(getKeyByteArray())
                    .decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(toChars(password)));
        } catch (Exception e) {
            throw new KSException(KSErrors.WRONG_PASSWORD, "private key could not be decrypted", e);
        }
    }

    PrivateKey privateKey(byte[] password) throws KSException {
        PrivateKeyInfo info = decryptKey(password);
        try {
            // attributes (the random value) left out: the key factory needs only the key
            byte[] plain = new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey()).getEncoded();
            return KeyFactory.getInstance(x509.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(plain));
        } catch (Exception e) {
            throw new KSException(KSErrors.BAD_KEY, "private key could not be read", e);
        }
    }
}
