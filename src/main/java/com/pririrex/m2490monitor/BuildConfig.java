package com.pririrex.m2490monitor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pririrex.mcls_ous";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "EU";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "4.1.0";
}
