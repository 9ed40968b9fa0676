/*
 * Adapts the platform fingerprint callback to FingerprintCertManager.Callback. Once a fingerprint
 * is accepted, it runs the executor's operation and passes the result on. Error, help and failure
 * events are forwarded unchanged.
 */
package com.dalronia.certmanager.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

@RequiresApi(api = Build.VERSION_CODES.M)
class KoscomCallback extends FingerprintManager.AuthenticationCallback
{
	private Executor executor;
	private FingerprintCertManager.Callback callback;

	KoscomCallback(Executor executor, FingerprintCertManager.Callback callback)
	{
		this.executor = executor;
		this.callback = callback;
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
int errorCode = 0;
			// If the executor throws KoscomFingerprintAuthException, its code is stored in the
			// LastError singleton and the callback still runs, with a null result. Other
			// exceptions propagate out of this method.
			FingerprintCertManager.ExecutionResult executionResult = null;
			try {
				Log.v(FingerprintCertManager.TAG, "onAuthenticationSucceeded start");
				executionResult = executor.execute();
			} catch (KoscomFingerprintAuthException e) {
				errorCode = e.getErrorCode();
				LastError.getInstance().set(errorCode, "지문검증 후에 발생하는 에러입니다 : " + errorCode);
			}

			callback.onAuthenticationSucceeded(executionResult);
	}


	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
callback.onAuthenticationError(errorCode, errString);
	}

	@Override
	public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
callback.onAuthenticationHelp(helpCode, helpString);
	}

	@Override
	public void onAuthenticationFailed() {
callback.onAuthenticationFailed();
	}
}
