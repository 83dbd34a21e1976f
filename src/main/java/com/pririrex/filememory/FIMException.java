package com.pririrex.filememory;

/**
 * class for FIM exception
 */

public class FIMException extends Exception {


    /**
     * Carries only a message; used where the failure is a rule check rather than a caught
     * exception.
     */
    public FIMException(String exceptionMessage) {
        super(exceptionMessage);
    }

    /**
     * FIMException constructor
     *
     * @param exceptionMessage - error message or detail message
     * @param throwable        - this is cause or reason for exception
     */

    public FIMException(String exceptionMessage, Throwable throwable) {
        // Keeps the underlying IOException or IndexOutOfBoundsException as the cause, so callers
        // can log both.
        super(exceptionMessage, throwable);
    }
}
