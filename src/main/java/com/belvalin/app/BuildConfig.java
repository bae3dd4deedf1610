package com.belvalin.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvalin.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2.0";

  public static final String CONFIG_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEAoqEzHBLZ6P/QMtLrEIRbWk6aXA5BU0+RikH1BlYZH3ZVgTOVcMyV9pQ+0ikpWctd6mQ6Yh+lcHI3t/GtiLEXA==";
  public static final String DEFAULT_SERVER_URLS = "https://tv.mediaserver.example";
}
