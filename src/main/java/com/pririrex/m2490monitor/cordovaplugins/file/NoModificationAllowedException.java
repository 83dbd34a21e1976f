/*
 * Checked exception that only passes its message up to the caller.
 */
package com.pririrex.m2490monitor.cordovaplugins.file;

public class NoModificationAllowedException extends Exception
{
    public NoModificationAllowedException(String message)
	{
        super(message);
    }
}
