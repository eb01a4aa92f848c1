package com.pririren.simplatform;

public final class R {

    private R() {}

    // =========================
    // DRAWABLE
    // =========================

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 2131230821;
        public static int ic_launcher_foreground = 2131230822;
        public static int logo = 2131230824;
        public static int logo_light = 2131230833;
        public static int logo_monochrome = 2131230834;
        public static int logo_anim_full = 2131230825;
        public static int logo_anim_full_dark = 2131230826;
        public static int logo_anim_sim = 2131230830;
        public static int logo_anim_sim_dark = 2131230831;
        public static int logo_anim_platform = 2131230828;
        public static int logo_anim_platform_dark = 2131230829;
        public static int logo_anim_mark = 2131230827;
        public static int logo_anim_pririren = 2131230832;
        public static int splash_empty = 2131230853;
        public static int widget_background = 2131230858;
        public static int widget_badge_bg = 2131230859;
        public static int widget_card_bg = 2131230863;
        public static int widget_button_bg = 2131230862;
        public static int widget_action_btn_bg = 2131230857;
        public static int widget_btn_start_bg = 2131230860;
        public static int widget_btn_stop_bg = 2131230861;
        public static int widget_refresh_bg = 2131230864;
        public static int dialog_rounded_bg = 2131230810;
        public static int dynamic_island_pill_bg = 2131230812;
        public static int dynamic_island_expanded_bg = 2131230811;
        public static int overlay_badge_bg = 2131230849;
        public static int overlay_badge_active_bg = 2131230848;
        public static int overlay_btn_green_bg = 2131230850;
        public static int overlay_btn_orange_bg = 2131230851;
        public static int overlay_btn_red_bg = 2131230852;
    }

    // =========================
    // MIPMAP
    // =========================

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }

    // =========================
    // STRING
    // =========================

    public static final class string {

        private string() {}

        public static int auto_dl_session = 2131624003;
        public static int auto_dl_usage_today = 2131624014;
        public static int auto_dl_peak = 2131623997;
        public static int auto_dl_target_limit = 2131624008;
        public static int auto_dl_unlimited = 2131624013;
        public static int auto_dl_start = 2131624006;
        public static int auto_dl_pause = 2131623995;
        public static int auto_dl_resume = 2131624002;
        public static int settings_portal_fullscreen_title = 2131624410;
        public static int settings_portal_fullscreen_desc = 2131624409;
        public static int auto_dl_stop = 2131624007;
        public static int auto_dl_reset_confirm = 2131623999;
        public static int auto_dl_custom_hint = 2131623982;
        public static int auto_dl_set = 2131624004;
        public static int auto_dl_reset_btn = 2131623998;
        public static int auto_dl_unit_mb = 2131624012;
        public static int auto_dl_unit_gb = 2131624011;
        public static int auto_dl_paused_status = 2131623996;
        public static int settings_appearance_section = 2131624381;
        public static int settings_ping_monitor_title = 2131624408;
        public static int settings_ping_monitor_desc = 2131624407;
        public static int settings_rolling_numbers_title = 2131624412;
        public static int settings_rolling_numbers_desc = 2131624411;
        public static int settings_dynamic_island_master_title = 2131624393;
        public static int settings_dynamic_island_master_desc = 2131624392;
        public static int settings_dark_mode_title = 2131624390;
        public static int settings_dark_mode_desc = 2131624389;
        public static int settings_amoled_title = 2131624380;
        public static int settings_amoled_desc = 2131624379;
        public static int settings_haptic_title = 2131624395;
        public static int settings_haptic_desc = 2131624394;
        public static int settings_thermal_title = 2131624423;
        public static int settings_thermal_desc = 2131624422;
        public static int unknown = 2131624470;
        public static int no = 2131624251;
        public static int yes = 2131624537;
        public static int dynamic_island_today = 2131624096;
        public static int dynamic_island_month = 2131624091;
        public static int dynamic_island_session = 2131624094;
        public static int dynamic_island_pause = 2131624092;
        public static int dynamic_island_resume = 2131624093;
        public static int dynamic_island_stop = 2131624095;
        public static int widget_open_app = 2131624517;
        public static int widget_offline = 2131624515;
        public static int widget_usage_today = 2131624531;
        public static int widget_roaming_on = 2131624524;
        public static int widget_roaming_off = 2131624523;
        public static int widget_start = 2131624526;
        public static int app_name = 2131623971;
        public static int nav_traffic = 2131624242;
        public static int nav_net_status = 2131624237;
        public static int nav_comm = 2131624234;
        public static int nav_history = 2131624236;
        public static int nav_settings = 2131624239;
        public static int nav_general_settings = 2131624235;
        public static int nav_auto_download = 2131624233;
        public static int nav_support = 2131624241;
        public static int nav_platform = 2131624238;
        public static int nav_sim_config = 2131624240;
        public static int device_footer_label = 2131624085;
        public static int back_to_history = 2131624015;
        public static int settings_title = 2131624424;
        public static int settings_language_section = 2131624405;
        public static int language_dialog_title = 2131624149;
        public static int language_ru = 2131624151;
        public static int language_uz = 2131624152;
        public static int language_en = 2131624150;
        public static int lang_short_ru = 2131624147;
        public static int lang_short_uz = 2131624148;
        public static int lang_short_en = 2131624146;
        public static int settings_autodl_section = 2131624382;
        public static int settings_data_section = 2131624391;
        public static int settings_system_section = 2131624421;
        public static int settings_info_engine = 2131624397;
        public static int settings_info_engine_val = 2131624398;
        public static int settings_info_sound_status = 2131624403;
        public static int settings_info_sound_val = 2131624404;
        public static int settings_info_rolling_status = 2131624401;
        public static int settings_info_rolling_val = 2131624402;
        public static int settings_info_ping_status = 2131624399;
        public static int settings_info_ping_val = 2131624400;
        public static int settings_info_app_version = 2131624396;
        public static int settings_about_section = 2131624378;
        public static int comm_tools_title = 2131624055;
        public static int tab_mobile = 2131624450;
        public static int tab_wifi = 2131624452;
        public static int tab_roaming = 2131624451;
        public static int scroll_to_top = 2131624352;
        public static int section_identity = 2131624355;
        public static int section_radio_signal = 2131624356;
        public static int section_connectivity = 2131624354;
        public static int arfcn_label = 2131623978;
        public static int voip_ready = 2131624505;
        public static int volte_support = 2131624506;
        public static int duplex_mode_label = 2131624090;
        public static int live_throughput_title = 2131624154;
        public static int graph_speed_label = 2131624134;
        public static int graph_time_label = 2131624135;
        public static int graph_peak_label = 2131624132;
        public static int in_service = 2131624141;
        public static int emergency_only = 2131624097;
        public static int out_of_service = 2131624262;
        public static int status_label = 2131624442;
        public static int signal_strength = 2131624425;
        public static int operator_label = 2131624261;
        public static int preferred_voice_sim = 2131624319;
        public static int plan_reached_msg = 2131624271;
        public static int data_activity = 2131624068;
        public static int active_data_sim = 2131623964;
        public static int preferred_sms_sim = 2131624318;
        public static int iccid = 2131624137;
        public static int imei = 2131624138;
        public static int imsi = 2131624139;
        public static int mcc_mnc = 2131624228;
        public static int phone_number = 2131624269;
        public static int network_type = 2131624250;
        public static int ping_ms = 2131624270;
        public static int voice_capable = 2131624504;
        public static int sms_capable = 2131624436;
        public static int data_state = 2131624071;
        public static int carrier = 2131624043;
        public static int model = 2131624231;
        public static int active_data_badge = 2131623963;
        public static int chart_touch_hint = 2131624049;
        public static int graph_live_badge = 2131624131;
        public static int chart_distribution_title = 2131624045;
        public static int chart_other = 2131624046;
        public static int chart_selected_app_title = 2131624047;
        public static int permission_needed = 2131624268;
        public static int grant_phone = 2131624130;
        public static int no_apps_found = 2131624255;
        public static int not_selected = 2131624259;
        public static int loading_traffic_data = 2131624155;
        public static int tap_for_app_breakdown = 2131624454;
        public static int disabled = 2131624087;
        public static int enabled = 2131624098;
        public static int esim = 2131624100;
        public static int chart_center_total = 2131624044;
        public static int widget_title = 2131624528;
        public static int widget_today_label = 2131624529;
        public static int widget_month_label = 2131624512;
        public static int widget_speed_label = 2131624525;
        public static int widget_network_label = 2131624514;
        public static int widget_online = 2131624516;
        public static int widget_pin_title = 2131624521;
        public static int widget_pin_desc = 2131624519;
        public static int widget_pin_btn = 2131624518;
        public static int widget_pin_manual_hint = 2131624520;
        public static int save = 2131624348;
        public static int portal_close = 2131624282;
        public static int portal_minimize = 2131624299;
        public static int portal_save_current_account = 2131624310;
        public static int portal_saved_accounts = 2131624312;
        public static int portal_no_accounts = 2131624301;
        public static int portal_delete_account_msg = 2131624284;
        public static int portal_biometric_toggle_title = 2131624276;
        public static int portal_biometric_toggle_desc = 2131624275;
        public static int portal_master_pin_setup_title = 2131624292;
        public static int portal_master_pin_setup_msg = 2131624291;
        public static int portal_title = 2131624316;
        public static int portal_biometric_confirm_desc = 2131624274;
        public static int portal_save_account_prompt_title = 2131624309;
        public static int portal_save_account_prompt_msg = 2131624308;
        public static int portal_click_login_hint = 2131624281;
        public static int portal_protect_prompt_title = 2131624304;
        public static int portal_protect_prompt_msg = 2131624303;
        public static int portal_master_pin_unlock_title = 2131624294;
        public static int portal_master_pin_unlock_msg = 2131624293;
        public static int portal_delete_account_title = 2131624285;
        public static int portal_records_per_page = 2131624305;
        public static int portal_retry = 2131624307;
        public static int portal_error_title = 2131624288;
        public static int portal_error_desc = 2131624287;
        public static int portal_reload = 2131624306;
        public static int portal_login = 2131624289;
        public static int cancel = 2131624042;
        public static int portal_menu_reload = 2131624298;
        public static int portal_security_toggle_title = 2131624315;
        public static int portal_security_toggle_desc = 2131624314;
        public static int portal_biometric_btn = 2131624273;
        public static int portal_biometric_use_pin = 2131624277;
        public static int portal_pin_hint = 2131624302;
        public static int portal_master_pin_incorrect = 2131624290;
        public static int portal_clear_all = 2131624280;
        public static int portal_close_action = 2131624283;
        public static int connected_to = 2131624057;
        public static int cycle_total = 2131624066;
        public static int remaining = 2131624337;
        public static int forecast = 2131624125;
        public static int daily_budget = 2131624067;
        public static int connection_reliability = 2131624058;
        public static int add_usage = 2131623965;
        public static int usage_history = 2131624494;
        public static int delete = 2131624080;
        public static int mobile_data = 2131624229;
        public static int date_start = 2131624073;
        public static int date_end = 2131624072;
        public static int manual_adjustment = 2131624222;
        public static int download = 2131624088;
        public static int upload = 2131624492;
        public static int total = 2131624465;
        public static int apply = 2131623977;
        public static int current_limit = 2131624061;
        public static int set_data_limit = 2131624377;
        public static int enter_limit_mb = 2131624099;
        public static int days = 2131624075;
        public static int today = 2131624462;
        public static int yesterday = 2131624538;
        public static int select_date = 2131624357;
        public static int select_range = 2131624358;
        public static int usage_for = 2131624493;
        public static int session_summary_title = 2131624376;
        public static int session_summary_avg_speed = 2131624371;
        public static int session_summary_peak_speed = 2131624375;
        public static int session_summary_downloaded = 2131624373;
        public static int session_summary_duration = 2131624374;
        public static int session_summary_close = 2131624372;
        public static int clear_overrides = 2131624052;
        public static int manual_overrides = 2131624226;
        public static int manual_iccid = 2131624223;
        public static int manual_imsi = 2131624224;
        public static int manual_phone = 2131624227;
        public static int manual_name = 2131624225;
        public static int overrides_note = 2131624265;
        public static int update_error_toast = 2131624483;
        public static int copied_prefix = 2131624059;
        public static int network_ready = 2131624249;
        public static int vpn_status_connected = 2131624508;
        public static int vpn_status_connecting = 2131624509;
        public static int vpn_status_cellular = 2131624507;
        public static int sim_state = 2131624434;
        public static int sim_ready = 2131624432;
        public static int sim_empty = 2131624429;
        public static int no_sim = 2131624256;
        public static int sim_config_guard_title = 2131624427;
        public static int sim_private_key_label_dlg = 2131624430;
        public static int no_usage_selected = 2131624258;
        public static int data_analyzer = 2131624069;
        public static int find_app_toast = 2131624106;
        public static int battery_barrier_title = 2131624028;
        public static int battery_barrier_subtitle = 2131624027;
        public static int battery_barrier_reason1_title = 2131624024;
        public static int battery_barrier_reason1_desc = 2131624023;
        public static int battery_barrier_reason2_title = 2131624026;
        public static int battery_barrier_reason2_desc = 2131624025;
        public static int battery_barrier_btn_direct_prompt = 2131624019;
        public static int battery_barrier_info_title = 2131624021;
        public static int battery_barrier_granted_toast = 2131624020;
        public static int battery_barrier_not_granted_toast = 2131624022;
        public static int bg_monitor_title = 2131624030;
        public static int bg_monitor_desc = 2131624029;
        public static int island_priority_active = 2131624145;
        public static int reliability_strong = 2131624336;
        public static int reliability_stable = 2131624335;
        public static int reliability_desc = 2131624334;
        public static int app_scale_title = 2131623975;
        public static int app_scale_desc = 2131623972;
        public static int app_scale_reset = 2131623973;
        public static int scale_confirm_desc = 2131624350;
        public static int default_sms_app = 2131624079;
        public static int no_sims_to_configure = 2131624257;
        public static int android_version = 2131623967;
        public static int roaming_analyzer = 2131624343;
        public static int wifi_analyzer = 2131624532;
        public static int stealth_background_tag = 2131624443;
        public static int restrict_background_hint = 2131624338;
        public static int restricted_setting_title = 2131624340;
        public static int restricted_setting_desc = 2131624339;
        public static int open_settings = 2131624260;
        public static int update_rate_limit_toast = 2131624491;
        public static int update_checking_toast = 2131624478;
        public static int update_latest_toast = 2131624484;
        public static int update_dialog_version = 2131624481;
        public static int update_dialog_changelog_title = 2131624480;
        public static int update_dialog_btn_later = 2131624479;
        public static int update_notif_channel_name = 2131624488;
        public static int update_notif_channel_desc = 2131624487;
        public static int update_notif_title = 2131624490;
        public static int update_notif_text = 2131624489;
        public static int update_notif_big_title = 2131624486;
        public static int update_notif_big_text = 2131624485;
        public static int wifi_tap_to_set_name = 2131624536;
        public static int wifi_name_dialog_title = 2131624534;
        public static int wifi_name_dialog_desc = 2131624533;
        public static int wifi_name_hint = 2131624535;
        public static int session_memory_title = 2131624370;
        public static int session_memory_subtitle = 2131624369;
        public static int session_memory_calc_selected = 2131624360;
        public static int session_memory_calc_total = 2131624361;
        public static int session_memory_select_all = 2131624368;
        public static int session_memory_deselect_all = 2131624364;
        public static int session_memory_delete_selected = 2131624363;
        public static int session_memory_clear_all = 2131624362;
        public static int session_memory_empty = 2131624365;
        public static int session_memory_history_action = 2131624366;
        public static int session_memory_latest_prefix = 2131624367;
        public static int app_settings_open_toast = 2131623976;
        public static int update_download_error = 2131624482;
        public static int sync_desc = 2131624447;
        public static int net_guard_title = 2131624247;
        public static int net_guard_msg = 2131624246;
        public static int net_guard_blocked = 2131624244;
        public static int net_guard_ignore_and_start = 2131624245;
        public static int update_banner_available = 2131624471;
        public static int update_banner_downloading = 2131624476;
        public static int update_banner_downloaded = 2131624475;
        public static int update_banner_whats_new = 2131624477;
        public static int update_banner_btn_install = 2131624472;
        public static int update_banner_btn_update = 2131624473;
        public static int update_banner_click_to_install = 2131624474;
        public static int portal_mobile_mode = 2131624300;
        public static int portal_desktop_mode = 2131624286;
        public static int portal_menu_mobile = 2131624297;
        public static int portal_menu_desktop = 2131624296;
        public static int portal_menu_close = 2131624295;
        public static int copy_toast = 2131624060;
        public static int cutout_center = 2131624062;
        public static int cutout_left = 2131624064;
        public static int cutout_right = 2131624065;
        public static int cutout_default = 2131624063;
        public static int auto_dl_reset_dialog_msg = 2131624000;
        public static int auto_dl_custom_reset = 2131623983;
        public static int auto_dl_custom_title = 2131623984;
        public static int overlay_permission_title = 2131624264;
        public static int overlay_permission_desc = 2131624263;
        public static int toast_notifications_required = 2131624461;
        public static int toast_cannot_open_settings = 2131624460;
        public static int toast_cannot_open_overlay_settings = 2131624459;
        public static int floating_overlay_title = 2131624122;
        public static int floating_overlay_desc = 2131624117;
        public static int floating_overlay_start = 2131624120;
        public static int floating_overlay_stop = 2131624121;
        public static int floating_overlay_today = 2131624123;
        public static int auto_dl_reset_dialog_title = 2131624001;
        public static int detective_status_normal = 2131624083;
        public static int detective_status_high = 2131624082;
        public static int detective_warning_high = 2131624084;
        public static int detective_normal = 2131624081;
        public static int background_detective_title = 2131624016;
        public static int settings_screen_on_title = 2131624416;
        public static int settings_screen_on_desc = 2131624415;
        public static int settings_netguard_section = 2131624406;
        public static int settings_clear_cookies_title = 2131624387;
        public static int settings_clear_cookies_desc = 2131624386;
        public static int settings_clear_cookies_btn = 2131624383;
        public static int settings_clear_cookies_confirm_title = 2131624385;
        public static int settings_clear_cookies_confirm_msg = 2131624384;
        public static int settings_cookies_cleared = 2131624388;
        public static int island_adaptation_title = 2131624144;
        public static int island_adaptation_desc = 2131624143;
        public static int sim_assign_project_desc = 2131624426;
        public static int allow_overlay = 2131623966;
        public static int app_scale_reset_btn = 2131623974;
        public static int auto_dl_active_net = 2131623979;
        public static int auto_dl_continuous_mode = 2131623980;
        public static int auto_dl_custom = 2131623981;
        public static int auto_dl_esim_profile = 2131623985;
        public static int auto_dl_no_active = 2131623986;
        public static int auto_dl_notif_pause = 2131623987;
        public static int auto_dl_notif_paused = 2131623988;
        public static int auto_dl_notif_progress = 2131623989;
        public static int auto_dl_notif_resume = 2131623990;
        public static int auto_dl_notif_running_unlimited = 2131623991;
        public static int auto_dl_notif_starting_content = 2131623992;
        public static int auto_dl_notif_starting_title = 2131623993;
        public static int auto_dl_notif_stop = 2131623994;
        public static int auto_dl_speed = 2131624005;
        public static int auto_dl_target_section = 2131624009;
        public static int auto_dl_title = 2131624010;
        public static int background_label = 2131624017;
        public static int band_label = 2131624018;
        public static int biometric_login_subtitle = 2131624031;
        public static int biometric_login_title = 2131624032;
        public static int chart_tap_to_reset = 2131624048;
        public static int cid_label = 2131624050;
        public static int clear_filter = 2131624051;
        public static int data_limit_reached = 2131624070;
        public static int day_detail_title = 2131624074;
        public static int device_info = 2131624086;
        public static int filter_all = 2131624103;
        public static int filter_background_hogs = 2131624104;
        public static int filter_foreground = 2131624105;
        public static int floating_overlay_pause = 2131624118;
        public static int floating_overlay_resume = 2131624119;
        public static int floating_overlay_turbo = 2131624124;
        public static int foreground_label = 2131624126;
        public static int graph_scrub_hint = 2131624133;
        public static int graph_traffic_label = 2131624136;
        public static int live_pulse = 2131624153;
        public static int mobile_no_sim_desc = 2131624230;
        public static int months = 2131624232;
        public static int net_status_title = 2131624248;
        public static int no_active_mobile_sim = 2131624252;
        public static int no_active_roaming_sim = 2131624253;
        public static int no_active_sim = 2131624254;
        public static int period_this_month = 2131624266;
        public static int period_today = 2131624267;
        public static int portal_badge_subtitle = 2131624272;
        public static int portal_btn = 2131624278;
        public static int portal_change_pin_btn = 2131624279;
        public static int portal_save_current_account_toast = 2131624311;
        public static int portal_security_settings_title = 2131624313;
        public static int power_off = 2131624317;
        public static int preset_30_days = 2131624320;
        public static int preset_7_days = 2131624321;
        public static int preset_last_month = 2131624322;
        public static int preset_this_month = 2131624323;
        public static int preset_today = 2131624324;
        public static int preset_yesterday = 2131624325;
        public static int private_key_label = 2131624326;
        public static int project_label = 2131624327;
        public static int quick_tile_idle = 2131624328;
        public static int quick_tile_label = 2131624329;
        public static int quick_tile_paused = 2131624330;
        public static int quick_tile_running = 2131624331;
        public static int reverted_to_real_data = 2131624341;
        public static int roaming = 2131624342;
        public static int roaming_no_sim_desc = 2131624344;
        public static int rsrp_label = 2131624345;
        public static int rsrq_label = 2131624346;
        public static int rssnr_label = 2131624347;
        public static int saved = 2131624349;
        public static int settings_scale_desc = 2131624413;
        public static int settings_scale_title = 2131624414;
        public static int settings_sound_desc = 2131624417;
        public static int settings_sound_title = 2131624418;
        public static int settings_strict_carrier_desc = 2131624419;
        public static int settings_strict_carrier_title = 2131624420;
        public static int sim_configuration = 2131624428;
        public static int sim_project_settings = 2131624431;
        public static int sim_slot = 2131624433;
        public static int slice_day_pct = 2131624435;
        public static int support_desc = 2131624444;
        public static int support_title = 2131624445;
        public static int ta_label = 2131624448;
        public static int tac_label = 2131624453;
        public static int thermal_battery_label = 2131624456;
        public static int thermal_threshold_title = 2131624457;
        public static int thermal_warning = 2131624458;
        public static int total_apps_count = 2131624466;
        public static int traffic_limit_hit_msg = 2131624467;
        public static int traffic_limit_hit_title = 2131624468;
        public static int traffic_notif_title = 2131624469;
        public static int used_this_cycle = 2131624502;
        public static int used_today = 2131624503;
        public static int widget_btn_history = 2131624510;
        public static int widget_btn_platform = 2131624511;
        public static int widget_network_active = 2131624513;
        public static int widget_refresh = 2131624522;
        public static int widget_stop = 2131624527;
        public static int widget_upload_suffix = 2131624530;
        public static int tester_name_label = 2131624539;
        public static int sim_sync_btn = 2131624540;
        public static int sim_sync_done = 2131624541;
        public static int sim_sync_failed = 2131624542;
        public static int sim_last_sync = 2131624543;
        public static int support_device_id = 2131624544;
        public static int support_sessions = 2131624545;
        public static int support_last_action = 2131624546;
        public static int support_last_seen = 2131624547;
        public static int support_export_copy = 2131624548;
        public static int support_export_share = 2131624549;
    }

    // =========================
    // LAYOUT
    // =========================

    public static final class layout {

        private layout() {}

        public static int floating_speed_overlay  = 2131492895;
        public static int dynamic_island_overlay  = 2131492893;
        public static int widget_traffic_layout   = 2131492909;
    }

    // =========================
    // ID
    // =========================

    public static final class id {

        private id() {}

        public static int overlay_root                    = 2131296416;
        public static int island_root_container           = 2131296391;
        public static int island_speed_text               = 2131296392;
        public static int island_compact_container        = 2131296376;
        public static int island_compact_view             = 2131296377;
        public static int island_expanded_view            = 2131296386;
        public static int island_expanded_speed_val       = 2131296384;
        public static int island_expanded_speed_unit      = 2131296383;
        public static int island_net_type                 = 2131296388;
        public static int island_expanded_carrier         = 2131296379;
        public static int island_pulse_dot                = 2131296389;
        public static int island_expanded_pulse           = 2131296381;
        public static int island_expanded_session_tv      = 2131296382;
        public static int island_btn_action               = 2131296373;
        public static int island_btn_stop                 = 2131296374;
        public static int island_expanded_today           = 2131296385;
        public static int island_expanded_month           = 2131296380;
        public static int overlay_drag_handle         = 2131296415;
        public static int overlay_speed_tv            = 2131296417;
        public static int overlay_usage_tv            = 2131296419;
        public static int overlay_turbo_btn           = 2131296418;
        public static int overlay_close_btn           = 2131296414;
        public static int island_touch_handle         = 2131296393;
        public static int widget_root                     = 2131296520;
        public static int widget_status_dot               = 2131296526;
        public static int widget_app_title                = 2131296507;
        public static int widget_carrier_badge            = 2131296510;
        public static int widget_speed_card               = 2131296522;
        public static int widget_speed_title              = 2131296524;
        public static int widget_speed_value              = 2131296525;
        public static int widget_speed_sub                = 2131296523;
        public static int widget_today_card               = 2131296527;
        public static int widget_today_title              = 2131296529;
        public static int widget_today_value              = 2131296530;
        public static int widget_today_sub                = 2131296528;
        public static int widget_secondary_row            = 2131296521;
        public static int widget_month_card               = 2131296511;
        public static int widget_month_title              = 2131296513;
        public static int widget_month_value              = 2131296514;
        public static int widget_month_sub                = 2131296512;
        public static int widget_network_card             = 2131296515;
        public static int widget_network_title            = 2131296517;
        public static int widget_network_value            = 2131296518;
        public static int widget_network_sub              = 2131296516;
        public static int widget_cards_spacer1            = 2131296508;
        public static int widget_cards_spacer2            = 2131296509;
        public static int widget_refresh_btn              = 2131296519;
        public static int island_expanded_badge           = 2131296378;
        public static int island_left_wing                = 2131296387;
        public static int island_right_wing               = 2131296390;
        public static int island_camera_space             = 2131296375;
        public static int overlay_action_btn               = 2131296413;
    }

    // =========================
    // COLOR
    // =========================

    public static final class color {

        private color() {}

        public static int black = 2131099682;
        public static int white = 2131099747;
        public static int purple_200 = 2131099725;
        public static int purple_500 = 2131099726;
        public static int purple_700 = 2131099727;
        public static int teal_200 = 2131099741;
        public static int teal_700 = 2131099742;
        public static int splash_background = 2131099734;
    }

    // =========================
    // STYLE
    // =========================

    public static final class style {

        private style() {}

        public static int Theme_App_Starting = 2131689729;
        public static int Theme_PririrenSimPlatform = 2131689755;
        public static int DatePickerTheme = 2131689641;
        public static int DatePickerButtonStyle = 2131689640;
    }

    // =========================
    // XML
    // =========================

    public static final class xml {

        private xml() {}

        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int pririren_traffic_widget_info = 2131820547;
    }
}
