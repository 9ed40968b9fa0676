/*
 * Replacement for the KS certificate library: the error codes its replacement gives.
 */
package com.selvetra.ks;

final class KSErrors {
    static final int WRONG_PASSWORD = -1001;
    static final int BAD_KEY = -1002;
    static final int SIGN_FAILED = -1003;
    static final int NO_RANDOM = -1004;
    static final int BAD_STORE = -1005;
    static final int WRITE_FAILED = -1006;
    static final int NOT_FOUND = -1007;

    private KSErrors() {
    }
}
