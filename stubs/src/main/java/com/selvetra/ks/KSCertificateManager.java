/*
 * Replacement for the KS certificate library, which the app brings and no registry serves:
 * stores, re-encrypts and deletes certificate folders, and reads the key's random value.
 */
package com.selvetra.ks;

import android.content.Context;

import com.dalronia.securedata.ProtectedData;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KSCertificateManager {
    /** The attribute in which an NPKI private key keeps its random value. */
    static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

    public static boolean saveCertAndKeytoApp(String label, byte[] certBytes, byte[] keyBytes, Context context) throws IOException {
        try {
            KSCertificate.parse(certBytes);
            new PKCS8EncryptedPrivateKeyInfo(keyBytes);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        File folder = new File(new File(context.getApplicationInfo().dataDir, label), folderName(certBytes));
        if (!folder.isDirectory() && !folder.mkdirs()) return false;
        Files.write(new File(folder, KSCertificate.CERT_FILE).toPath(), certBytes);
        Files.write(new File(folder, KSCertificate.KEY_FILE).toPath(), keyBytes);
        return true;
    }

    private static String folderName(byte[] certBytes) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certBytes)) name.append(String.format("%02x", b));
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int changePwd(KSCertificate cert, ProtectedData oldPwd, ProtectedData newPwd) {
        try {
            PrivateKeyInfo key = cert.decryptKey(oldPwd.getData());
            byte[] encrypted = new PKCS8EncryptedPrivateKeyInfoBuilder(key)
                    .build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(KSCertificate.BC).build(KSCertificate.toChars(newPwd.getData())))
                    .getEncoded();
            Files.write(new File(cert.getCertPath(), KSCertificate.KEY_FILE).toPath(), encrypted);
            return 0;
        } catch (KSException e) {
            return e.errorCode;
        } catch (Exception e) {
            return KSErrors.WRITE_FAILED;
        }
    }

    public static int deleteCert(KSCertificate cert) {
        File folder = new File(cert.getCertPath());
        if (!folder.isDirectory()) return KSErrors.NOT_FOUND;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        return folder.delete() ? 0 : KSErrors.WRITE_FAILED;
    }

    public static byte[] getRandom(KSCertificate cert, byte[] password) throws KSException {
        ASN1Set attributes = cert.decryptKey(password).getAttributes();
        if (attributes != null) {
            for (ASN1Encodable encodable : attributes) {
                Attribute attribute = Attribute.getInstance(encodable);
                if (RANDOM_NUM.equals(attribute.getAttrType())) {
                    ASN1Encodable value = attribute.getAttrValues().getObjectAt(0);
                    return value instanceof ASN1BitString ? ((ASN1BitString) value).getOctets() : ASN1OctetString.getInstance(value).getOctets();
                }
            }
        }
        throw new KSException(KSErrors.NO_RANDOM, "the private key holds no random value");
    }

    public static byte[] getRandom(KSCertificate cert, ProtectedData password) {
        try {
            return getRandom(cert, password.getData());
        } catch (KSException e) {
            return null;
        }
    }
}
