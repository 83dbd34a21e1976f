/*
 * Checked exception whose only content is the given message.
 */
package com.pririrex.m2490monitor.cordovaplugins.file;

public class InvalidModificationException extends Exception {

    public InvalidModificationException(String message) {
        super(message);
    }
}
