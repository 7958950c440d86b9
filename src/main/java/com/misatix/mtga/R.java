package com.misatix.mtga;

public final class R {
  private R() {}

  public static final class drawable {
    public static int com_braze_push_small_notification_icon=0x7f08006b;
    public static int mtga_notification=0x7f080081;

    private drawable() {}
  }

  public static final class mipmap {
    public static int app_icon=0x7f0d0000;
    public static int app_icon_round=0x7f0d0001;
    public static int ic_launcher_background=0x7f0d0002;
    public static int ic_launcher_foreground=0x7f0d0003;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0f0022;
    public static int default_web_client_id=0x7f0f0044;
    public static int game_view_content_description=0x7f0f0046;
    public static int gcm_defaultSenderId=0x7f0f0047;
    public static int google_api_key=0x7f0f0048;
    public static int google_app_id=0x7f0f0049;
    public static int google_crash_reporting_api_key=0x7f0f004a;
    public static int google_storage_bucket=0x7f0f004b;
    public static int project_id=0x7f0f004c;

    private string() {}
  }

  public static final class xml {
    public static int backup_rules_config=0x7f120000;
    public static int network_security_config=0x7f120002;

    private xml() {}
  }

}
