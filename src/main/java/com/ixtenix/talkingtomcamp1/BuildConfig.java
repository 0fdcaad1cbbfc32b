package com.ixtenix.talkingtomcamp1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixtenix.talkingtomcamp.HUAWEI";
  public static final String BUILD_TYPE = "rc";
  public static final String FLAVOR = "huaweiNoadReleasebuildArmeabi";
  public static final int VERSION_CODE = 166;
  public static final String VERSION_NAME = "1.7.2.371";
  public static final boolean USE_NATIVE_BILLING = true;
  public static final boolean BUILD_FLAVOUR_CHINA = true;
  public static final String STORE_GROUP = "chinageneral";
  public static final boolean RC = true;
  public static final String vendor = "huawei={dimension=vendor, versionCodeFactor=10, exportgroup=chinageneral, idExtension=.HUAWEI}";
  public static final String VENDOR = "huawei";
  public static final String freePro = "noad";
  public static final String FLAVOR_vendor = "huawei";
  public static final String FLAVOR_architecture = "armeabi";
  public static final String FLAVOR_gameexport = "releasebuild";
  public static final String FLAVOR_freePro = "noad";
}
