package app.talneren.mobile;

public final class R {

  private R() {}

  public static final class color {

    public static int ardoise = 2131099677;
    public static int braise = 2131099683;
    public static int ic_launcher_background = 2131099777;
    public static int notification_color = 2131100604;

    private color() {}
  }

  public static final class drawable {

    public static int ic_launcher_background = 2131230911;
    public static int ic_launcher_foreground = 2131230912;
    public static int notification_icon = 2131230994;
    public static int splash = 2131231001;

    private drawable() {}
  }

  public static final class layout {

    public static int activity_main = 2131492894;

    private layout() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;

    private mipmap() {}
  }

  public static final class string {

    public static int app_name = 2131820574;
    public static int title_activity_main = 2131820790;
    public static int package_name = 2131820776;
    public static int custom_url_scheme = 2131820635;
    public static int default_web_client_id = 2131820637;
    public static int gcm_defaultSenderId = 2131820654;
    public static int google_api_key = 2131820658;
    public static int google_app_id = 2131820659;
    public static int google_crash_reporting_api_key = 2131820660;
    public static int google_storage_bucket = 2131820661;
    public static int project_id = 2131820782;

    private string() {}
  }

  public static final class style {

    public static int AppTheme = 2131886091;
    public static int AppTheme_NoActionBar = 2131886092;
    public static int AppTheme_NoActionBarLaunch = 2131886093;

    private style() {}
  }

  public static final class xml {
    public static int config = 2132017153;
    public static int file_paths = 2132017154;

    private xml() {}
  }
}
