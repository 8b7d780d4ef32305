package de.cyveria.wisim;

/**
 * Class pointing to the resources
 */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int progressBar = 0x7f080144;

    public static int webView = 0x7f0801c6;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700a5;

    public static int ic_launcher_foreground = 0x7f0700a6;

    public static int ic_notification = 0x7f0700ae;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f05006c;

    public static int anno_amber = 0x7f05001d;

    public static int anno_navy = 0x7f05001e;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001f;

    public static int default_notification_channel_description = 0x7f100044;

    public static int default_notification_channel_id = 0x7f100045;

    public static int default_notification_channel_name = 0x7f100046;

    public static int gcm_defaultSenderId = 0x7f100050;

    public static int google_api_key = 0x7f100051;

    public static int google_app_id = 0x7f100052;

    public static int google_crash_reporting_api_key = 0x7f100053;

    public static int google_storage_bucket = 0x7f100059;

    public static int project_id = 0x7f1000c6;

    public static int announcement_confirm = 0x7f10001e;

    public static int early_access_message = 0x7f100048;

    public static int early_access_title = 0x7f100049;

    public static int google_signin_later = 0x7f100054;

    public static int google_signin_missing_client = 0x7f100056;

    public static int google_signin_yes = 0x7f100058;

    public static int google_signin_title = 0x7f100057;

    public static int early_access_confirm = 0x7f100047;

    public static int google_signin_message = 0x7f100055;
  }

  public static final class style {
    private style() {}

    public static int Theme_WiSim = 0x7f110275;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f130000;
  }
}
