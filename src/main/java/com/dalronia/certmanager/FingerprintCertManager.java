/*
 * Holds one app-wide random certificate password and puts certificate storage, deletion and
 * signing behind fingerprint authentication. init loads the Android keystore and checks the
 * sensor. It then either decrypts the stored password file with the AES master key, or regenerates
 * the key, the IV file and the password. The decrypted password stays in mSecureCertPassword. Each
 * asynchronous request saves its operation, certificate and data in shared fields and starts
 * authentication. onAuthenticationSucceeded then runs that saved operation with the password and
 * reports through Callback, or through a toast or log. The auto-sign fields let signing skip the
 * sensor for a set number of seconds after the last authentication or signature.
 */
package com.dalronia.certmanager;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSSign;
import com.dalronia.securedata.ProtectedData;
import com.dalronia.securedata.SecureData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.util.Random;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Extends the framework authentication callback so that `this` can be handed straight to
 * FingerprintManager.authenticate, and the four overrides below receive the sensor results.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintCertManager extends FingerprintManager.AuthenticationCallback {
    private static final String TAG = "FingerprintCertManager";

    // DalroNiaSDK ErrorCode는 "-5000"번대
    private static final int CLASSCODE = 5000;
    /**
     * Codes come from ordinal(), so inserting or reordering a constant shifts the numeric code of
     * every constant after it.
     */
    public enum ERRORCODE {
        ERROR_KEYSTORE_LOADING,
        ERROR_API_LEVEL_UNDER_23,
        ERROR_GET_FINGERPRINT_MANAGER,
        ERROR_NO_HARDWARE,
        ERROR_NO_ENROLLED_FINGERPRINT,
        ERROR_NO_HARDWARE_OR_NO_FINGERPRINT,
        ERROR_SAVECERTANDKEY_TO_APP,
        ERROR_GET_CERTANDKEY_IN_APP,
        ERROR_FINGERPRINT_AUTHENTICATION,
        ERROR_CHANGEPWD_IN_APP,
        ERROR_REGIST_CERTIFICATE,
        ERROR_GET_RANDOM;

        /**
         * Negates CLASSCODE plus ordinal plus one: ERROR_KEYSTORE_LOADING (ordinal 0) gives -5001
         * and ERROR_GET_RANDOM (ordinal 11) gives -5012.
         */
        public int getErrorCode() {
            return -1 * (CLASSCODE+this.ordinal()+1);
        }
    };

    private String mCertFolderPath = ""; // 아래와 같은 폴더명: /data/data/(앱패키지명)/DalroNiaFingerprint
    private static final String KEY_STORE_ALIAS = "DalroNiaFingerprint";
    private static final String ENCRYPTED_CERT_PASSWORD_FILE_NAME = KEY_STORE_ALIAS+".key";
    private static final String IV_FILE_NAME = KEY_STORE_ALIAS+".iv";
    /**
     * The same label names the folder checked by existFingerprintCertFolder and the folder that
     * the loader and manager calls read and write, so they must stay equal.
     */
    private static final String CERT_STORAGE_FOLDER_LABEL = KEY_STORE_ALIAS;
    /**
     * Sixteen bytes is used both as the IV length and, times 8, as the 128-bit AES key size.
     */
    private static final int AES128_PADDING_LENGTH = 16;
    /**
     * Bounds for the random password length in remakeAll; the result falls between 144 and 271
     * bytes, since nextInt excludes its bound.
     */
    private static final int FILE_SIZE_MIN = 144;
    private static final int FILE_SIZE_MAX = 272;
    private String mPasswordFilePath = ""; // 아래와 같은 파일명: /data/data/(앱패키지명)/DalroNiaFingerprint.key
    private String mIVFilePath = ""; // 아래와 같은 파일명: /data/data/(앱패키지명)/DalroNiaFingerprint.iv
    /**
     * Created in init; feeds the IV bytes, the password length and the password bytes in
     * remakeAll, and also overwrites the encrypted buffer.
     */
    private Random mRandom;
    /**
     * Only consulted when no Callback is set, to choose between a toast and a log line.
     */
    private Boolean mShowToast = true;

    /**
     * Tells onAuthenticationSucceeded which pending action to carry out once authentication passes
     * or is skipped.
     */
    public enum OPERATION {
        KOSCOM_SIGN,
        KOSCOM_BRIEF_SIGN,
        CMS_SIGN,
        CMS_BRIEF_SIGN,
        DELETE_CERT,
        REGIST_CERT,
        GET_RANDOM
    }

    // fingerprint에 대한 지문인식 작업 전반에 걸쳐 사용할 멤버변수들
    private OPERATION mOPERATION;
    /**
     * Only one request can be pending: a new request made before the previous authentication
     * finishes overwrites these fields, and the callback runs the newer request.
     */
    private KSCertificate mKSCertificate = null;
    private byte[] mData = null; // koscomBriefSign, koscomSign, CMSBriefSign, CMSSign과 공유함.
    private Context mContext = null;
    private KeyStore mKeyStore = null;
    private IvParameterSpec mIvParameterSpec = null;
    /**
     * Set only in remakeAll, where it encrypts the freshly generated password.
     */
    private Cipher mMasterEncryptCipher = null;
    private Cipher mMasterDecryptCipher = null;
    /**
     * Filled either by existSecretKeyEntryInKeyStore or by remakeAll; existFiles needs it already
     * set.
     */
    private SecretKey mMasterSecretKey = null;
    private FingerprintManager mFingerprintManager = null;
    /**
     * Every certificate saved by saveCertAndKey is re-protected with this password, and all
     * signing calls pass it.
     */
    private ProtectedData mSecureCertPassword = null;
    /**
     * Holds the caller's current certificate password only between saveCertAndKeyWithFingerprint
     * and the REGIST_CERT branch of the success callback.
     */
    private ProtectedData mUserInputCertPassword = null;
    /**
     * Refers only to the latest authentication; each start replaces it, so cancel affects just the
     * most recent request.
     */
    private CancellationSignal mCancellationSignal = null;
    private boolean mAutoSign = false;
    private int mAutoSignInterval = 0; // (unit: second)
    private long mLastSignTime; // (unit: millisecond)
    /**
     * Set true in onAuthenticationSucceeded; cleared by setAutoSign and setAutoSignInterval, which
     * forces the next sign to ask for a fingerprint.
     */
    private boolean mFingerprintAuthenticated = false;

    // interface로 개발자가 실행한 함수가 동기적이지 않고 비동기로 실행한 처리를 받아보기 위함
    public interface  Callback {
        void onAuthenticationError(int errMsgId, CharSequence errString);
        void onAuthenticationHelp(int helpMsgId, CharSequence helpString);
        void onAuthenticationFailed();
        /**
         * The int slot carries the result length, a negative error code, or the return value of
         * delete or register, depending on the operation.
         */
        void onAuthenticationSucceeded(OPERATION operation, int sign_length, byte[] sign_data);
    }
    /**
     * When null, every outcome is shown as a toast or logged instead.
     */
    private Callback mCallback = null;

    public void setFingerprintCertManagerCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Becomes true only at the very end of a fully successful init, so a failed init can be
     * retried.
     */
    private boolean initialized;
    /**
     * Several failure paths set only the string and leave the previous code in place.
     */
    private String mLastErrorString;
    private int mLastErrorCode;

    public String getLastErrorString(){return mLastErrorString;}
    public int getLastErrorCode(){return mLastErrorCode;}

    /**
     * Only stores the context and clears error state; the keystore, sensor and password setup all
     * happen in init.
     */
    public FingerprintCertManager(final Context context) {
        mContext = context;
        mLastErrorString = "";
        mLastErrorCode = 0;
        initialized = false;
    }

    /**
     * Returns 0 on success or a negative code, also kept in mLastErrorCode. A second call after
     * success does nothing.
     */
    public int init() {
        if(initialized) {
            Log.v(TAG,"FCM is already initialized.");
            return 0;
        }

        // All three paths sit directly under the app's private data directory.
        mCertFolderPath = mContext.getApplicationInfo().dataDir + "/" + CERT_STORAGE_FOLDER_LABEL;
        mPasswordFilePath = mContext.getApplicationInfo().dataDir + "/" + ENCRYPTED_CERT_PASSWORD_FILE_NAME; // auto-gen key
        mIVFilePath = mContext.getApplicationInfo().dataDir + "/" + IV_FILE_NAME; // auto-gen key
        mRandom = new SecureRandom();
        // An empty placeholder, replaced by existFiles or remakeAll with the real password.
        mSecureCertPassword = new SecureData();

        /************************************************
         * load java-keystore
         ************************************************/
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore takes a null load parameter; loading is needed before any
            // getEntry call.
            mKeyStore.load(null);
        } catch (Exception e) {
            mLastErrorString = "키스토어 로딩에 실패했습니다 : " + ERRORCODE.ERROR_KEYSTORE_LOADING.name();
            mLastErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING.getErrorCode();
            return mLastErrorCode;
        }

        try {
            /*********************************************
             * get FingerprintManager 주의) API level 23(Marshmallow) 이상
             *********************************************/
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mLastErrorString = "API Level 23이상(마쉬멜로우)만 지원합니다 : " + ERRORCODE.ERROR_API_LEVEL_UNDER_23.name();
                mLastErrorCode = ERRORCODE.ERROR_API_LEVEL_UNDER_23.getErrorCode();
                return mLastErrorCode;
            }
            // Even above API 23 the service can be missing, so a null result is treated as an
            // error.
            mFingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
            if (mFingerprintManager == null) {
                mLastErrorString = "시스템서비스에서 FingerprintManager를 받을 수 없습니다 : " + ERRORCODE.ERROR_GET_FINGERPRINT_MANAGER.name();
                mLastErrorCode = ERRORCODE.ERROR_GET_FINGERPRINT_MANAGER.getErrorCode();
                return mLastErrorCode;
            }
            if (!mFingerprintManager.isHardwareDetected()) {
                mLastErrorString = "기기에 등록된 지문인식장치가 없습니다 : " + ERRORCODE.ERROR_NO_HARDWARE.name();
                mLastErrorCode = ERRORCODE.ERROR_NO_HARDWARE.getErrorCode();
                return mLastErrorCode;
            }
            // A sensor with no enrolled finger cannot authenticate, so init stops here.
            if (!mFingerprintManager.hasEnrolledFingerprints()) {
                mLastErrorString = "기기에 등록된 지문이 없습니다 : " + ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.name();
                mLastErrorCode = ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.getErrorCode();
                return mLastErrorCode;
            }

            int result = 0;
            // The order matters because existSecretKeyEntryInKeyStore sets mMasterSecretKey, which
            // existFiles then uses to decrypt. When both the key and the decryptable files exist,
            // only the folder is ensured; any other outcome regenerates everything.
            if (existSecretKeyEntryInKeyStore()) {
                if (existFiles()) {
                    if (!existFingerprintCertFolder()) {
                        makeFingerprintCertFolder();
                    }
                } else {
                    // Regeneration creates a new random password, so certificates already
                    // re-protected with an earlier password no longer open with
                    // mSecureCertPassword.
                    result = remakeAll();
                }
            } else {
                result = remakeAll();
            }
            // remakeAll returns -1, -2 or -3 and has already set the matching message.
            if (result < 0) {
                mLastErrorCode = result;
                return mLastErrorCode;
            }


        } catch (SecurityException se) {
            // A SecurityException here comes from the sensor calls, typically when the fingerprint
            // permission is not granted.
            se.printStackTrace();
            mLastErrorString = "지문장치가 없거나 등록된 지문이 없습니다 : " + ERRORCODE.ERROR_NO_HARDWARE_OR_NO_FINGERPRINT.name();
            mLastErrorCode = ERRORCODE.ERROR_NO_HARDWARE_OR_NO_FINGERPRINT.getErrorCode();
            return mLastErrorCode;
        }

        initialized = true;

        return 0;
    }

    /**
     * Affects only the no-callback case; with a Callback set, nothing is toasted.
     */
    public void showToast(Boolean flag) { mShowToast = flag; }

    /**
     * Counts only unexpired certificates and gives 0 when listing fails, so 0 does not by itself
     * mean the folder is empty.
     */
    public int count() {
        Vector<KSCertificate> certList = getCertifcateList();
        return certList == null ? 0 : certList.size();
    }

    /**
     * The fingerprint path returns 0 right away because the save only runs later, in
     * onAuthenticationSucceeded; its real result reaches the Callback.
     */
    public int addFingerprint(KSCertificate inCert, ProtectedData inPW, boolean useFingerPrintAuth) {
        if(useFingerPrintAuth) {
            saveCertAndKeyWithFingerprint(inCert, inPW);
            return 0;
        } else {
            return saveCertAndKey(inCert, inPW);
        }
    }

    /**
     * Same split as addFingerprint: 0 only means the fingerprint prompt was started, and the
     * delete result arrives through the Callback.
     */
    public int deleteFingerprint(KSCertificate inCert, boolean useFingerPrintAuth) {
        if(useFingerPrintAuth) {
            deleteCertAndKeyWithFingerprint(inCert);
            return 0;
        } else {
            return deleteCertAndKey(inCert);
        }
    }

    /**
     * Turning auto-sign on from off clears authentication, so the first sign after that always
     * asks for a fingerprint. Turning it on again while a window is still open changes nothing.
     * Turning it off clears the window and the interval.
     */
    public void setAutoSign(boolean autosign) {
        if(autosign) {
            if(!mAutoSign) {
                // 오토싸인 기능을 실행해야하는데 아직 자동싸인이 활성화가 되어있지 않은 상태. 따라서, 모두 초기화해주고 시작해야 하므로,
                mAutoSign = true;
                mFingerprintAuthenticated = false;
            } else {
                // 자동싸인이 이미 켜져있는 상태.
                if(mFingerprintAuthenticated) {
                    // 지문인식을 이미 받았으니 만료시간이 됐는지 체크해야함.
                    if(getRemainTimeOfAutoSignInterval() > 0) {
                        // 지문인식 유효시간이 넘지 않았으므로 변화시킬 사항이 아무것도 없음.
                        return;
                    } else {
                        // The window has expired, so the interval is also reset to 0; the caller
                        // must call setAutoSignInterval again before auto-sign can skip the
                        // sensor.
                        mFingerprintAuthenticated = false;
                        mAutoSignInterval = 0;
                    }
                } else {
                    // 지문인식을 아직 받지 않았으니 만료시간을 강제로라도 계산해 줄 이유가 없음. 이대로 놔둬도 됨.
                }
            }
        } else {
            // 오토싸인 기능을 꺼야 하므로 관련된 모든 변수를 초기화해줘야 함.
            mAutoSign = false;
            mFingerprintAuthenticated = false;
            mAutoSignInterval = 0;
        }
    }

    /**
     * Negative values are ignored, 0 cancels the window, and positive values are capped at one
     * day.
     */
    public void setAutoSignInterval(int second) { // unit: second
        if(second < 0) {
            // ignored -> 음수입력 무시함.
        } else if(second == 0) {
            // 자동싸인 간격을 0으로 하겠다는 것은 기존에 설정된 자동싸인간격을 취소하겠다는것임.
            mAutoSignInterval = second;
            mFingerprintAuthenticated = false;
        } else {
            // Caps at 86,400 seconds; for example, 100000 becomes 86400.
            if(second>60*60*24) second=60*60*24; // 최대 24시간까지 자동싸인 유지
            // A longer interval clears authentication so that a fresh fingerprint starts the new
            // window. A shorter one keeps it, and needFingerprintAuth compares elapsed time
            // against the new value on the next check.
            if(second > mAutoSignInterval) {
                // 자동싸인간격을 늘릴 경우에는 인터벌이 지났는지 안지났는지 여부는 상관없이 새로 자동싸인간격이 적용되는 기분이므로,
                mFingerprintAuthenticated = false; // 원래 두번째사인때부터 autosign되더라도 지문인식을 한번 강요하게끔 되어있으니,
            } else {
                // 자동싸인간격을 줄어드는 경우임. 이 경우에는 새로운 자동싸인간격이 설정되기전에 마지막으로 지문인식했던 시간이 새로운 인터벌보다 작으면 안되는데,
                // 이를 체크하여 지문인식을 강요할지 말지 결정하는 것은 boolean needFingerprintAuth() 함수내에서 처리될거니 신경안써도 됨.
            }

            mAutoSignInterval = second;
        }
    }

    /**
     * Reads the app storage folder and drops expired certificates. It returns null on failure,
     * which count turns into 0.
     */
    public Vector<KSCertificate> getCertifcateList() {
        try {
            Vector<KSCertificate> result = KSCertificateLoader.IterableToVector(KSCertificateLoader.getCertificateListfromAppWithGpki(mContext, CERT_STORAGE_FOLDER_LABEL));
            result = KSCertificateLoader.FilterByExpiredTime(result);
            return result;

        } catch (KSException e) {
            e.printStackTrace();
            mLastErrorString = "인증서 목록 추출중에 문제가 발생했습니다 : " + e.errorCode;
            mLastErrorCode = e.errorCode;
            return null;
        } catch (IOException e) {
            // This path sets only the message; mLastErrorCode keeps its previous value.
            e.printStackTrace();
            mLastErrorString = "인증서 목록 추출중에 파일입출력 문제가 발생했습니다";
            return null;
        }
    }

    /**
     * Returns false for a missing entry, an entry that is not a secret key, or any lookup error.
     * On success, the key is cached in mMasterSecretKey as a side effect.
     */
    private boolean existSecretKeyEntryInKeyStore() {
        try {
            KeyStore.Entry entry = mKeyStore.getEntry(KEY_STORE_ALIAS, null); // get master key from keystore
            if(entry == null) {
                return false;
            }
            if(!(entry instanceof KeyStore.SecretKeyEntry)) {
                return false;
            }
            mMasterSecretKey = ((KeyStore.SecretKeyEntry)entry).getSecretKey();
            return true;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            mLastErrorString = "키스토어에서 마스터키가 없거나 다른 종류이거나 가져오기에 실패했습니다.";
            return false;
        }
    }

    /**
     * Returns true only when both files read and the password decrypts. Any read or cipher
     * failure, including a key or IV that does not match the ciphertext, returns false and leads
     * init to remakeAll.
     */
    private boolean existFiles() {
        try {
            byte[] binEncryptedCertPassword = readBinFile(mPasswordFilePath); // unknown file size
            byte[] binIV = readBinFile(mIVFilePath);

            // Must be the IV written by remakeAll, which is the one the encrypt cipher actually
            // used.
            mIvParameterSpec = new IvParameterSpec(binIV);
            mMasterDecryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            mMasterDecryptCipher.init(Cipher.DECRYPT_MODE, mMasterSecretKey, mIvParameterSpec);
            byte[] decryptedCertPW = mMasterDecryptCipher.doFinal(binEncryptedCertPassword);

            // The plaintext password is moved into a SecureData so that signing calls can read it
            // later.
            mSecureCertPassword = new SecureData(decryptedCertPW); // save to secure area

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            mLastErrorString = "암호화된 인증서 패스워드 파일과 관련정보 읽어오기에 실패했습니다";
            return false;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            mLastErrorString = "복호화용 Cipher 생성에 실패 했습니다";
            return false;
        }
    }

    /**
     * A plain file with the folder's name counts as missing.
     */
    private boolean existFingerprintCertFolder() {
        File folder = new File(mCertFolderPath);
        return (folder.exists() && folder.isDirectory());
    }

    /**
     * The result of mkdirs is discarded, so 0 is returned even when the folder could not be
     * created.
     */
    private int makeFingerprintCertFolder() {
        File folder = new File(mCertFolderPath);
        folder.mkdirs(); // return ignored
        return 0;
    }

    /**
     * Rebuilds the whole vault: a new master key under the fixed alias, a new IV file, and a new
     * random password saved encrypted to the key file. Returns 0, or -1 or -2 when the new key
     * cannot be read back, or -3 on any exception.
     */
    private int remakeAll() {
        try {
            // Reloads the keystore so the entry lookup after generateKey sees the new key.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);

            // Random IV generation
            byte IV[] = new byte[AES128_PADDING_LENGTH];
            mRandom.nextBytes(IV);
            mIvParameterSpec = new IvParameterSpec(IV);

            // 해당 alias의 키가 없으므로 새로 KeyGenerator로 만들어야 함.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // setUserAuthenticationRequired : 사용자 인증 체크를 할지 말지 결정.
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_STORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).setAlgorithmParameterSpec(mIvParameterSpec).setUserAuthenticationRequired(false).setKeySize(AES128_PADDING_LENGTH * 8).build());
            // The new key requires no user authentication, so the password file can be decrypted
            // at init without a fingerprint.
            keyGenerator.generateKey();

            KeyStore.Entry entry = mKeyStore.getEntry(KEY_STORE_ALIAS, null);
            if(entry == null) {
                mLastErrorString = "마스터키 생성 후 키스토어에서 가져오기에 실패했습니다";
                return -1;
            }
            if(!(entry instanceof KeyStore.SecretKeyEntry)) {
                mLastErrorString = "읽어온 키가 대칭키 방식이 아닙니다";
                return -2;
            }
            mMasterSecretKey = ((KeyStore.SecretKeyEntry)entry).getSecretKey();

            mMasterEncryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // No IV is passed here, so the provider picks one; getIV below reads it back so that
            // decryption can use the same IV.
            mMasterEncryptCipher.init(Cipher.ENCRYPT_MODE, mMasterSecretKey);

            IV = mMasterEncryptCipher.getIV();
            // The IV is written before the password file, so existFiles later pairs this IV with
            // the ciphertext written below.
            writeBinFile(mIVFilePath, IV);

            // random password generation - every time
            int cert_pw_file_size = FILE_SIZE_MIN + mRandom.nextInt(FILE_SIZE_MAX-FILE_SIZE_MIN);
            byte[] random_cert_pw = new byte[cert_pw_file_size];
            mRandom.nextBytes(random_cert_pw); // cert_pw_file_size 크기의 랜덤 암호 생성

            byte[] encryptedKey = mMasterEncryptCipher.doFinal(random_cert_pw); // random password encryption
            mSecureCertPassword = new SecureData(random_cert_pw); // save to secure area

            writeBinFile(mPasswordFilePath, encryptedKey);
            // 파일에 쓴 암호문 버퍼를 랜덤값으로 덮어씀.
            mRandom.nextBytes(encryptedKey);

            // Re-creates the storage folder, since it may not exist after a regeneration.
            makeFingerprintCertFolder();

            return 0;

        } catch (Exception e) {
            // Any failure returns -3, even if the IV or key file was already written, so the files
            // on disk may not match the in-memory state.
            e.printStackTrace();
            mLastErrorString = "마스터키와 인증서 패스워드 파일 생성에 실패했습니다";
            return -3;
        }
    }

    /**
     * Sizes the buffer from the file channel's length, then fills it with a single read call.
     */
    private byte[] readBinFile(String filepath) throws IOException {
        byte[] result = null;
        FileInputStream fis = new FileInputStream(new File(filepath));
        int file_size = (int)fis.getChannel().size();
        result = new byte[file_size];
        fis.read(result);
        fis.close();
        return result;
    }

    /**
     * Opening a FileOutputStream without append truncates any existing file, so each write fully
     * replaces the IV or password file.
     */
    private void writeBinFile(String filepath, byte[] data) throws IOException {
        FileOutputStream fos = new FileOutputStream(new File(filepath));
        fos.write(data);
        fos.flush();
        fos.close();
    }


    /**
     * 지문 인식을 통해 인증서와 개인키를 저장함.
     *
     * @param inCert : 저장할 인증서
     * @param inPW : 인증서의 현재 비밀번호(ProtectedData)
     */

    public void saveCertAndKeyWithFingerprint(KSCertificate inCert, ProtectedData inPW) {
        // Only records the request; the save itself happens in the REGIST_CERT branch after the
        // fingerprint succeeds.
        mOPERATION = OPERATION.REGIST_CERT;
        mKSCertificate = inCert;
        mUserInputCertPassword = inPW;

        doFingerprintAuthenticate(); // 이제 결과받으면 onAuthenticationSucceeded함수로 들어오게 됨
    }

    /**
     * 인증서와 개인키를 저장함.
     */
    public int saveCertAndKey(KSCertificate inCert, ProtectedData inPW) {
        // Stores the certificate and key in the app folder, finds the stored copy, and changes its
        // password from the caller's to the internal random one. Returns 0 or a negative code.
        boolean t_result = false;
        KSCertificate t_cert = null;

        try {
            t_result = KSCertificateManager.saveCertAndKeytoApp(CERT_STORAGE_FOLDER_LABEL, inCert.getCertByteArray(), inCert.getKeyByteArray(), mContext);
            if(t_result == false) {
                mLastErrorString = "saveCertAndKey : 인증서와 비밀키 저장에 실패했습니다 : " + ERRORCODE.ERROR_SAVECERTANDKEY_TO_APP.name();
                mLastErrorCode = ERRORCODE.ERROR_SAVECERTANDKEY_TO_APP.getErrorCode();
                return mLastErrorCode;
            }

            // The stored copy is matched by subject DN; if several stored certificates share a
            // subject, the first one listed is used.
            for(Object tempCert : KSCertificateLoader.getCertificateListfromAppWithGpki(mContext, CERT_STORAGE_FOLDER_LABEL)) {
                if(((KSCertificate)tempCert).getSubjectDn().compareTo(inCert.getSubjectDn()) == 0) {
                    t_cert = (KSCertificate)tempCert;
                    break;
                }
            }

            if(t_cert == null) {
                mLastErrorString = "saveCertAndKey : 앱 내부에서 인증서와 비밀키 가져오기에 실패했습니다 : " + ERRORCODE.ERROR_GET_CERTANDKEY_IN_APP.name();
                mLastErrorCode = ERRORCODE.ERROR_GET_CERTANDKEY_IN_APP.getErrorCode();
                return mLastErrorCode;
            }

            // 디폴트 인증서 비밀번호로 바꾸는 작업!!
            int result = KSCertificateManager.changePwd(t_cert, inPW, mSecureCertPassword);
            // After a failed password change, the stored copy is deleted so that no certificate
            // remains in the folder under a password this class does not hold.
            if(result < 0) {
                mLastErrorString = "인증서와 비밀키 저장 후 패스워드 변경에 실패했습니다 : " + result;
                mLastErrorCode = result;
                KSCertificateManager.deleteCert(t_cert);
                t_cert = null;
                return result;
            }
        } catch (IOException e) {
            // IOException comes from the save or the listing calls; the message still names the
            // password change.
            e.printStackTrace();
            mLastErrorString = "지문 인증서의 패스워드 변경에 실패했습니다 : " + ERRORCODE.ERROR_CHANGEPWD_IN_APP.name();
            mLastErrorCode = ERRORCODE.ERROR_CHANGEPWD_IN_APP.getErrorCode();
            return mLastErrorCode;
        } catch (KSException e) {
            mLastErrorCode = e.errorCode;
            mLastErrorString = "앱 내부에서 인증서 목록을 만드는데 실패했습니다 : " + e.errorCode;
            return mLastErrorCode;
        }

        return 0;
    }

    /**
     * 현재 상태가 지문인식이 필요한 상태인지 계산해보고 필요하면 true를 리턴하고 아니면 false를 리턴함.
     *
     * @return     boolean
     */
    private boolean needFingerprintAuth() {
        // The sensor is skipped only when a fingerprint has passed, an interval is set, auto-sign
        // is on, and the interval has not yet elapsed; any other case requires a fingerprint.
        if(!mFingerprintAuthenticated) {
            // fingerprint auth required.
            return true;
        }

        if(mAutoSignInterval == 0) {
            // fingerprint auth required.
            return true;
        }

        if(mAutoSign) {
            // With a 60-second interval and a last signature 45,000 ms ago, 45,000 < 60,000 and
            // the sensor is skipped; at 61,000 ms, a fingerprint is required.
            long diff = System.currentTimeMillis() - mLastSignTime;
            // The interval cap of 86,400 seconds times 1000 is 86,400,000, which still fits in an
            // int.
            if(diff < mAutoSignInterval * 1000) {
                // FP auth not required. use saved password.
                return false;
            }
        }

        // fingerprint auth required.
        return true;
    }

    /**
     * 현재 상태가 지문인식이 필요한 상태인지 계산해보고 필요하면 지문인식 인터페이스를 표출하고 비동기처리 결과를 리스너로 받을수 있도록 연동시켜주고,
     * 필요없다고 판명되면 저장된 인증서 비밀번호로 바로 요청된 작업을 실행하여 결과를 리스너로 넘겨줌.
     */
    private void doFingerprintAuthenticateAuto() {
        try {
            // When no fingerprint is needed, onAuthenticationSucceeded runs synchronously with a
            // null result, so the Callback fires before this method returns.
            if(needFingerprintAuth()) {
                if(mCallback == null) {
                    // Callback 함수가 등록되지 않은 상태. 즉 toast메시지만 출력해야함.
                    if(mShowToast) {
                        Toast.makeText(mContext, "Scan fingerprint now!!", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.v(TAG, "Scan fingerprint now!!");
                    }
                }
                mCancellationSignal = new CancellationSignal(); // 다시 시작하려면 매번 cancel된 signal 객체를 새로 생성해줘야 함.
                // A null crypto object means the authentication is not tied to any key. The null
                // handler makes the framework post results on the main looper.
                mFingerprintManager.authenticate(null, mCancellationSignal, 0, this, null);
            } else {
                // 바로 해당 명령을 실행해야함 -> 따라서 지문인식해서 성공한 상태로 전환하면 됨.
                onAuthenticationSucceeded(null);
            }
        } catch (SecurityException se) {
            se.printStackTrace();
            mLastErrorString = "지문 검증 작업에 문제가 있습니다 : " + ERRORCODE.ERROR_FINGERPRINT_AUTHENTICATION.name();
            mLastErrorCode = ERRORCODE.ERROR_FINGERPRINT_AUTHENTICATION.getErrorCode();
        }
    }

    /**
     * 현재 상태가 지문인식 인터페이스를 표출하고 비동기처리 결과를 리스너로 받을수 있도록 연동시켜줌.
     */
    private void doFingerprintAuthenticate() {
        // Always shows the sensor prompt, whatever the auto-sign window.
        try {
            if(mCallback == null) {
                // Callback 함수가 등록되지 않은 상태. 즉 toast메시지만 출력해야함.
                if(mShowToast) {
                    Toast.makeText(mContext, "Scan fingerprint now!!", Toast.LENGTH_SHORT).show();
                } else {
                    Log.v(TAG, "Scan fingerprint now!!");
                }
            }
            mCancellationSignal = new CancellationSignal(); // 다시 시작하려면 매번 cancel된 signal 객체를 새로 생성해줘야 함.
            mFingerprintManager.authenticate(null, mCancellationSignal, 0, this, null);
        } catch (SecurityException se) {
            se.printStackTrace();
            mLastErrorString = "지문 검증 작업에 문제가 있습니다 : " + ERRORCODE.ERROR_FINGERPRINT_AUTHENTICATION.name();
            mLastErrorCode = ERRORCODE.ERROR_FINGERPRINT_AUTHENTICATION.getErrorCode();
        }
    }

    /**
     * koscomSign값을 생성하고, 방금생성된 koscomSign값의 길이, 생성된 koscomSign값을 콜백 함수로 입력한다.
     * 현재 인터벌 상태가 만료되었다면 이 함수 실행후에는 만료되지 않은 상태가 된다.
     * @param cert : 서명에 사용할 인증서
     * @param data : 서명 대상 원문
     */
    public void koscomSign(KSCertificate cert, byte[] data) {
        // Only fills the shared request fields; the signature is produced in the success callback,
        // with either the sensor or the open window allowing it.
        mOPERATION = OPERATION.KOSCOM_SIGN;
        mKSCertificate = cert;
        mData = data;

        doFingerprintAuthenticateAuto();
    }

    /**
     * Always asks for a fingerprint; a success still refreshes mLastSignTime and the authenticated
     * flag, which opens an auto-sign window.
     */
    public void koscomSign_NonAuto(KSCertificate cert, byte[] data) {
        mOPERATION = OPERATION.KOSCOM_SIGN;
        mKSCertificate = cert;
        mData = data;

        doFingerprintAuthenticate();
    }

    /**
     * Runs synchronously and never prompts for a fingerprint. It returns null both when a
     * fingerprint is needed and when signing fails, and only the second case sets an error.
     */
    public byte[] koscomSign_Auto(KSCertificate cert, byte[] data) {
        if(needFingerprintAuth()) return null;
        try {
            byte[] result_value = KSSign.koscomSign(cert, data, mSecureCertPassword);
            // Each auto signature restarts the window: with a 60 s interval, a signature at 50 s
            // moves the expiry to 110 s.
            mLastSignTime = System.currentTimeMillis();
            return result_value;
        } catch (KSException e) {
            e.printStackTrace();
            mLastErrorCode = e.errorCode;
            mLastErrorString = "koscomSign 생성 중 발생한 에러입니다 : "+e.errorCode;
            return null;
        }
    }

    /**
     * koscomBriefSign값을 생성하고, 방금생성된 koscomBriefSign값의 길이, 생성된 koscomBriefSign값을 콜백 함수로 입력한다.
     * 현재 인터벌 상태가 만료되었다면 이 함수 실행후에는 만료되지 않은 상태가 된다.
     * @param cert : 서명에 사용할 인증서
     * @param data : 서명 대상 원문
     */
    public void koscomBriefSign(KSCertificate cert, byte[] data) {
        mOPERATION = OPERATION.KOSCOM_BRIEF_SIGN;
        mKSCertificate = cert;
        mData = data;

        doFingerprintAuthenticateAuto();
    }

    public void koscomBriefSign_NonAuto(KSCertificate cert, byte[] data) {
        mOPERATION = OPERATION.KOSCOM_BRIEF_SIGN;
        mKSCertificate = cert;
        mData = data;

        doFingerprintAuthenticate();
    }

    /**
     * Catches every exception, not just KSException, and reports a fixed -1 code.
     */
    public byte[] koscomBriefSign_Auto(KSCertificate cert, byte[] data) {
        if(needFingerprintAuth()) return null;
        try {
            byte[] signature = KSSign.koscomBriefSign(cert, data, mSecureCertPassword);
            mLastSignTime = System.currentTimeMillis();
            return signature;
        } catch (Exception e) {
            mLastErrorString = "koscomBriefSign 생성 중 에러발생";
            mLastErrorCode = -1;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * CMSSign값을 생성하고, 방금생성된 CMSSign값의 길이, 생성된 CMSSign값을 콜백 함수로 입력한다.
     * 현재 인터벌 상태가 만료되었다면 이 함수 실행후에는 만료되지 않은 상태가 된다.
     * @param cert : 서명에 사용할 인증서
     * @param data : 서명 대상 원문
     */
    public void CMSSign(KSCertificate cert, byte[] data) {
        mOPERATION = OPERATION.CMS_SIGN;
        mKSCertificate = cert;
        mData = data;

        doFingerprintAuthenticateAuto();
    }

    public void CMSSign_NonAuto(KSCertificate cert, byte[] data) {
        mOPERATION = OPERATION.CMS_SIGN;
        mKSCertificate = cert;
        mData = data;

        doFingerprintAuthenticate();
    }

    /**
     * Same synchronous pattern as the other _Auto methods, returning null when a fingerprint is
     * needed or when signing fails.
     */
    public byte[] CMSSign_Auto(KSCertificate cert, byte[] data) {
        if(needFingerprintAuth()) return null;
        try {
            byte[] resultValue = KSSign.cmsSign(cert, data, mSecureCertPassword);
            mLastSignTime = System.currentTimeMillis();
            return resultValue;
        } catch (KSException e) {
            e.printStackTrace();
            mLastErrorCode = e.errorCode;
            mLastErrorString = "CMSSign 생성 중 에러 발생 : "+e.errorCode;
            return null;
        }
    }

    /**
     * CMSBriefSign값을 생성하고, 방금생성된 CMSBriefSign값의 길이, 생성된 CMSBriefSign값을 콜백 함수로 입력한다.
     * 현재 인터벌 상태가 만료되었다면 이 함수 실행후에는 만료되지 않은 상태가 된다.
     * @param cert : 서명에 사용할 인증서
     * @param data : 서명 대상 원문
     */
    public void CMSBriefSign(KSCertificate cert, byte[] data) {
        mOPERATION = OPERATION.CMS_BRIEF_SIGN;
        mKSCertificate = cert;
        mData = data;

        doFingerprintAuthenticateAuto();
    }

    public void CMSBriefSign_NonAuto(KSCertificate cert, byte[] data) {
        mOPERATION = OPERATION.CMS_BRIEF_SIGN;
        mKSCertificate = cert;
        mData = data;

        doFingerprintAuthenticate();
    }

    /**
     * Same window check; a success also extends the window.
     */
    public byte[] CMSBriefSign_Auto(KSCertificate cert, byte[] data) {
        if(needFingerprintAuth()) return null;
        try {
            byte[] resultValue = KSSign.briefSign(cert, data, mSecureCertPassword);
            mLastSignTime = System.currentTimeMillis();
            return resultValue;
        } catch (KSException e) {
            e.printStackTrace();
            mLastErrorCode = e.errorCode;
            mLastErrorString = "CMSBriefSign 생성 중 에러 발생 : "+e.errorCode;
            return null;
        }
    }

    /**
     * Deletes without a fingerprint and returns the manager's result directly.
     */
    public int deleteCertAndKey(KSCertificate cert) {
        return KSCertificateManager.deleteCert(cert);
    }

    /**
     * The delete runs in the DELETE_CERT branch after the fingerprint succeeds.
     */
    public void deleteCertAndKeyWithFingerprint(KSCertificate cert) {
        mOPERATION = OPERATION.DELETE_CERT;
        mKSCertificate = cert;
        doFingerprintAuthenticate();
    }

    /**
     * Does nothing when no authentication has started yet.
     */
    public void cancelFingerprintAuthentication() {
        if(mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
    }

    /**
     * Called by the framework when authentication ends with an error; with no Callback, the
     * framework's own text is shown or logged.
     */
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        if(mCallback == null) {
            if(mShowToast) {
                Toast.makeText(mContext.getApplicationContext(), errString, Toast.LENGTH_LONG).show();
            } else {
                Log.v(TAG, errString.toString());
            }
        } else {
            mCallback.onAuthenticationError(errMsgId, errString);
        }
    }

    /**
     * Passes recoverable sensor hints, such as a partial scan, through the same Callback, toast or
     * log choice.
     */
    public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {
        if(mCallback == null) {
            if(mShowToast) {
                Toast.makeText(mContext.getApplicationContext(), helpString, Toast.LENGTH_LONG).show();
            } else {
                Log.v(TAG, helpString.toString());
            }
        } else {
            mCallback.onAuthenticationHelp(helpMsgId, helpString);
        }
    }

    /**
     * Called for a finger that was not recognised; the pending request stays saved for a later
     * success.
     */
    public void onAuthenticationFailed() {
        if(mCallback == null) {
            if(mShowToast) {
                Toast.makeText(mContext.getApplicationContext(), "onAuthenticationFailed", Toast.LENGTH_LONG).show();
            } else {
                Log.v(TAG, "onAuthenticationFailed");
            }
        } else {
            mCallback.onAuthenticationFailed();
        }
    }

    /**
     * Also called directly with a null result by the auto path, so the result parameter is never
     * read. The window starts before the operation runs, so it opens even if the operation then
     * fails.
     */
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        int resultCode 				= 0;

        byte[] resultValue 			= null;
        byte[] sign_value 			= null; // koscom_sign 서명 버퍼
        int sign_length 			= 0; // koscom_sign 서명 길이

        mFingerprintAuthenticated = true;
        mLastSignTime = System.currentTimeMillis();

        if(mCallback == null) {
            if(mShowToast) {
                Toast.makeText(mContext.getApplicationContext(), "onAuthenticationSucceeded", Toast.LENGTH_LONG).show();
            } else {
                Log.v(TAG, "onAuthenticationSucceeded");
            }
        }

        try {
            // Runs whatever request was saved last; with no request saved yet, mOPERATION is null.
            switch (mOPERATION) {
                case KOSCOM_SIGN:
                    resultValue = KSSign.koscomSign(mKSCertificate, mData, mSecureCertPassword); // data : 서명대상원본, resultValue : 서명결과값
                    resultCode = (resultValue==null)?(0):(resultValue.length);
                    break;
                case KOSCOM_BRIEF_SIGN:
                    // The output buffer is the data length plus 4096 bytes; for 100 bytes of data
                    // that is 4196, and a 1500-byte signature is copied into an exact 1500-byte
                    // array.
                    sign_value = new byte[mData.length + 1024*4]; // 서명결과값
                    sign_length = KSSign.koscomBriefSign(sign_value, mData, mKSCertificate.getCertPath(), mSecureCertPassword); // value : 서명대상원본, sign_value : 서명결과값

                    if(sign_length>0) {
                        resultValue = new byte[sign_length];
                        System.arraycopy(sign_value, 0, resultValue, 0, sign_length);
                        resultCode = sign_length;
                    } else {
                        sign_value = null;
                        resultValue = null;
                        // A non-positive length from the call is reported as -3003 with no data.
                        resultCode = -3003;
                    }
                    break;
                case CMS_SIGN:
                    byte[] temp_password = mSecureCertPassword.getData(); // 보호된 영역에서 인증서 비밀번호를 꺼낸다.
                    resultValue = KSSign.cmsByteSign(mKSCertificate, mData, temp_password); // data : 서명대상원본, resultValue : 서명결과값
                    resultCode = (resultValue==null)?(0):(resultValue.length);
                    break;
                case CMS_BRIEF_SIGN:
                    temp_password = mSecureCertPassword.getData(); // 보호된 영역에서 인증서 비밀번호를 꺼낸다.
                    resultValue = KSSign.briefByteSign(mKSCertificate, mData, temp_password); // data : 서명대상원본, resultValue : 서명결과값
                    resultCode = (resultValue==null)?(0):(resultValue.length);
                    break;
                case DELETE_CERT:
                    resultCode = KSCertificateManager.deleteCert(mKSCertificate);
                    resultValue = null;
                    break;
                case REGIST_CERT:
                    // saveCertAndKey sets its own error fields and returns 0 or a negative code.
                    resultCode = saveCertAndKey(mKSCertificate, mUserInputCertPassword);
                    resultValue = null;
                    break;
                case GET_RANDOM:
                    temp_password = mSecureCertPassword.getData(); // 보호된 영역에서 인증서 비밀번호를 꺼낸다.
                    // Uses the stored password with the given certificate; mData is not used here.
                    resultValue = KSCertificateManager.getRandom(mKSCertificate, temp_password);
                    resultCode = (resultValue==null)?(0):(resultValue.length);
                    break;
                default:
                    break;
            }
        } catch (KSException e) {
            e.printStackTrace();
            mLastErrorCode = e.errorCode;
            mLastErrorString = "지문검증 후에 발생하는 에러입니다 : " + e.errorCode;
            if(mCallback != null) {
                // On a KSException the error code goes in the length slot with null data. With no
                // Callback, nothing but the stack trace shows the failure.
                mCallback.onAuthenticationSucceeded(mOPERATION, e.errorCode, null);
            }
            return;
        }



        // The completion toast or log does not reflect whether the operation itself succeeded.
        if(mCallback == null) {
            if(mShowToast) {
                Toast.makeText(mContext.getApplicationContext(), mOPERATION.name() + " completed.", Toast.LENGTH_LONG).show();
            } else {
                Log.v(TAG, mOPERATION.name() + " completed.");
            }
        } else {
            mCallback.onAuthenticationSucceeded(mOPERATION, resultCode, resultValue);
        }
    }

    /**
     * Returns the certificate's own value without any fingerprint check.
     */
    public byte[] getPublicKey(KSCertificate cert) {
        return cert.getPublicKey();
    }

    /**
     * Goes through the auto path, so inside an open window it runs without the sensor.
     */
    public void getRandom(KSCertificate cert) {
        mOPERATION = OPERATION.GET_RANDOM;
        mKSCertificate = cert;
        mData = null; // not use anymore
        doFingerprintAuthenticateAuto();
    }

    /**
     * Returns the time left in milliseconds, or -1 when a fingerprint is needed; for example, with
     * a 300 s interval and a signature 100,000 ms ago, the result is 300,000 - 100,000 = 200,000.
     */
    public long getRemainTimeOfAutoSignInterval() { // unit: millisecond
        // 자동싸인이 유효하면 남은 시간을 밀리세컨드 단위로 리턴
        // -1 리턴시에는 지문인식을 새로 시작해야 함

        long result = -1;
        long diff = System.currentTimeMillis() - mLastSignTime; // unit is millisecond

        // The time left is computed only when needFingerprintAuth reports an open window, so it is
        // always positive in that branch.
        if(needFingerprintAuth() == false) {
            // 지문인식을 위해 반드시 인터벌까지 계산해야하는 함수를 통해 계산해준 결과이기에,
            // 현재 KSCertManager로 간주되는 정보로써 유효한지 여부까지 헤아릴 수 있는 정보는 확보된 상태임.
            // 따라서 needFingerprintAuth() 값이 false일 경우만 남은시간의 정보를 리턴해주면 됨
            if(diff > 0) {
                // 아직 지정된 싸인 인터벌 시간이 만료되지 않았으니 남은 시간을 계산해서 리턴해야함.
                result = mAutoSignInterval * 1000 - diff;
            }
        } else {
            // 아직 지정된 싸인 인터벌 시간이 만료되었으니 애초에 지문인식을 실행했어야함.
            // 근데 실행 안하고 이 함수를 호출한 것이므로 잘못된 함수 사용으로 간주할 수 있음.
            // 따라서 result=-1로 리턴해주면 됨.
        }

        // A diff of 0 or less, such as a clock set backwards, also leaves -1.
        return result;
    }
}
