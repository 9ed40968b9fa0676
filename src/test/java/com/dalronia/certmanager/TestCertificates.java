/*
 * Test helpers shared by both manager test suites. host() resets the keystore provider and the
 * shadow sensor before each test; make() writes a certificate folder with signCert.der and an
 * encrypted signPri.key that a KSCertificate then reads; listed() finds the manager's copy of a
 * certificate; publicKey(), verifies() and cmsCertificates() check the manager's output against
 * the certificate. Every signature check uses SHA256withRSA, matching the keys make() creates.
 */
package com.dalronia.certmanager;

import com.dalronia.securedata.SecureData;
import com.selvetra.ks.KSCertificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

/**
 * Plays the host's part (a fresh device keystore, a sensor with a finger enrolled), makes certificate
 * folders as the KS library keeps them, and checks what was signed with them.
 */
public final class TestCertificates {
    /**
     * One Bouncy Castle instance passed straight to each builder, so nothing depends on it being
     * registered in Security.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * One day in milliseconds, 86,400,000, computed in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    public static ShadowFingerprintManager host(Application app) {
        // Removing first matters because Security.addProvider adds nothing when a provider of that
        // name is already installed; this way every call installs a new provider instance, holding
        // none of an earlier test's keys.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        return sensor;
    }

    /** A self-signed RSA certificate with its key under password, holding random in its key. */
    public static KSCertificate make(File folder, String cn, String password, byte[] random, boolean expired) throws Exception {
        // 2048-bit RSA, the key type the SHA256withRSA checks below expect.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=" + cn);
        // The serial is the current time in milliseconds. Validity starts two days back and ends
        // one day back when expired, otherwise 365 days ahead; with now = 10 × DAY an expired
        // certificate covers days 8 to 9 and a valid one days 8 to 375.
        byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 2 * DAY),
                new Date(expired ? now - DAY : now + 365 * DAY), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(pair.getPrivate())).getEncoded();
        PrivateKeyInfo plain = PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded());
        // The private key is rebuilt with one attribute under this OID whose value is random as a
        // bit string; the key's algorithm and contents are kept.
        PrivateKeyInfo withRandom = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(),
                new DERSet(new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(random)))));
        // The PKCS#8 key is encrypted with a password-based AES-256-CBC scheme under password, so
        // only that password opens signPri.key.
        byte[] key = new PKCS8EncryptedPrivateKeyInfoBuilder(withRandom)
                .build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(BC).build(password.toCharArray()))
                .getEncoded();
        // mkdirs lets a folder be created fresh or reused; existing files are overwritten.
        folder.mkdirs();
        Files.write(new File(folder, "signCert.der").toPath(), cert);
        Files.write(new File(folder, "signPri.key").toPath(), key);
        return new KSCertificate(folder.getPath());
    }

    public static SecureData password(String password) {
        return new SecureData(password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The certificate with the same subject in a manager's list. */
    public static KSCertificate listed(List<KSCertificate> list, KSCertificate certificate) {
        // The first certificate with an equal subject DN wins; none at all fails the calling test
        // with AssertionError.
        for (KSCertificate listed : list) {
            if (listed.getSubjectDn().equals(certificate.getSubjectDn())) return listed;
        }
        throw new AssertionError("not listed");
    }

    /** The public key read from the certificate file itself. */
    public static byte[] publicKey(KSCertificate cert) throws Exception {
        // Decodes the certificate bytes on their own, so the comparison does not rely on the
        // manager's parsing.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getCertByteArray())).getPublicKey().getEncoded();
    }

    /** Whether signature is data's SHA256withRSA signature under the certificate's key. */
    public static boolean verifies(KSCertificate cert, byte[] data, byte[] signature) throws Exception {
        // cert.getPublicKey() is taken as an X.509 SubjectPublicKeyInfo encoding of an RSA key.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(cert.getPublicKey()));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /**
     * Checks that signed is a CMS SignedData of data that verifies under the certificate's key;
     * returns how many certificates it carries, or -1 if it does not verify.
     */
    public static int cmsCertificates(KSCertificate cert, byte[] data, byte[] signed) throws Exception {
        CMSSignedData cms = new CMSSignedData(signed);
        // The embedded content must equal data byte for byte before any signer is checked.
        if (!Arrays.equals(data, (byte[]) cms.getSignedContent().getContent())) return -1;
        X509CertificateHolder holder = new X509CertificateHolder(cert.getCertByteArray());
        for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
            // Every signer must verify under the certificate's key; one failure gives -1.
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(holder))) return -1;
        }
        // A null selector matches every certificate in the store, so this is the count of
        // certificates carried.
        return cms.getCertificates().getMatches(null).size();
    }

    /**
     * Private so the helper class is never instantiated.
     */
    private TestCertificates() {
    }
}
