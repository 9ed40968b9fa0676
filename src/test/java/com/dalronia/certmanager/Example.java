/*
 * Runs the manager end to end the way a host app would: it prepares a shadow fingerprint sensor
 * and a fresh keystore provider, writes a password-protected self-signed certificate, registers it
 * with the manager, then asks for a plain signature, a CMS signature and the key's random value.
 * Each request waits for a touch, which the shadow sensor delivers with authenticationSucceeds().
 * The shared callback stores the operation, length and bytes in last, and the print after each
 * touch reads them. Results are printed, not asserted.
 */
package com.dalronia.certmanager;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Application;

import com.dalronia.securedata.SecureData;
import com.selvetra.ks.KSCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.util.Arrays;

/**
 * The library used as an app would use it: mvn -B test -Dtest=Example. The host's part (sensor,
 * keystore, a certificate from the user's KS library) is played first.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // the host's part
        Application app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = TestCertificates.host(app);
        byte[] random = "random-of-key".getBytes(UTF_8);
        // The same bytes go into the key file here and are compared at the end with what getRandom
        // reports; false makes the certificate valid now, since the manager's list leaves expired
        // ones out.
        KSCertificate userCert = TestCertificates.make(new File(app.getCacheDir(), "npki"), "홍길동", "user1234!", random, false);
        byte[] data = "이체 100,000원".getBytes(UTF_8);

        // the app's part
        FingerprintCertManager fcm = new FingerprintCertManager(app);
        System.out.println("init() = " + fcm.init());
        // Slots 0 to 2 hold the operation, the length and the result of the latest success; each
        // print below reads them right after the touch that produced them.
        final Object[] last = new Object[3];
        fcm.setFingerprintCertManagerCallback(new FingerprintCertManager.Callback() {
            public void onAuthenticationError(int errMsgId, CharSequence errString) { System.out.println("error " + errMsgId + ": " + errString); }
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) { System.out.println("help: " + helpString); }
            public void onAuthenticationFailed() { System.out.println("fingerprint not recognised"); }
            public void onAuthenticationSucceeded(FingerprintCertManager.OPERATION operation, int length, byte[] result) {
                last[0] = operation;
                last[1] = length;
                last[2] = result;
            }
        });
        // false registers at once, without a touch, so the list below already holds the
        // certificate.
        System.out.println("addFingerprint(cert, password, false) = " + fcm.addFingerprint(userCert, new SecureData("user1234!".getBytes(UTF_8)), false));
        // Index 0 is the only entry; the manager's own copy is used from here on, not userCert.
        KSCertificate cert = fcm.getCertifcateList().get(0);
        System.out.println("getCertifcateList() = [" + cert.getSubjectDn() + "], count() = " + fcm.count());

        fcm.koscomSign(cert, data);
        sensor.authenticationSucceeds(); // the finger on the sensor
        System.out.println(last[0] + ": length " + last[1] + ", verifies: " + TestCertificates.verifies(cert, data, (byte[]) last[2]));

        fcm.CMSSign(cert, data);
        sensor.authenticationSucceeds();
        System.out.println(last[0] + ": length " + last[1] + ", verifies with "
                + TestCertificates.cmsCertificates(cert, data, (byte[]) last[2]) + " certificate(s) inside");

        fcm.getRandom(cert);
        sensor.authenticationSucceeds();
        System.out.println(last[0] + ": length " + last[1] + ", the key's random value: " + Arrays.equals(random, (byte[]) last[2]));

        System.out.println("deleteFingerprint(cert, false) = " + fcm.deleteFingerprint(cert, false) + ", count() = " + fcm.count());
    }
}
