/*
 * Lets one successful run stand in for fingerprint checks during a set window. execute() records
 * the current time and then runs the wrapped executor. authenticate() reports success at once
 * while time remains since that record, and otherwise passes the callback to the wrapped
 * authenticator. With the default interval of 0 no time ever remains, so every call reaches the
 * real authenticator.
 */
package com.dalronia.certmanager.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

class AutoAuthentication implements Executor, Authenticator {

    /**
     * Cap in seconds (24 hours); larger intervals are clamped to it.
     */
    private static final int MAX_INTERVAL = 86400; //최대 24시간까지 간격 설정한다;

    private Authenticator authenticator;
    private long lastExecutedTime;
    private int interval;
    private Executor executor;

    AutoAuthentication() {
        lastExecutedTime = 0;
        interval = 0;
    }

    // interval 은 초 단위 시간이다.
    AutoAuthentication(Authenticator authenticator) {
        this.authenticator = authenticator;
        lastExecutedTime = 0;
        interval = 0;
    }

    void setInterval(int interval) {
        if (interval < 0)
            throw new IllegalArgumentException();

        // Negative values throw; values over the cap clamp, e.g. 100000 becomes 86400.
        this.interval = (interval > MAX_INTERVAL) ? MAX_INTERVAL : interval;
    }

    void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    private boolean isAuthenticated() {
        return getRemainingTime() > 0;
    }

    long getRemainingTime() {
        // Example: interval 60 and last run 15000 ms ago give 60000 - 15000 = 45000 ms left;
        // before any run lastExecutedTime is 0, so the result is negative and -1 is returned.
        long result = interval * 1000 - (System.currentTimeMillis() - lastExecutedTime);
        return  result > 0 ? result: -1;
    }

    @Override
    public FingerprintCertManager.ExecutionResult execute() {
        // Stamped before the delegate runs, so the window starts even if the delegate throws.
        lastExecutedTime = System.currentTimeMillis();

        // setExecutor must have been called first.
        return executor.execute();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void authenticate(FingerprintManager.AuthenticationCallback callback) {
        if (isAuthenticated()) {
            // The result argument is null here, so callbacks must not rely on it.
            callback.onAuthenticationSucceeded(null);
        } else {
            authenticator.authenticate(callback);
        }
    }
}
