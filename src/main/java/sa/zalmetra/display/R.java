package sa.zalmetra.display;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int banner_art = 2130968577;

    public static int ic_launcher_art = 2130968584;

    public static int ic_launcher_background = 2130968585;

    public static int pair_logo = 2130968599;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 2131492864;
  }
}
