package com.dalronia.certmanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalronia.certmanager.FingerprintCertManager.OPERATION;
import com.selvetra.ks.KSCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

/**
 * Checks the manager's status-code API under Robolectric: init() results, registration and removal
 * with or without a touch, the list's handling of expired certificates, the signing, random-value
 * and public-key requests, auto-sign, cancelling, and where feedback goes. setUp gives every test
 * a fresh keystore provider, a sensor with a finger enrolled, a valid certificate "a" whose key is
 * under PASSWORD, and a manager whose init() returned 0 and that reports to the shared Recorder.
 * Work that needs a fingerprint finishes only when the test calls sensor.authenticationSucceeds()
 * or authenticationFails(), so the assertions around those calls show what happens before and
 * after the touch.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintCertManagerTest {
    private static final byte[] DATA = "서명할 원문".getBytes(UTF_8);
    /**
     * Ten bytes written into each test key; getRandom must hand back exactly these.
     */
    private static final byte[] RANDOM = {11, 22, 33, 44, 55, 66, 77, 88, 99, 110};
    private static final String PASSWORD = "user1234!";

    private Application app;
    private ShadowFingerprintManager sensor;
    private FingerprintCertManager fcm;
    private final Recorder callback = new Recorder();
    private KSCertificate cert;

    /** What the manager hands its Callback. */
    static class Recorder implements FingerprintCertManager.Callback {
        /**
         * events keeps the order of every callback as text; operation, length and data hold only
         * the latest success, so a test clears data before a request to tell a new result from an
         * old one.
         */
        final List<String> events = new ArrayList<>();
        OPERATION operation;
        int length;
        byte[] data;

        public void onAuthenticationError(int errMsgId, CharSequence errString) { events.add("error " + errMsgId + " " + errString); }
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) { events.add("help " + helpMsgId + " " + helpString); }
        public void onAuthenticationFailed() { events.add("failed"); }
        public void onAuthenticationSucceeded(OPERATION operation, int length, byte[] data) {
            events.add("succeeded " + operation);
            this.operation = operation;
            this.length = length;
            this.data = data;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sensor = TestCertificates.host(app);
        cert = certificate("a", false);
        fcm = new FingerprintCertManager(app);
        assertEquals(0, fcm.init());
        fcm.setFingerprintCertManagerCallback(callback);
    }

    private KSCertificate certificate(String name, boolean expired) throws Exception {
        return TestCertificates.make(new File(app.getCacheDir(), name), "홍길동 " + name, PASSWORD, RANDOM, expired);
    }

    /** Registers the certificate now and returns it as the manager lists it. */
    private KSCertificate register(KSCertificate certificate) {
        // addFingerprint with false must return 0 without a touch; the certificate is then looked
        // up by subject because later calls must use the manager's listed copy, not the file the
        // test made.
        assertEquals(0, fcm.addFingerprint(certificate, TestCertificates.password(PASSWORD), false));
        return TestCertificates.listed(fcm.getCertifcateList(), certificate);
    }

    @Test
    public void init_writesTheEncryptedPassword_andReportsAMissingSensorOrFinger() {
        String dataDir = app.getApplicationInfo().dataDir;
        // After setUp's init(), the app's data directory must hold the encrypted password file of
        // at least 144 bytes and an IV file of exactly 16.
        assertTrue(new File(dataDir, "DalroNiaFingerprint.key").length() >= 144);
        File iv = new File(dataDir, "DalroNiaFingerprint.iv");
        assertEquals(16, iv.length());

        // Replacing the IV file with a directory makes writing a new IV fail, and a fresh
        // manager's init() must then report -3.
        assertTrue(iv.delete() && iv.mkdir()); // the new IV cannot be written
        assertEquals(-3, new FingerprintCertManager(app).init());

        sensor.setHasEnrolledFingerprints(false);
        FingerprintCertManager noFinger = new FingerprintCertManager(app);
        assertEquals(FingerprintCertManager.ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.getErrorCode(), noFinger.init());
        // A second init() must give the same code and leave it as the last error.
        assertEquals(noFinger.init(), noFinger.getLastErrorCode());
        assertTrue(noFinger.getLastErrorString().contains("ERROR_NO_ENROLLED_FINGERPRINT"));

        // Enrolled fingerprints are still off here, yet ERROR_NO_HARDWARE is expected, so a
        // missing sensor has to be reported ahead of a missing finger.
        sensor.setIsHardwareDetected(false);
        FingerprintCertManager noSensor = new FingerprintCertManager(app);
        assertEquals(FingerprintCertManager.ERRORCODE.ERROR_NO_HARDWARE.getErrorCode(), noSensor.init());
        assertTrue(noSensor.getLastErrorString().contains("ERROR_NO_HARDWARE"));

        // Without the keystore provider init() must fail with the loading error; the next setUp
        // installs the provider again through TestCertificates.host.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        assertEquals(FingerprintCertManager.ERRORCODE.ERROR_KEYSTORE_LOADING.getErrorCode(), new FingerprintCertManager(app).init());
    }

    @Test
    public void init_laterManagerReusesTheStoredPassword() throws Exception {
        // The setUp manager registers the certificate and a second manager that only ran init()
        // must sign with it, so the stored password has to carry over from one instance to the
        // next.
        KSCertificate stored = register(cert);
        FingerprintCertManager later = new FingerprintCertManager(app);
        assertEquals(0, later.init());
        later.setFingerprintCertManagerCallback(callback);
        later.koscomSign(stored, DATA);
        sensor.authenticationSucceeds();
        assertTrue(TestCertificates.verifies(cert, DATA, callback.data));
    }

    @Test
    public void addFingerprint_registersUnderTheUserPasswordOnly() throws Exception {
        // Any negative code counts as failure; nothing may be stored under a wrong password.
        assertTrue(fcm.addFingerprint(cert, TestCertificates.password("wrong"), false) < 0);
        assertEquals(0, fcm.count());

        register(cert);
        assertEquals(1, fcm.count());
    }

    @Test
    public void addFingerprint_withFingerprintRegistersAfterTheTouch() throws Exception {
        // With true the call returns 0 at once but registers nothing until the touch; the success
        // then reports REGIST_CERT with length 0.
        assertEquals(0, fcm.addFingerprint(cert, TestCertificates.password(PASSWORD), true));
        assertEquals(0, fcm.count());
        sensor.authenticationSucceeds();
        assertEquals(OPERATION.REGIST_CERT, callback.operation);
        assertEquals(0, callback.length);
        assertEquals(1, fcm.count());
    }

    @Test
    public void getCertifcateList_leavesExpiredOut() throws Exception {
        register(cert);
        register(certificate("b", false));
        // The expired certificate's result is ignored; what matters is that count() stays at 2 and
        // no listed subject contains "old".
        fcm.addFingerprint(certificate("old", true), TestCertificates.password(PASSWORD), false);
        assertEquals(2, fcm.count());
        for (KSCertificate listed : fcm.getCertifcateList()) {
            assertTrue(!listed.getSubjectDn().contains("old"));
        }
    }

    @Test
    public void deleteFingerprint_nowAndAfterAFingerprint() throws Exception {
        assertEquals(0, fcm.deleteFingerprint(register(cert), false));
        assertEquals(0, fcm.count());

        // With true the certificate stays listed until the touch, after which DELETE_CERT is
        // reported and the count falls to 0.
        fcm.deleteFingerprint(register(cert), true);
        assertEquals(1, fcm.count());
        sensor.authenticationSucceeds();
        assertEquals(OPERATION.DELETE_CERT, callback.operation);
        assertEquals(0, fcm.count());
    }

    @Test
    public void sign_afterAFingerprintGivesVerifyingSignatures() throws Exception {
        KSCertificate stored = register(cert);
        // Eight requests in pairs, each call followed by its _NonAuto form; i / 2 picks the
        // operation, so i = 5, the CMS _NonAuto call, expects operations[2], CMS_SIGN.
        Runnable[] calls = {
                () -> fcm.koscomSign(stored, DATA), () -> fcm.koscomSign_NonAuto(stored, DATA),
                () -> fcm.koscomBriefSign(stored, DATA), () -> fcm.koscomBriefSign_NonAuto(stored, DATA),
                () -> fcm.CMSSign(stored, DATA), () -> fcm.CMSSign_NonAuto(stored, DATA),
                () -> fcm.CMSBriefSign(stored, DATA), () -> fcm.CMSBriefSign_NonAuto(stored, DATA)};
        OPERATION[] operations = {OPERATION.KOSCOM_SIGN, OPERATION.KOSCOM_BRIEF_SIGN, OPERATION.CMS_SIGN, OPERATION.CMS_BRIEF_SIGN};
        for (int i = 0; i < calls.length; i++) {
            // Cleared so the null check proves no result arrives before the touch.
            callback.data = null;
            calls[i].run();
            assertNull(callback.data);
            sensor.authenticationSucceeds();
            assertEquals(operations[i / 2], callback.operation);
            // The reported length must match the bytes handed over.
            assertEquals(callback.data.length, callback.length);
            // Indexes 0 to 3 are plain signatures that must verify over DATA; from 4 on the CMS
            // result must verify and carry one certificate for i = 4 and 5 and none for the brief
            // forms at 6 and 7.
            if (i < 4) {
                assertTrue(TestCertificates.verifies(cert, DATA, callback.data));
            } else {
                assertEquals(i < 6 ? 1 : 0, TestCertificates.cmsCertificates(cert, DATA, callback.data));
            }
        }
    }

    @Test
    public void sign_withAKeyNotUnderTheStoredPasswordReportsTheError() {
        // cert was never registered, so its key is still under the user password rather than the
        // one the manager stores; after the touch there must be no data and a negative length
        // equal to getLastErrorCode().
        fcm.koscomSign(cert, DATA); // not registered: its key is under the user password
        sensor.authenticationSucceeds();
        assertNull(callback.data);
        assertTrue(callback.length < 0);
        assertEquals(callback.length, fcm.getLastErrorCode());

        fcm.koscomBriefSign(cert, DATA);
        sensor.authenticationSucceeds();
        assertEquals(OPERATION.KOSCOM_BRIEF_SIGN, callback.operation);
        // The brief form must report exactly -3003 in the length for the same cause.
        assertEquals(-3003, callback.length);
        assertNull(callback.data);
    }

    @Test
    public void sign_failedFingerprintSignsNothing() throws Exception {
        fcm.koscomSign(register(cert), DATA);
        sensor.authenticationFails();
        // A rejected finger must produce the "failed" event only, with no success.
        assertEquals(List.of("failed"), callback.events);
    }

    @Test
    public void autoSign_skipsTheFingerprintWhileTheIntervalRuns() throws Exception {
        KSCertificate first = register(cert);
        KSCertificate second = register(certificate("b", false));
        fcm.setAutoSign(true);
        // Auto-sign is on with an interval of 60, but no fingerprint has been given yet, so the
        // _Auto call must return null instead of signing.
        fcm.setAutoSignInterval(60);
        assertNull(fcm.koscomSign_Auto(first, DATA));

        // With auto-sign on this request still waits: nothing reaches the callback before the
        // touch, and after it the interval has time left.
        fcm.koscomSign(first, DATA);
        assertTrue(callback.events.isEmpty());
        sensor.authenticationSucceeds();
        assertTrue(fcm.getRemainTimeOfAutoSignInterval() > 0);

        // The _Auto calls now sign synchronously and return the bytes, and they do so for second,
        // a certificate not used in the touch, so the running interval is not tied to one
        // certificate.
        assertTrue(TestCertificates.verifies(second, DATA, fcm.koscomSign_Auto(second, DATA)));
        assertTrue(TestCertificates.verifies(second, DATA, fcm.koscomBriefSign_Auto(second, DATA)));
        assertEquals(1, TestCertificates.cmsCertificates(second, DATA, fcm.CMSSign_Auto(second, DATA)));
        assertEquals(0, TestCertificates.cmsCertificates(second, DATA, fcm.CMSBriefSign_Auto(second, DATA)));
        // A regular request during the interval delivers its CMS result to the callback without
        // any touch.
        fcm.CMSSign(first, DATA); // no touch on the sensor
        assertEquals(1, TestCertificates.cmsCertificates(first, DATA, callback.data));

        fcm.setAutoSign(false);
        assertNull(fcm.koscomSign_Auto(first, DATA));
        // Turning auto-sign off makes _Auto return null again and the remaining time read -1.
        assertEquals(-1, fcm.getRemainTimeOfAutoSignInterval());
    }

    @Test
    public void getRandom_givesTheKeysRandomValue() throws Exception {
        fcm.getRandom(register(cert));
        sensor.authenticationSucceeds();
        assertEquals(OPERATION.GET_RANDOM, callback.operation);
        assertArrayEquals(RANDOM, callback.data);
    }

    @Test
    public void getPublicKey_givesTheCertificatesKey() throws Exception {
        // getPublicKey returns at once, without a touch, and must equal the encoded key read from
        // the certificate file.
        assertArrayEquals(TestCertificates.publicKey(cert), fcm.getPublicKey(register(cert)));
    }

    @Test
    public void cancelFingerprintAuthentication_signsNothing() throws Exception {
        fcm.koscomSign(register(cert), DATA);
        fcm.cancelFingerprintAuthentication();
        // After the cancel the shadow sensor has no request to complete, so it throws
        // IllegalStateException and the callback sees nothing.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        assertTrue(callback.events.isEmpty());
    }

    @Test
    public void feedback_goesToTheCallbackElseToAToastOrTheLog() throws Exception {
        // Calling the manager's own handlers directly must pass both messages to the Callback in
        // order.
        fcm.onAuthenticationError(5, "취소됨");
        fcm.onAuthenticationHelp(1, "다시 대세요");
        assertEquals(List.of("error 5 취소됨", "help 1 다시 대세요"), callback.events);

        KSCertificate stored = register(cert);
        // quiet gets no Callback, so each step of its request must appear as a toast instead: a
        // prompt when the request starts, the failure, then the operation's name followed by "
        // completed." on success.
        FingerprintCertManager quiet = new FingerprintCertManager(app);
        quiet.init();
        quiet.koscomSign(stored, DATA);
        assertEquals("Scan fingerprint now!!", ShadowToast.getTextOfLatestToast());
        sensor.authenticationFails();
        assertEquals("onAuthenticationFailed", ShadowToast.getTextOfLatestToast());
        sensor.authenticationSucceeds();
        assertEquals("KOSCOM_SIGN completed.", ShadowToast.getTextOfLatestToast());

        // reset clears the shadow's toast count, so the count of 0 after showToast(false) covers
        // the whole second request.
        ShadowToast.reset();
        quiet.showToast(false);
        quiet.koscomSign(stored, DATA);
        sensor.authenticationFails();
        sensor.authenticationSucceeds();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void biometricCallbackV28_handsResultsToTheManager() throws Exception {
        // The wrapper's success must finish the pending brief signature even with a null prompt
        // result, and its error and failure must then reach the Callback in that order.
        BiometricCallbackV28 biometric = new BiometricCallbackV28(fcm);
        fcm.koscomBriefSign(register(cert), DATA);
        biometric.onAuthenticationSucceeded(null); // the callback does not read the prompt's result
        assertTrue(TestCertificates.verifies(cert, DATA, callback.data));
        biometric.onAuthenticationError(7, "잠김");
        biometric.onAuthenticationFailed();
        assertEquals(List.of("succeeded KOSCOM_BRIEF_SIGN", "error 7 잠김", "failed"), callback.events);
    }
}
