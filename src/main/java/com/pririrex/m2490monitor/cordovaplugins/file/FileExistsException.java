/*
 * Checked exception holding just a message for whoever catches it.
 */
package com.pririrex.m2490monitor.cordovaplugins.file;

public class FileExistsException extends Exception
{
    public FileExistsException(String msg)
    {
        super(msg);
    }
}
