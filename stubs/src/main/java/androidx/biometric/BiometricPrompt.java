/*
 * Stand-in for AndroidX biometric (not served by the registries here): see the class comment.
 */
package androidx.biometric;

/**
 * Stand-in for AndroidX's BiometricPrompt, which no registry reachable here serves: only the
 * callback and result types that the library extends and receives, with empty callbacks.
 */
public class BiometricPrompt {

    public static class AuthenticationResult {
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }
}
