package com.pririrex.m2490monitor;

/**
 * This enum is used to determine the status of the permission for the application.
 */
public enum PermissionStatus{
    Permission_Granted,
    Permission_Denied;
}
