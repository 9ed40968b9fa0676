package com.dalronia.certmanager.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;
import com.dalronia.securedata.SecureData;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.M)
class FingerprintCertManager extends FingerprintManager.AuthenticationCallback {

    final static String TAG = "[DalroNia]";

    private final static int MAX_INTERVAL = 86400; //최대 24시간까지 간격 설정한다;

    private final CertificateStore certificateStore;
    private SecureData password;

    private FingerprintAuthenticator authenticator;
    private AutoAuthentication autoAuthentication;
    private final static int CLASSCODE = 5000;

    /**
     * 에러코드 종류 열거형이다
     */
    public static enum ERRORCODE {
        ERROR_KEYSTORE_LOADING,
        ERROR_GET_FINGERPRINT_MANAGER,
        ERROR_NO_HARDWARE,
        ERROR_NO_ENROLLED_FINGERPRINT,
        ERROR_NO_USE_FINGERPRINT_PERMISSION,
        ERROR_SAVECERTANDKEY_TO_APP,
        ERROR_GET_CERTANDKEY_IN_APP,
        ERROR_CHANGEPWD_IN_APP, // 앱 내부에서 패스워드를 변경할 때 발생 할 수 있는 에러
        ERROR_INVALID_PASSWORD,
        ERROR_API_LEVEL_UNDER_23,
        ERROR_FINGERPRINT_AUTHENTICATION,
        ERROR_NO_HARDWARE_OR_NO_FINGERPRINT,
        ERROR_REGIST_CERTIFICATE,
        ERROR_GET_RANDOM;

        /**
         * 에러 코드를 얻어낸다
         */
        public int getErrorCode() {
            return ((CLASSCODE + this.ordinal() + 1) * (-1));
        }
    }

    /**
     * 서명 알고리즘 열거형이다.
     */
    enum SignatureAlgorithm {
        KOSCOM,
        KOSCOM_BRIEF,
        CMS,
        CMS_BRIEF
    }

    /**
     * 클래스 생성자이다
     */
    public FingerprintCertManager(@NonNull Context context) {
        certificateStore = new CertificateStore(context);
        authenticator = new FingerprintAuthenticator(context);

        ProtectionArea protectionArea = new ProtectionArea(context.getApplicationInfo().dataDir);
        password = protectionArea.getPassword();
    }

    /**
     * 에러 메시지를 가져온다
     */
    public String getLastErrorString() {
        return LastError.getInstance().getMessage();
    }

    /**
     * 에러 코드를 가져온다
     */
    public int getLastErrorCode() {
        return LastError.getInstance().getCode();
    }

    /**
     * 지문으로 보호되는 공개인증서의 개수를 반환한다
     */
    public int count() {
        List<KSCertificate> certList = getCertifcateList();
        return certList == null ? 0 : certList.size();
    }

    /**
     * 자동인증 사용 여부를 설정
     */
    public void setAutoAuthentication(boolean auto) {
        autoAuthentication = auto ? new AutoAuthentication(authenticator) : null;
    }

    /**
     * 자동인증을 사용하기 위해서는 FingerprintCertManager.setAutoAuthentication(true) 를 실행해야 한다,
     * 이 함수를 호출하면 남은 자동인증시간을 밀리세컨드 단위로 반환한다. 만일 남아 있는 인증시간이 없다면 -1을 반환한다 (-1 코드에 특별한 의미는 없다)
     */
    public long getRemainTimeOfAutoAuthentication() {
        return autoAuthentication == null ? -1 : autoAuthentication.getRemainingTime();
    }

    /**
     * 자동인증 인터벌 설정
     * @param interval 초 단위 간격
     */
    public void setAutoAuthenticationInterval(int interval) {
        if (autoAuthentication != null) {
            autoAuthentication.setInterval(interval);
        }
    }

    /**
     * 지문인증서 목록을 가져온다
     */
    public List<KSCertificate> getCertifcateList() {
        try {
            return certificateStore.getCertificateList();
        } catch (KoscomFingerprintAuthException e) {
            LastError.getInstance().set(e.getErrorCode(), e.getMessage());
            return null;
        }
    }

    /**
     * 지문인식을 시작한다. 지문인식 결과는 콜백으로 리턴된다.
     */
    private void authenticate(KoscomCallback callback) {
        authenticator.authenticate(callback);
    }

    /**
     * 이전 인증을 기준으로 일정 시간 이내이면 지문인식을 하지 않고, 실행 결과를 반환한다.
     */
    private void authenticateAutomatically(KoscomCallback callback) {
        if (autoAuthentication == null) {
            // 자동인증이 설정되지 않았으면 일반 지문인식을 수행한다
            authenticate(callback);
            return;
        }
        autoAuthentication.authenticate(callback);
    }

    /**
     * 기기에 보호되는 인증서를 추가한다.
     * 콜백이 null이면 지문 인식 없이 동기적으로 작동하며 콜백이 null이 아니면 지문 인식 후에 비동기적으로 작동한다.
     * 성공 실패는 Callback 함수를 통해서 알 수 있으며
     * 동기적 작동의 경우 성공시에는 logic이 계속되고
     * 에러의 경우에는 KoscomFingerprintAuthException 예외를 통해 사유를 알린다.
     * @param cert     추가할 인증서
     * @param userPwd  인증서와 연결될 사용자 패스워드
     * @param callback 비동기일 경우 콜백함수 null이면 동기처리
     */
    public void addCertificate(@NonNull final KSCertificate cert, @NonNull final SecureData userPwd, @Nullable Callback callback) {
        if (callback == null) {
            certificateStore.addCertificate(cert, userPwd, password);
        }
        else {
            authenticate(new KoscomCallback(new Executor() {
                @Override
                public ExecutionResult execute() {
                    certificateStore.addCertificate(cert, userPwd, password);
                    return new ExecutionResult();
                }
            }, callback));
        }
    }

    /**
     * 기기에 보호되고 있는 인증서를 삭제한다.
     * 콜백이 null이면 지문 인식 없이 동기적으로 작동하며 콜백이 null이 아니면 지문 인식 후에 비동기적으로 작동한다.
     * 성공 실패는 Callback 함수를 통해서 알 수 있으며
     * 동기적 작동의 경우 성공시에는 logic이 계속되고
     * 에러의 경우에는 KoscomFingerprintAuthException 예외를 통해 사유를 알린다.
     *
     * @param cert     삭제할 인증서
     * @param callback 비동기일 경우 콜백함수 null이면 동기처리
     */
    public void deleteCertificate(@NonNull final KSCertificate cert, @Nullable Callback callback) {
        if (callback == null) {
            certificateStore.deleteCertificate(cert);
        }
        else {
            authenticate(new KoscomCallback(new Executor() {
                @Override
                public ExecutionResult execute() {
                    certificateStore.deleteCertificate(cert);
                    return new ExecutionResult();
                }
            }, callback));
        }
    }

    /**
     * 지문인식 후에 랜덤값을 추출한다.
     * 성공시에는 결과를 에러시에는 실패 사유를 콜백으로 알린다.
     *
     * @param cert     개인키가 있는 인증서
     * @param callback 성공/실패시 콜백 함수
     */
    public void getRandom(@NonNull final KSCertificate cert, @NonNull Callback callback) {
        authenticate(new KoscomCallback(new Executor() {
            @Override
            public ExecutionResult execute() {
                try {
                    return new ExecutionResult(KSCertificateManager.getRandom(cert, password));
                }
                finally {
                    password.clear();
                }
            }
        }, callback));
    }

    /**
     * 지문인식 후에 전자서명값을 생성한다.
     *
     * @param algorithm 서명 알고리즘 Enum 값 을 받는다
     * @param cert      개인키가 있는 인증서
     * @param data      서명할 데이터
     */
    public void sign(SignatureAlgorithm algorithm, @NonNull final KSCertificate cert, @NonNull final byte[] data, @NonNull Callback callback) {
        final DigitalSigner signer = DigitalSigner.getSigner(algorithm);
        signer.set(cert, data, password);

        authenticate(new KoscomCallback(signer, callback));
    }

    /**
     * 자동인증 시간 이내이면 지문 인식 없이 서명을 수행한다. 이 기능은 자동인식의 동작을 결정하는 시간 값을 FingerprintCertManager.setAutoAuthenticationInterval(int interval) 함수로 변경한 뒤에 수행되어야 한다.
     * 성공시에는 결과를 에러시에는 실패 사유를 콜백으로 알린다.
     */
    public void signWithoutAuth(SignatureAlgorithm algorithm, @NonNull final KSCertificate cert, @NonNull final byte[] data, @NonNull final Callback callback) {
        final DigitalSigner signer = DigitalSigner.getSigner(algorithm);
        signer.set(cert, data, password);
        Executor executor = signer;
        if (autoAuthentication != null) {
            // 자동인증을 거쳐 실행해야 실행 시각이 기록되어 인터벌이 시작된다
            autoAuthentication.setExecutor(signer);
            executor = autoAuthentication;
        }

        authenticateAutomatically(new KoscomCallback(executor, callback));
    }

    /**
     * 해당 인증서의 공개키(Public Key)를 추출한다.
     *
     * @param cert 인증서
     * @return 비대칭 키의 공개키가 되는 바이트 배열
     */
    public byte[] getPublicKey(@NonNull KSCertificate cert) {
        return cert.getPublicKey();
    }

    /**
     * 지문인식 요청을 취소한다.
     */
    public void cancelAuthentication() {
        authenticator.cancel();
    }

    /**
     * 콜백 인터페이스
     * 성공 실패나 지문과 정보 교환을 위한 콜백 인터페이스
     */
    public interface Callback {

        /**
         * 지문인식 에러시 호출되는 콜백 함수이다.
         */
        public void onAuthenticationError(int errorCode, CharSequence errString);

        /**
         * 지문인식 도움 메시지 콜백 함수이다.
         */
        public void onAuthenticationHelp(int helpCode, CharSequence helpString);

        /**
         * 지문인식 실패 메시지콜백 함수이다.
         */
        public void onAuthenticationFailed();

        /**
         * 지문인식 후에 디지 털서명값을 추출 또는 랜덤값 추출 등작업 작업이 성공한 경우 에 호출된다
         *
         * @param data 작업 결과값이다.
         */
        public void onAuthenticationSucceeded(ExecutionResult data);
    }

    public static class ExecutionResult {

        private byte[] bytes;

        ExecutionResult() {
            bytes = null;
        }

        ExecutionResult(byte[] bytes) {
            this.bytes = bytes;
        }

        byte[] getBytes() {
            return bytes;
        }
    }
}
