package com.pririrex.ServicePlugin;

/**
 * This Utility class is used to provide any utility functions related to VT
 * builds. It helps to identify whether this build is VT build or not.
 */
public class VTUtility
{
    /**
     * This method helps to find whether this is standard build or VT build.
     * Returns false (non-VT).
     * @return
     */

    public  static boolean isVTBuild()
    {
        // Always false, so every code path gated on this takes the non-VT branch.
        return false;
    }
}
