package com.pririrex.securitysubsystem;

/**
 * Thrown when encrypting, decrypting or creating a key fails in the security subsystem
 */
public class SecurityException extends Exception {
    public SecurityException(final String message) {
        super(message);
    }

    public SecurityException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
