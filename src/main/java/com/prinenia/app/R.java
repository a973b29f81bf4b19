package com.prinenia.app;

public final class R {
  private R() {}
  public static final class color {
    public static int bg = 0x7f020002;
    public static int muse_icon_bg = 0x7f020005;
    private color() {}
  }
  public static final class drawable {
    public static int ic_back = 0x7f040001;
    public static int ic_chevron = 0x7f040008;
    public static int ic_info = 0x7f040009;
    public static int ic_launcher_foreground = 0x7f04000a;
    public static int ic_stat_music = 0x7f04000b;
    public static int muse_logo = 0x7f04000c;
    /** 赞助二维码 */
    public static int muse_sponsor_qr = 0x7f04000d;
    private drawable() {}
  }
  public static final class font {
    public static int josefin_sans = 0x7f050000;
    private font() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    private mipmap() {}
  }
  public static final class string {
    public static int app_name = 0x7f0a0001;
    private string() {}
  }
  public static final class style {
    public static int Theme_Muse = 0x7f0b000f;
    private style() {}
  }
}
