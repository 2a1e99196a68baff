package ai.zhen;

/**
 * Automatic resource linkage
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f030002;

    public static int ic_launcher_background = 0x7f030005;

    public static int white = 0x7f03000a;

    public static int zhen_accent = 0x7f03000b;

    public static int zhen_surface = 0x7f03000c;
  }

  public static final class drawable {
    private drawable() {}

    public static int brand_seal = 0x7f050001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_background = 0x7f090001;

    public static int ic_launcher_foreground = 0x7f090002;

    public static int ic_launcher_round = 0x7f090003;
  }

  public static final class raw {
    private raw() {}

    public static int isrg_root_x1 = 0x7f0a0000;

    public static int isrg_root_x2 = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;

    public static int compliance_banner = 0x7f0b000b;
  }

  public static final class style {
    private style() {}

    public static int Theme_Zhen = 0x7f0c000a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0e0000;

    public static int network_security_config = 0x7f0e0001;
  }
}
