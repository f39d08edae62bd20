package com.jalvidor.livenote;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalvidor.livenote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cn";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "0.12.1";
  public static final int ENV_TYPE = 0;
  public static final int PRIVACY_TYPE = 0;
  public static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
