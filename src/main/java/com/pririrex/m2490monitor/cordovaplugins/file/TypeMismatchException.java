/*
 * Checked exception carrying nothing beyond the message it is built with.
 */
package com.pririrex.m2490monitor.cordovaplugins.file;

public class TypeMismatchException extends Exception {

    public TypeMismatchException(String message) {
        super(message);
    }
}
