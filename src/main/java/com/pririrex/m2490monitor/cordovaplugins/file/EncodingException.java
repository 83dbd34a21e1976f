/*
 * Checked exception that carries only a caller-supplied message.
 */
package com.pririrex.m2490monitor.cordovaplugins.file;

public class EncodingException extends Exception {

    public EncodingException(String message) {
        super(message);
    }
}
