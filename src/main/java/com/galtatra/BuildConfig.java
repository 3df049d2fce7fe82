package com.galtatra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galtatra.es";
  public static final String BUILD_TYPE = "other_release";
  public static final String FLAVOR = "esES";
  public static final int VERSION_CODE = 119;
  public static final String VERSION_NAME = "2.6.1";
  public static final String APP_CODE_VALUE = "es-ES";
  public static final String DEVICE = "Android";
  public static final String SKU_ALL = "com.galtatra.allversions";
  public static final String SKU_CURSIVE_FONTS = "com.galtatra.cursivefonts";
  public static final String SKU_FULL_VERSION = "com.galtatra.inapppurchase.es";
  public static final String SKU_ID_ANNUAL = "com.nonconsumable.yearly1.es";
  public static final String SKU_ID_MONTHLY = "com.nonconsumable.monthly1.es";
  public static final String SKU_ID_QUATERLY = "com.nonconsumable.quarter1.es";
  public static final String SKU_SHAPES = "com.galtatra.shapes";
  public static final String language_code = "es_ES";
  public static final String version = "lite";
}
