package com.dalronia.certmanager.fingerprintauth;

/**
 * 지문인증이 끝난 뒤에 실행할 작업이다.
 */
interface Executor {
    FingerprintCertManager.ExecutionResult execute();
}
