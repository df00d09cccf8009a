package com.dalviren.hrms;

/** Resource IDs referenced from this package. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_notification_icon = 0x7f040015;
    public static int shortcut_0 = 0x7f040022;
    public static int shortcut_1 = 0x7f040023;
    public static int shortcut_2 = 0x7f040024;
    public static int splash_bg = 0x7f040025;
    public static int splash_logo = 0x7f040026;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
    public static int ic_maskable = 0x7f080001;
  }

  public static final class raw {
    private raw() {}
    public static int vc_chime = 0x7f090001;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0a0000;
    public static int sc_chat = 0x7f0a0014;
    public static int sc_tasks = 0x7f0a0015;
    public static int sc_time = 0x7f0a0016;
  }

  public static final class style {
    private style() {}
    public static int App = 0x7f0b0000;
    public static int Launch = 0x7f0b0001;
  }

  public static final class xml {
    private xml() {}
    public static int shortcuts = 0x7f0d0000;
  }

  public static final class color {
    private color() {}
    public static int brand = 0x7f020000;
    public static int white = 0x7f020011;
    public static int dark = 0x7f02000c;
  }
}
