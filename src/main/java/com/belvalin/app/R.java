package com.belvalin.app;

public final class R {
  private R() {}

  public static final class color {
    public static int background = 0x7f030002;
    public static int primary = 0x7f03000f;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 0x7f050058;
    public static int tv_banner = 0x7f050066;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0001;

    private string() {}
  }

  public static final class style {
    public static int Theme_BelvaLin = 0x7f0c002f;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0e0000;

    private xml() {}
  }
}
