/*
 * Holds the application's custom permission names as string constants, grouped in the nested
 * permission class for use from code.
 */
package com.pririrex.m2490monitor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.pririrex.mcls_ous.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE="com.pririrex.mcls_ous.permission.RECEIVE_ADM_MESSAGE";
    public static final String UA_DATA="com.pririrex.mcls_ous.permission.UA_DATA";
  }
}
