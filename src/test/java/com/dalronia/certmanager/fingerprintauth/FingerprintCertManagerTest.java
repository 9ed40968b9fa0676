package com.dalronia.certmanager.fingerprintauth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalronia.certmanager.TestCertificates;
import com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm;
import com.selvetra.ks.KSCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

/**
 * Checks the exception-based manager, which does its setup in the constructor and throws instead
 * of returning status codes, takes a Callback with each request and hands results over as
 * ExecutionResult. Each test gets the host from TestCertificates: a fresh keystore provider, an
 * enrolled sensor and a valid certificate whose key is under PASSWORD. A request given a callback
 * finishes only at sensor.authenticationSucceeds(), while add and delete with a null callback act
 * at once.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintCertManagerTest {
    private static final byte[] DATA = "서명할 원문".getBytes(UTF_8);
    /**
     * Eight bytes, some negative, written into each test key for getRandom to return.
     */
    private static final byte[] RANDOM = {5, 4, 3, 2, 1, 0, -1, -2};
    private static final String PASSWORD = "user1234!";

    private Application app;
    private ShadowFingerprintManager sensor;
    private FingerprintCertManager fcm;
    private final Recorder callback = new Recorder();
    private KSCertificate cert;

    /** What the manager hands its Callback; results are kept as their bytes. */
    static class Recorder implements FingerprintCertManager.Callback {
        /**
         * Events are stored as strings, a null result as the string "null", and any other result
         * as its bytes.
         */
        final List<Object> results = new ArrayList<>();

        public void onAuthenticationError(int errorCode, CharSequence errString) { results.add("error"); }
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) { results.add("help"); }
        public void onAuthenticationFailed() { results.add("failed"); }
        public void onAuthenticationSucceeded(FingerprintCertManager.ExecutionResult data) {
            results.add(data == null ? "null" : data.getBytes());
        }

        /**
         * Casts the last entry, so it throws ClassCastException if that entry is an event string,
         * "null" included.
         */
        byte[] last() {
            return (byte[]) results.get(results.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sensor = TestCertificates.host(app);
        cert = certificate("a", false);
        // No init step and no default callback; the constructor itself must leave the manager
        // ready.
        fcm = new FingerprintCertManager(app);
    }

    private KSCertificate certificate(String name, boolean expired) throws Exception {
        return TestCertificates.make(new File(app.getCacheDir(), name), "김철수 " + name, PASSWORD, RANDOM, expired);
    }

    /** Adds the certificate now and returns it as the manager lists it. */
    private KSCertificate add(KSCertificate certificate) {
        // A null callback makes the add happen at once.
        fcm.addCertificate(certificate, TestCertificates.password(PASSWORD), null);
        return TestCertificates.listed(fcm.getCertifcateList(), certificate);
    }

    @Test
    public void constructor_makesTheStore_andReportsAMissingSensorOrFinger() throws Exception {
        String dataDir = app.getApplicationInfo().dataDir;
        // Constructing the manager must create the store directory plus the password and IV files,
        // the first at least 144 bytes and the IV exactly 16.
        assertTrue(new File(dataDir, "DalroNiaFingerprint").isDirectory());
        assertTrue(new File(dataDir, "DalroNiaFingerprint.key").length() >= 144);
        assertEquals(16, new File(dataDir, "DalroNiaFingerprint.iv").length());

        KSCertificate stored = add(cert);
        // A second manager must sign with what the first stored, after a touch.
        FingerprintCertManager second = new FingerprintCertManager(app);
        second.sign(SignatureAlgorithm.KOSCOM, stored, DATA, callback);
        sensor.authenticationSucceeds();
        assertTrue(TestCertificates.verifies(cert, DATA, callback.last()));

        for (String unwritable : new String[] {"DalroNiaFingerprint.iv", "DalroNiaFingerprint.key"}) {
            File file = new File(dataDir, unwritable);
            // Each file in turn becomes a directory so it cannot be written; construction must
            // throw, and the directory is removed so the next pass starts with only one unwritable
            // file.
            assertTrue(file.delete() && file.mkdir());
            assertThrows(unwritable, KoscomFingerprintAuthException.class, () -> new FingerprintCertManager(app));
            assertTrue(file.delete());
        }

        sensor.setHasEnrolledFingerprints(false);
        assertEquals(FingerprintCertManager.ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.getErrorCode(),
                assertThrows(KoscomFingerprintAuthException.class, () -> new FingerprintCertManager(app)).getErrorCode());
        // Both sensor flags are off here and the hardware error is expected, so a missing sensor
        // is reported first; both are then restored so the keystore error is the only cause left.
        sensor.setIsHardwareDetected(false);
        assertEquals(FingerprintCertManager.ERRORCODE.ERROR_NO_HARDWARE.getErrorCode(),
                assertThrows(KoscomFingerprintAuthException.class, () -> new FingerprintCertManager(app)).getErrorCode());
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        assertEquals(FingerprintCertManager.ERRORCODE.ERROR_KEYSTORE_LOADING.getErrorCode(),
                assertThrows(KoscomFingerprintAuthException.class, () -> new FingerprintCertManager(app)).getErrorCode());
    }

    @Test
    public void addCertificate_nowOrAfterAFingerprint() throws Exception {
        add(cert);
        assertEquals(1, fcm.count());

        // Given a callback, the add waits for the touch, so the count moves from 1 to 2 only after
        // it.
        fcm.addCertificate(certificate("b", false), TestCertificates.password(PASSWORD), callback);
        assertEquals(1, fcm.count());
        sensor.authenticationSucceeds();
        assertEquals(2, fcm.count());
    }

    @Test
    public void addCertificate_wrongPasswordStoresNothing() throws Exception {
        // Without a callback a wrong password must throw with a negative code.
        KoscomFingerprintAuthException thrown = assertThrows(KoscomFingerprintAuthException.class,
                () -> fcm.addCertificate(cert, TestCertificates.password("wrong"), null));
        assertTrue(thrown.getErrorCode() < 0);

        fcm.addCertificate(cert, TestCertificates.password("wrong"), callback);
        sensor.authenticationSucceeds();
        // With a callback the same failure arrives after the touch as a null result, the thrown
        // code is kept as the last error, and nothing is stored.
        assertEquals(List.of("null"), callback.results);
        assertEquals(thrown.getErrorCode(), fcm.getLastErrorCode());
        assertEquals(0, fcm.count());
    }

    @Test
    public void getCertifcateList_leavesExpiredOut() throws Exception {
        add(cert);
        // The expired certificate must not show up: the count stays 1 and the only entry is cert.
        fcm.addCertificate(certificate("old", true), TestCertificates.password(PASSWORD), null);
        assertEquals(1, fcm.count());
        assertEquals(cert.getSubjectDn(), fcm.getCertifcateList().get(0).getSubjectDn());
    }

    @Test
    public void deleteCertificate_nowAndAfterAFingerprint() throws Exception {
        fcm.deleteCertificate(add(cert), null);
        assertEquals(0, fcm.count());

        fcm.deleteCertificate(add(cert), callback);
        assertEquals(1, fcm.count());
        sensor.authenticationSucceeds();
        assertEquals(0, fcm.count());
    }

    @Test
    public void sign_eachAlgorithmVerifies_twiceInARow() throws Exception {
        KSCertificate stored = add(cert);
        // Two rounds show a request can follow a completed one of every kind; plain algorithms
        // must verify directly, and CMS results must carry one certificate for CMS and none for
        // every other algorithm.
        for (int round = 0; round < 2; round++) {
            for (SignatureAlgorithm algorithm : SignatureAlgorithm.values()) {
                fcm.sign(algorithm, stored, DATA, callback);
                sensor.authenticationSucceeds();
                switch (algorithm) {
                    case KOSCOM:
                    case KOSCOM_BRIEF:
                        assertTrue(algorithm.name(), TestCertificates.verifies(cert, DATA, callback.last()));
                        break;
                    default:
                        assertEquals(algorithm.name(), algorithm == SignatureAlgorithm.CMS ? 1 : 0,
                                TestCertificates.cmsCertificates(cert, DATA, callback.last()));
                }
            }
        }
    }

    @Test
    public void sign_failureGivesANullResultAndTheLastError() {
        fcm.sign(SignatureAlgorithm.KOSCOM, cert, DATA, callback); // not added: its key is under the user password
        sensor.authenticationSucceeds();
        // A failed plain signature must give a null ExecutionResult, recorded as "null", and a
        // negative last error whose text contains that code.
        assertEquals(List.of("null"), callback.results);
        assertTrue(fcm.getLastErrorCode() < 0);
        assertTrue(fcm.getLastErrorString().contains(String.valueOf(fcm.getLastErrorCode())));

        fcm.sign(SignatureAlgorithm.KOSCOM_BRIEF, cert, DATA, callback);
        sensor.authenticationSucceeds();
        // last() returns null only when the stored element itself is null, so this failure must
        // hand over a result whose bytes are null, not a null result.
        assertNull(callback.last());
    }

    @Test
    public void getRandom_givesTheKeysRandomValue() throws Exception {
        fcm.getRandom(add(cert), callback);
        sensor.authenticationSucceeds();
        assertArrayEquals(RANDOM, callback.last());
    }

    @Test
    public void autoAuthentication_signsWithoutAFingerprintWhileTheIntervalRuns() throws Exception {
        KSCertificate stored = add(cert);
        // With auto-authentication off signWithoutAuth still needs a touch: the first request
        // yields one result after it, and the second adds nothing without one.
        fcm.signWithoutAuth(SignatureAlgorithm.KOSCOM, stored, DATA, callback);
        sensor.authenticationSucceeds();
        fcm.signWithoutAuth(SignatureAlgorithm.KOSCOM, stored, DATA, callback);
        assertEquals(1, callback.results.size()); // off: every signature asks for a fingerprint

        fcm.setAutoAuthentication(true);
        fcm.setAutoAuthenticationInterval(60);
        // A negative interval is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> fcm.setAutoAuthenticationInterval(-1));
        // Even with auto-authentication on, this request waits for a touch; one touch adds one
        // result and leaves positive remaining time.
        fcm.signWithoutAuth(SignatureAlgorithm.KOSCOM, stored, DATA, callback);
        assertEquals(1, callback.results.size());
        sensor.authenticationSucceeds();
        assertTrue(fcm.getRemainTimeOfAutoAuthentication() > 0);

        // Within the interval a CMS_BRIEF request completes at once, bringing the results to 3,
        // with no certificate in the CMS data.
        fcm.signWithoutAuth(SignatureAlgorithm.CMS_BRIEF, stored, DATA, callback);
        assertEquals(3, callback.results.size());
        assertEquals(0, TestCertificates.cmsCertificates(cert, DATA, callback.last()));
    }

    @Test
    public void getPublicKeyAndCancelAuthentication() throws Exception {
        KSCertificate stored = add(cert);
        assertArrayEquals(TestCertificates.publicKey(cert), fcm.getPublicKey(stored));

        fcm.sign(SignatureAlgorithm.KOSCOM, stored, DATA, callback);
        fcm.cancelAuthentication();
        // The cancel leaves the shadow sensor nothing pending, so it throws and no result is
        // recorded; the next request must still work normally.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        assertTrue(callback.results.isEmpty());

        fcm.sign(SignatureAlgorithm.KOSCOM, stored, DATA, callback); // a new request after the cancel
        sensor.authenticationSucceeds();
        assertTrue(TestCertificates.verifies(cert, DATA, callback.last()));
    }
}
