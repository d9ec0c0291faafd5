package br.com.sytalor.contain;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_accent = 0x7f010000;
    public static int brand_gold_pressed = 0x7f010001;
    public static int brand_gold_soft = 0x7f010002;
    public static int brand_primary = 0x7f010003;
    public static int button_primary_text = 0x7f010004;
    public static int button_secondary_text = 0x7f010005;
    public static int preview_background = 0x7f010006;
    public static int surface = 0x7f010007;
    public static int surface_border = 0x7f010008;
    public static int surface_deep = 0x7f010009;
    public static int surface_elevated = 0x7f01000a;
    public static int surface_focused = 0x7f01000b;
    public static int text_disabled = 0x7f01000c;
    public static int text_on_gold = 0x7f01000d;
    public static int text_primary = 0x7f01000e;
    public static int text_secondary = 0x7f01000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7f020000;
    public static int bg_app_surface = 0x7f020001;
    public static int bg_button_primary = 0x7f020002;
    public static int bg_button_secondary = 0x7f020003;
    public static int bg_input = 0x7f020004;
    public static int bg_setup_card = 0x7f020005;
    public static int tv_banner = 0x7f020006;
  }

  public static final class id {
    private id() {}

    public static int autoStartCheck = 0x7f030000;
    public static int cancelButton = 0x7f030001;
    public static int displayOnlyCheck = 0x7f030002;
    public static int errorMessage = 0x7f030003;
    public static int errorPanel = 0x7f030004;
    public static int errorSettingsButton = 0x7f030005;
    public static int kioskCheck = 0x7f030006;
    public static int passwordConfirmInput = 0x7f030007;
    public static int passwordInput = 0x7f030008;
    public static int previewPlaceholder = 0x7f030009;
    public static int previewProgress = 0x7f03000a;
    public static int previewStatus = 0x7f03000b;
    public static int previewWebView = 0x7f03000c;
    public static int progress = 0x7f03000d;
    public static int refreshMinutesInput = 0x7f03000e;
    public static int remoteSetupStatus = 0x7f03000f;
    public static int remoteSetupUrl = 0x7f030010;
    public static int restoreUrlTemplateButton = 0x7f030011;
    public static int retryButton = 0x7f030012;
    public static int root = 0x7f030013;
    public static int saveButton = 0x7f030014;
    public static int setupQrCode = 0x7f030015;
    public static int testUrlButton = 0x7f030016;
    public static int updateButton = 0x7f030017;
    public static int updateStatus = 0x7f030018;
    public static int urlInput = 0x7f030019;
    public static int webView = 0x7f03001a;
    public static int zoomPercentInput = 0x7f03001b;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f040000;
    public static int activity_setup = 0x7f040001;
  }

  public static final class string {
    private string() {}

    public static int app_description = 0x7f050000;
    public static int app_name = 0x7f050001;
    public static int auto_start_label = 0x7f050002;
    public static int blocked_navigation = 0x7f050003;
    public static int brand_signature = 0x7f050004;
    public static int cancel = 0x7f050005;
    public static int config_password_message = 0x7f050006;
    public static int config_password_title = 0x7f050007;
    public static int default_url_template = 0x7f050008;
    public static int display_only_label = 0x7f050009;
    public static int download_blocked = 0x7f05000a;
    public static int invalid_password = 0x7f05000b;
    public static int invalid_refresh = 0x7f05000c;
    public static int invalid_url = 0x7f05000d;
    public static int invalid_zoom = 0x7f05000e;
    public static int kiosk_label = 0x7f05000f;
    public static int load_error_message = 0x7f050010;
    public static int load_error_title = 0x7f050011;
    public static int open_settings = 0x7f050012;
    public static int password_confirm_compact_hint = 0x7f050013;
    public static int password_confirm_label = 0x7f050014;
    public static int password_hint = 0x7f050015;
    public static int password_keep_hint = 0x7f050016;
    public static int password_label = 0x7f050017;
    public static int password_mismatch = 0x7f050018;
    public static int password_section_label = 0x7f050019;
    public static int preview_error = 0x7f05001a;
    public static int preview_loaded = 0x7f05001b;
    public static int preview_loading = 0x7f05001c;
    public static int preview_placeholder = 0x7f05001d;
    public static int preview_ready = 0x7f05001e;
    public static int preview_title = 0x7f05001f;
    public static int refresh_compact_label = 0x7f050020;
    public static int refresh_label = 0x7f050021;
    public static int remote_setup_help = 0x7f050022;
    public static int remote_setup_port_error = 0x7f050023;
    public static int remote_setup_qr_description = 0x7f050024;
    public static int remote_setup_starting = 0x7f050025;
    public static int remote_setup_title = 0x7f050026;
    public static int remote_setup_unavailable = 0x7f050027;
    public static int restore_url_template = 0x7f050028;
    public static int retry = 0x7f050029;
    public static int save_and_open = 0x7f05002a;
    public static int saving_configuration = 0x7f05002b;
    public static int security_note = 0x7f05002c;
    public static int security_note_compact = 0x7f05002d;
    public static int security_note_network = 0x7f05002e;
    public static int settings = 0x7f05002f;
    public static int setup_intro = 0x7f050030;
    public static int setup_intro_compact = 0x7f050031;
    public static int setup_intro_network = 0x7f050032;
    public static int setup_title = 0x7f050033;
    public static int ssl_error = 0x7f050034;
    public static int test_url = 0x7f050035;
    public static int update_already_downloading = 0x7f050036;
    public static int update_app = 0x7f050037;
    public static int update_confirm_on_tv = 0x7f050038;
    public static int update_download_error = 0x7f050039;
    public static int update_download_title = 0x7f05003a;
    public static int update_downloading = 0x7f05003b;
    public static int update_installer_missing = 0x7f05003c;
    public static int update_invalid_apk = 0x7f05003d;
    public static int update_older_version = 0x7f05003e;
    public static int update_permission_denied = 0x7f05003f;
    public static int update_permission_required = 0x7f050040;
    public static int update_ready = 0x7f050041;
    public static int update_signature_error = 0x7f050042;
    public static int update_storage_error = 0x7f050043;
    public static int update_wrong_package = 0x7f050044;
    public static int url_hint = 0x7f050045;
    public static int url_label = 0x7f050046;
    public static int use_url_template = 0x7f050047;
    public static int wrong_password = 0x7f050048;
    public static int zoom_compact_label = 0x7f050049;
  }

  public static final class style {
    private style() {}

    public static int Theme_ContaIn = 0x7f060000;
    public static int Widget_ContaIn_Button_Compact = 0x7f060001;
    public static int Widget_ContaIn_Button_Compact_Primary = 0x7f060002;
    public static int Widget_ContaIn_Input = 0x7f060003;
    public static int Widget_ContaIn_Input_Compact = 0x7f060004;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f070000;
  }
}
