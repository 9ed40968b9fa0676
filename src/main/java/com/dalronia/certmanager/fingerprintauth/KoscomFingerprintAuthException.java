/*
 * Unchecked exception that carries an integer error code alongside its message, read back through
 * getErrorCode.
 */
package com.dalronia.certmanager.fingerprintauth;

@SuppressWarnings("serial")
class KoscomFingerprintAuthException extends RuntimeException
{
	private int errorCode;

	public KoscomFingerprintAuthException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}


	int getErrorCode() {
		return errorCode;
	}
}
