package de.norderio.petcall;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099716;
    public static int cdv_background_color = 2131099692;
    public static int cdv_splashscreen_background = 2131099693;
    public static int cdv_splashscreen_icon_background = 2131099694;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_cdv_splashscreen = 2131230841;
    public static int ic_stat_petcall = 2131230843;
    public static int ic_launcher_foreground = 2131230842;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_background = 2131558401;
    public static int ic_launcher_foreground = 2131558402;
    public static int ic_launcher_monochrome = 2131558403;
    public static int ic_launcher_round = 2131558404;
  }

  public static final class string {
    private string() {}

    public static int activity_name = 2131623963;
    public static int launcher_name = 2131624005;
    public static int petcall_asset_statements = 2131624006;
    public static int app_name = 2131623967;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen = 2131689723;
    public static int Theme_Cordova_App_DayNight = 2131689746;
  }

  public static final class xml {
    private xml() {}

    public static int cdv_core_file_provider_paths = 2131820544;
    public static int config = 2131820545;
    public static int petcall_update_paths = 2131820546;
  }
}
