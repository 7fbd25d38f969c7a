package com.evdedex.meeting.agroameetinglibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evdedex.meeting.agroameetinglibrary";
  public static final String BUILD_TYPE = "release";
}
