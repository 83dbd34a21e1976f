/*
 * Guards reads with a flag protected by the object's monitor. lock() blocks until the flag is
 * clear and then sets it, lock(int) waits at most the given milliseconds, and unlock() clears the
 * flag and wakes one waiter.
 */
package com.pririrex.bluetoothadapter;

import com.pririrex.vvlogger.VVLogger;

public class BTLock
{
	private final static String TAG = "BT_ADAPTER";
	private final static VVLogger VV_LOGGER = new VVLogger();
    private static final long MILLI_TO_NANO = 1000000;

    boolean isLocked = false;

    public synchronized void lock() throws InterruptedException
    {
		VV_LOGGER.logDebug(TAG, "Lock invoked isLocked = " + isLocked);
        while(isLocked)
        {
            wait();
        }
        isLocked = true;
    }

    public synchronized int lock(int timeout) throws InterruptedException, BTAdapterException
    {
		VV_LOGGER.logDebug(TAG, "Lock invoked isLocked = " + isLocked);
        //If already locked, wait up to the timeout and return the remaining time
        if(isLocked)
        {
        	long before = System.nanoTime();
        	//Wait for the lock
            wait(timeout);
            long duration = System.nanoTime() - before;
            // Elapsed time is measured with nanoTime and compared in nanoseconds: with a timeout
            // of 500 and a wake-up after 120 ms the method returns 380, and reaching 500 throws.
            if ((timeout *MILLI_TO_NANO) <= duration)
            {
            	throw new BTAdapterException("Wait timed out");
            }
            timeout -= (int) (duration / MILLI_TO_NANO);
        }
        else
        {
        	//Take the lock
        	isLocked = true;
        }
        return timeout;
    }

    public synchronized void unlock()
    {
		VV_LOGGER.logDebug(TAG, "Un-lock invoked");
        isLocked = false;
        notify();
    }

    public boolean isLocked()
    {
		return isLocked;
    }
}
