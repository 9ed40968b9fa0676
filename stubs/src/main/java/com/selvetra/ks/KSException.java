/*
 * Replacement for the KS certificate library, which the app brings and no registry serves:
 * its checked exception, carrying a negative error code.
 */
package com.selvetra.ks;

public class KSException extends Exception {
    public int errorCode;

    public KSException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public KSException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
