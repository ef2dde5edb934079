package com.selrofen.app;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int activity_back_in = 2130771980;
        public static int activity_back_out = 2130771981;
        public static int activity_in = 2130771982;
        public static int activity_out = 2130771983;
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2131034137;
        public static int accent_soft = 2131034140;
        public static int background = 2131034143;
        public static int bubble_assistant = 2131034154;
        public static int bubble_user = 2131034155;
        public static int bubble_user_text = 2131034156;
        public static int danger = 2131034165;
        public static int danger_soft = 2131034166;
        public static int divider = 2131034209;
        public static int ic_launcher_background = 2131034216;
        public static int muted = 2131034871;
        public static int nav_item = 2131034872;
        public static int on_accent = 2131034875;
        public static int scrim = 2131034886;
        public static int skeleton = 2131034891;
        public static int surface = 2131034892;
        public static int surface_sunken = 2131034893;
        public static int surface_variant = 2131034894;
        public static int text = 2131034901;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int bottom_nav_height = 2131099730;
        public static int button_height = 2131099731;
        public static int content_max_width = 2131099743;
        public static int input_height = 2131099805;
        public static int nav_results_height = 2131100432;
        public static int page_margin = 2131100448;
        public static int radius_l = 2131100449;
        public static int radius_m = 2131100450;
        public static int radius_s = 2131100451;
        public static int radius_tail = 2131100452;
        public static int radius_xl = 2131100453;
        public static int radius_xs = 2131100454;
        public static int space_l = 2131100455;
        public static int space_m = 2131100456;
        public static int space_s = 2131100457;
        public static int space_xl = 2131100458;
        public static int space_xs = 2131100459;
        public static int space_xxl = 2131100460;
        public static int text_body = 2131100461;
        public static int text_caption = 2131100462;
        public static int text_display = 2131100463;
        public static int text_headline = 2131100464;
        public static int text_mono_code = 2131100465;
        public static int text_title = 2131100466;
        public static int toolbar_height = 2131100467;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_sheet_handle = 2131165305;
        public static int ic_chevron_down = 2131165326;
        public static int ic_close = 2131165329;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_nav = 2131165339;
        public static int ic_send = 2131165341;
        public static int ic_server = 2131165342;
        public static int ic_tab_chat = 2131165343;
        public static int ic_tab_device = 2131165344;
        public static int ic_tab_files = 2131165345;
        public static int ic_tab_settings = 2131165346;
        public static int ic_tab_weather = 2131165347;
    }

    public static final class id {
        private id() {
        }

        public static int app_bar = 2131230800;
        public static int bottom_nav = 2131230815;
        public static int bubble_text = 2131230820;
        public static int chat_clear = 2131230834;
        public static int chat_empty = 2131230835;
        public static int chat_input = 2131230836;
        public static int chat_list = 2131230837;
        public static int chat_send = 2131230838;
        public static int day_label = 2131230866;
        public static int day_meta = 2131230867;
        public static int day_range = 2131230868;
        public static int day_text = 2131230869;
        public static int device_code = 2131230881;
        public static int device_code_ttl = 2131230882;
        public static int device_list = 2131230883;
        public static int device_list_empty = 2131230884;
        public static int device_list_title = 2131230885;
        public static int device_meta = 2131230886;
        public static int device_name = 2131230887;
        public static int device_nav = 2131230888;
        public static int device_pair_action = 2131230889;
        public static int device_pair_close = 2131230890;
        public static int device_pair_qr_missing = 2131230891;
        public static int device_pair_renew = 2131230892;
        public static int device_pair_scan_hint = 2131230893;
        public static int device_qr = 2131230894;
        public static int device_qr_box = 2131230895;
        public static int device_revoke = 2131230896;
        public static int device_scroll = 2131230897;
        public static int files_empty = 2131230933;
        public static int files_list = 2131230934;
        public static int files_new = 2131230935;
        public static int files_refresh = 2131230936;
        public static int login_busy = 2131230994;
        public static int login_confirm = 2131230995;
        public static int login_confirm_field = 2131230996;
        public static int login_mode = 2131230997;
        public static int login_password = 2131230998;
        public static int login_password_field = 2131230999;
        public static int login_phone = 2131231000;
        public static int login_phone_field = 2131231001;
        public static int login_submit = 2131231002;
        public static int memo_meta = 2131231029;
        public static int memo_preview = 2131231030;
        public static int memo_title = 2131231031;
        public static int nav_controls = 2131231066;
        public static int nav_detail = 2131231067;
        public static int nav_exit = 2131231068;
        public static int nav_hud = 2131231069;
        public static int nav_overlay = 2131231070;
        public static int nav_overview = 2131231071;
        public static int nav_results = 2131231072;
        public static int nav_results_card = 2131231073;
        public static int nav_search = 2131231074;
        public static int nav_search_field = 2131231075;
        public static int nav_search_input = 2131231076;
        public static int nav_search_row = 2131231077;
        public static int nav_settings = 2131231078;
        public static int nav_status = 2131231079;
        public static int nav_stop = 2131231080;
        public static int navi_host = 2131231081;
        public static int note_body = 2131231097;
        public static int note_body_field = 2131231098;
        public static int note_save = 2131231099;
        public static int note_title = 2131231100;
        public static int note_title_field = 2131231101;
        public static int note_upload = 2131231102;
        public static int page_container = 2131231127;
        public static int pair_content = 2131231128;
        public static int result_snippet = 2131231149;
        public static int result_title = 2131231150;
        public static int settings_check_update = 2131231181;
        public static int settings_counts = 2131231182;
        public static int settings_key = 2131231183;
        public static int settings_key_field = 2131231184;
        public static int settings_logout = 2131231185;
        public static int settings_model = 2131231186;
        public static int settings_model_custom = 2131231187;
        public static int settings_model_custom_field = 2131231188;
        public static int settings_model_field = 2131231189;
        public static int settings_name = 2131231190;
        public static int settings_name_field = 2131231191;
        public static int settings_phone = 2131231192;
        public static int settings_save = 2131231193;
        public static int settings_ssid = 2131231194;
        public static int settings_ssid_field = 2131231195;
        public static int settings_version = 2131231196;
        public static int settings_wifi = 2131231197;
        public static int settings_wifi_field = 2131231198;
        public static int tab_chat = 2131231238;
        public static int tab_device = 2131231239;
        public static int tab_files = 2131231240;
        public static int tab_settings = 2131231241;
        public static int tab_weather = 2131231242;
        public static int tip_body = 2131231273;
        public static int tip_title = 2131231274;
        public static int toolbar = 2131231279;
        public static int weather_city = 2131231308;
        public static int weather_city_card = 2131231309;
        public static int weather_city_field = 2131231310;
        public static int weather_city_field2 = 2131231311;
        public static int weather_city_input = 2131231312;
        public static int weather_city_input2 = 2131231313;
        public static int weather_city_save = 2131231314;
        public static int weather_city_save2 = 2131231315;
        public static int weather_days_card = 2131231316;
        public static int weather_days_list = 2131231317;
        public static int weather_dress_card = 2131231318;
        public static int weather_dress_list = 2131231319;
        public static int weather_empty_card = 2131231320;
        public static int weather_locate = 2131231321;
        public static int weather_locate2 = 2131231322;
        public static int weather_locate_status = 2131231323;
        public static int weather_metrics = 2131231324;
        public static int weather_outfit = 2131231325;
        public static int weather_refresh = 2131231326;
        public static int weather_summary = 2131231327;
        public static int weather_temp = 2131231328;
        public static int weather_text = 2131231329;
        public static int weather_travel_card = 2131231330;
        public static int weather_travel_list = 2131231331;
        public static int weather_updated = 2131231332;
    }

    public static final class interpolator {
        private interpolator() {
        }

        public static int ease_glance = 2131361798;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_nav = 2131427358;
        public static int fragment_chat = 2131427375;
        public static int fragment_device = 2131427376;
        public static int fragment_files = 2131427377;
        public static int fragment_settings = 2131427378;
        public static int fragment_weather = 2131427379;
        public static int item_chat_assistant = 2131427382;
        public static int item_chat_user = 2131427383;
        public static int item_device = 2131427384;
        public static int item_memo = 2131427385;
        public static int item_nav_result = 2131427386;
        public static int item_tip = 2131427387;
        public static int item_weather_day = 2131427388;
        public static int sheet_new_note = 2131427449;
        public static int sheet_pairing = 2131427450;
        public static int view_nav_search = 2131427452;
    }

    public static final class menu {
        private menu() {
        }

        public static int nav_bottom = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {
        }

        public static int action_cancel = 2131755035;
        public static int action_close = 2131755036;
        public static int action_delete = 2131755037;
        public static int action_ok = 2131755038;
        public static int action_refresh = 2131755039;
        public static int action_retry = 2131755040;
        public static int action_save = 2131755041;
        public static int app_name = 2131755043;
        public static int chat_clear = 2131755061;
        public static int chat_clear_body = 2131755062;
        public static int chat_clear_title = 2131755063;
        public static int chat_empty = 2131755064;
        public static int chat_image = 2131755065;
        public static int chat_input_hint = 2131755066;
        public static int chat_need_key = 2131755067;
        public static int chat_send = 2131755068;
        public static int chat_thinking = 2131755069;
        public static int chat_title = 2131755070;
        public static int choose_file = 2131755071;
        public static int device_last_seen = 2131755073;
        public static int device_list_empty = 2131755074;
        public static int device_list_title = 2131755075;
        public static int device_never_seen = 2131755076;
        public static int device_pair_code_label = 2131755077;
        public static int device_pair_code_ttl = 2131755078;
        public static int device_pair_new = 2131755079;
        public static int device_pair_qr_missing = 2131755080;
        public static int device_pair_renew = 2131755081;
        public static int device_pair_scan_hint = 2131755082;
        public static int device_pair_sheet_title = 2131755083;
        public static int device_revoke = 2131755084;
        public static int device_revoke_body = 2131755085;
        public static int device_revoke_title = 2131755086;
        public static int device_revoked = 2131755087;
        public static int device_title = 2131755088;
        public static int device_unknown_name = 2131755089;
        public static int download_failed = 2131755090;
        public static int download_started = 2131755091;
        public static int empty_dash = 2131755092;
        public static int error_no_server = 2131755095;
        public static int error_server_busy = 2131755096;
        public static int error_ssl = 2131755097;
        public static int files_count = 2131755101;
        public static int files_delete_body = 2131755102;
        public static int files_delete_title = 2131755103;
        public static int files_empty = 2131755104;
        public static int files_new = 2131755105;
        public static int files_new_title = 2131755106;
        public static int files_note_body = 2131755107;
        public static int files_note_tag = 2131755108;
        public static int files_note_title = 2131755109;
        public static int files_title = 2131755110;
        public static int files_too_large = 2131755111;
        public static int files_upload = 2131755112;
        public static int login_error_confirm = 2131755116;
        public static int login_error_password = 2131755117;
        public static int login_error_phone = 2131755118;
        public static int login_lead = 2131755119;
        public static int login_mode_login = 2131755120;
        public static int login_mode_register = 2131755121;
        public static int login_password = 2131755122;
        public static int login_password_confirm = 2131755123;
        public static int login_phone = 2131755124;
        public static int login_submit = 2131755125;
        public static int login_submit_register = 2131755126;
        public static int login_switch_to_login = 2131755127;
        public static int login_switch_to_register = 2131755128;
        public static int login_title = 2131755129;
        public static int nav_detail_hint = 2131755230;
        public static int nav_exit = 2131755231;
        public static int nav_locating = 2131755232;
        public static int nav_overview = 2131755233;
        public static int nav_overview_back = 2131755234;
        public static int nav_search = 2131755235;
        public static int nav_search_hint = 2131755236;
        public static int nav_settings = 2131755237;
        public static int nav_settings_title = 2131755238;
        public static int nav_stop = 2131755239;
        public static int nav_stop_short = 2131755240;
        public static int nav_title = 2131755241;
        public static int nav_traffic_off = 2131755242;
        public static int nav_traffic_on = 2131755243;
        public static int nav_view_car = 2131755244;
        public static int nav_view_north = 2131755245;
        public static int no_app_for_link = 2131755246;
        public static int no_file_picker = 2131755247;
        public static int settings_account = 2131755257;
        public static int settings_api_key = 2131755258;
        public static int settings_api_key_hint = 2131755259;
        public static int settings_check_update = 2131755260;
        public static int settings_counts = 2131755261;
        public static int settings_device_name = 2131755262;
        public static int settings_logout = 2131755263;
        public static int settings_logout_body = 2131755264;
        public static int settings_logout_title = 2131755265;
        public static int settings_model = 2131755266;
        public static int settings_model_custom = 2131755267;
        public static int settings_phone = 2131755268;
        public static int settings_saved = 2131755269;
        public static int settings_section_client = 2131755270;
        public static int settings_section_glasses = 2131755271;
        public static int settings_section_model = 2131755272;
        public static int settings_title = 2131755273;
        public static int settings_version = 2131755274;
        public static int settings_wifi_password = 2131755275;
        public static int settings_wifi_ssid = 2131755276;
        public static int tab_chat = 2131755280;
        public static int tab_device = 2131755281;
        public static int tab_files = 2131755282;
        public static int tab_settings = 2131755283;
        public static int tab_weather = 2131755284;
        public static int update_downloading = 2131755285;
        public static int update_failed = 2131755286;
        public static int update_install = 2131755287;
        public static int update_install_cancel = 2131755288;
        public static int update_install_message = 2131755289;
        public static int update_install_title = 2131755290;
        public static int update_later = 2131755291;
        public static int update_latest = 2131755292;
        public static int update_mandatory = 2131755293;
        public static int update_no_changelog = 2131755294;
        public static int update_no_release = 2131755295;
        public static int update_now = 2131755296;
        public static int update_size = 2131755297;
        public static int update_title = 2131755298;
        public static int weather_city_hint = 2131755299;
        public static int weather_days_title = 2131755300;
        public static int weather_dress = 2131755301;
        public static int weather_empty = 2131755302;
        public static int weather_locate = 2131755303;
        public static int weather_locate_auth = 2131755304;
        public static int weather_locate_denied = 2131755305;
        public static int weather_locate_failed = 2131755306;
        public static int weather_locate_network = 2131755307;
        public static int weather_located_by_gps = 2131755308;
        public static int weather_locating = 2131755309;
        public static int weather_precip = 2131755310;
        public static int weather_refresh = 2131755311;
        public static int weather_save_city = 2131755312;
        public static int weather_title = 2131755313;
        public static int weather_travel = 2131755314;
        public static int weather_updated = 2131755315;
        public static int weather_uv = 2131755316;
    }

    public static final class style {
        private style() {
        }

        public static int Animation_Glance_Window = 2131820550;
        public static int ShapeAppearanceOverlay_Glance_BubbleAssistant = 2131820934;
        public static int ShapeAppearanceOverlay_Glance_BubbleUser = 2131820935;
        public static int ShapeAppearanceOverlay_Glance_Dialog = 2131820936;
        public static int ShapeAppearance_Glance_L = 2131820886;
        public static int ShapeAppearance_Glance_M = 2131820887;
        public static int ShapeAppearance_Glance_S = 2131820888;
        public static int ShapeAppearance_Glance_XL = 2131820889;
        public static int ShapeAppearance_Glance_XS = 2131820890;
        public static int TextAppearance_Glance_Body = 2131821020;
        public static int TextAppearance_Glance_Caption = 2131821021;
        public static int TextAppearance_Glance_DialogTitle = 2131821022;
        public static int TextAppearance_Glance_Display = 2131821023;
        public static int TextAppearance_Glance_Headline = 2131821024;
        public static int TextAppearance_Glance_Section = 2131821025;
        public static int TextAppearance_Glance_Temperature = 2131821026;
        public static int TextAppearance_Glance_Toolbar = 2131821027;
        public static int ThemeOverlay_Glance_BottomSheet = 2131821201;
        public static int ThemeOverlay_Glance_Dialog = 2131821202;
        public static int Theme_Glance = 2131821112;
        public static int Theme_Glance_Nav = 2131821113;
        public static int Widget_Glance_BottomNav = 2131821393;
        public static int Widget_Glance_BottomNav_Indicator = 2131821394;
        public static int Widget_Glance_BottomSheet = 2131821395;
        public static int Widget_Glance_Button = 2131821396;
        public static int Widget_Glance_Button_Outlined = 2131821397;
        public static int Widget_Glance_Button_Text = 2131821398;
        public static int Widget_Glance_Card = 2131821399;
        public static int Widget_Glance_Card_Clickable = 2131821400;
        public static int Widget_Glance_Snackbar = 2131821401;
        public static int Widget_Glance_Snackbar_Text = 2131821402;
        public static int Widget_Glance_TextInput = 2131821403;
        public static int Widget_Glance_Toolbar = 2131821404;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131951616;
        public static int network_security_config = 2131951617;
    }
}
