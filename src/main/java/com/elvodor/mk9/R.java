package com.elvodor.mk9;

/** Resource ids for the app's resources. */
public final class R {
    private R() {
    }

    public static final class bool {
        private bool() {
        }

        public static int mali_edition = 0x7f010000;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_mk_background = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
    }

    public static final class font {
        private font() {
        }

        public static int lilita_one = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_foreground = 0x7f050001;
        public static int ic_launcher_mk = 0x7f050002;
        public static int ic_launcher_mk_foreground = 0x7f050003;
    }

    public static final class string {
        private string() {
        }

        public static int about_text = 0x7f060000;
        public static int all_settings_hint = 0x7f060001;
        public static int all_settings_text = 0x7f060002;
        public static int app_subtitle = 0x7f060003;
        public static int app_version = 0x7f060004;
        public static int aspect = 0x7f060005;
        public static int aspect_fill = 0x7f060006;
        public static int aspect_original = 0x7f060007;
        public static int boost_battery = 0x7f060008;
        public static int boost_max = 0x7f060009;
        public static int boost_steady = 0x7f06000a;
        public static int btn_import = 0x7f06000b;
        public static int btn_install_dlc = 0x7f06000c;
        public static int btn_reimport = 0x7f06000d;
        public static int cancel = 0x7f06000e;
        public static int cap60 = 0x7f06000f;
        public static int card_about_port = 0x7f060010;
        public static int card_achievements = 0x7f060011;
        public static int card_all_settings = 0x7f060012;
        public static int card_audio = 0x7f060013;
        public static int card_compat = 0x7f060014;
        public static int card_config_file = 0x7f060015;
        public static int card_coop = 0x7f060016;
        public static int card_copy = 0x7f060017;
        public static int card_credits = 0x7f060018;
        public static int card_data = 0x7f060019;
        public static int card_dlc = 0x7f06001a;
        public static int card_driver = 0x7f06001b;
        public static int card_gamepads = 0x7f06001c;
        public static int card_image = 0x7f06001d;
        public static int card_language = 0x7f06001e;
        public static int card_logs = 0x7f06001f;
        public static int card_performance = 0x7f060020;
        public static int card_power = 0x7f060021;
        public static int card_saves = 0x7f060022;
        public static int card_tips = 0x7f060023;
        public static int card_touch = 0x7f060024;
        public static int cheats_add_code = 0x7f060025;
        public static int cheats_address_hint = 0x7f060026;
        public static int cheats_bad_value = 0x7f060027;
        public static int cheats_changed = 0x7f060028;
        public static int cheats_decreased = 0x7f060029;
        public static int cheats_edit = 0x7f06002a;
        public static int cheats_equal = 0x7f06002b;
        public static int cheats_found = 0x7f06002c;
        public static int cheats_freeze = 0x7f06002d;
        public static int cheats_freeze_title = 0x7f06002e;
        public static int cheats_how = 0x7f06002f;
        public static int cheats_increased = 0x7f060030;
        public static int cheats_launcher_text = 0x7f060031;
        public static int cheats_name_hint = 0x7f060032;
        public static int cheats_new_search = 0x7f060033;
        public static int cheats_none = 0x7f060034;
        public static int cheats_nothing_yet = 0x7f060035;
        public static int cheats_saved = 0x7f060036;
        public static int cheats_saved_empty = 0x7f060037;
        public static int cheats_searching = 0x7f060038;
        public static int cheats_title = 0x7f060039;
        public static int cheats_too_many = 0x7f06003a;
        public static int cheats_type_byte = 0x7f06003b;
        public static int cheats_type_float = 0x7f06003c;
        public static int cheats_type_int = 0x7f06003d;
        public static int cheats_type_short = 0x7f06003e;
        public static int cheats_unchanged = 0x7f06003f;
        public static int cheats_value_hint = 0x7f060040;
        public static int chip_default = 0x7f060041;
        public static int chip_not_imported = 0x7f060042;
        public static int chip_restart = 0x7f060043;
        public static int chip_verified = 0x7f060044;
        public static int compat_async_shaders = 0x7f060045;
        public static int compat_dynamic_rendering = 0x7f060046;
        public static int compat_mode = 0x7f060047;
        public static int compat_mode_text = 0x7f060048;
        public static int compat_text = 0x7f060049;
        public static int config_file_text = 0x7f06004a;
        public static int coop_order = 0x7f06004b;
        public static int coop_text = 0x7f06004c;
        public static int copy_missing = 0x7f06004d;
        public static int copy_ready = 0x7f06004e;
        public static int cpu_boost = 0x7f06004f;
        public static int cpu_boost_hint = 0x7f060050;
        public static int cpu_diag = 0x7f060051;
        public static int credits_text = 0x7f060052;
        public static int dlc_done = 0x7f060053;
        public static int dlc_empty = 0x7f060054;
        public static int dlc_failed = 0x7f060055;
        public static int dlc_installed_header = 0x7f060056;
        public static int dlc_pending = 0x7f060057;
        public static int dlc_ready = 0x7f060058;
        public static int done = 0x7f060059;
        public static int driver_hint = 0x7f06005a;
        public static int driver_install = 0x7f06005b;
        public static int driver_installed = 0x7f06005c;
        public static int driver_intro = 0x7f06005d;
        public static int driver_non_adreno = 0x7f06005e;
        public static int driver_remove_title = 0x7f06005f;
        public static int driver_system = 0x7f060060;
        public static int edit_hint = 0x7f060061;
        public static int edit_layout = 0x7f060062;
        public static int editor_help = 0x7f060063;
        public static int empty_tap_edit = 0x7f060064;
        public static int err_config_too_big = 0x7f060065;
        public static int err_core_mismatch = 0x7f060066;
        public static int err_core_missing = 0x7f060067;
        public static int err_dlc_not_cc = 0x7f060068;
        public static int err_dlc_too_big = 0x7f060069;
        public static int err_driver_bad_meta = 0x7f06006a;
        public static int err_driver_no_lib = 0x7f06006b;
        public static int err_driver_no_meta = 0x7f06006c;
        public static int err_file_too_big = 0x7f06006d;
        public static int err_no_space = 0x7f06006e;
        public static int err_not_cc = 0x7f06006f;
        public static int err_not_dlc = 0x7f060070;
        public static int err_not_game_pkg = 0x7f060071;
        public static int err_not_iso = 0x7f060072;
        public static int err_open_file = 0x7f060073;
        public static int error_title = 0x7f060074;
        public static int extracting = 0x7f060075;
        public static int gamepads_none = 0x7f060076;
        public static int gfx_balanced = 0x7f060077;
        public static int gfx_max = 0x7f060078;
        public static int gfx_max_performance = 0x7f060079;
        public static int gfx_performance = 0x7f06007a;
        public static int gfx_profile = 0x7f06007b;
        public static int gfx_profile_hint = 0x7f06007c;
        public static int gpu_label = 0x7f06007d;
        public static int gpu_unknown = 0x7f06007e;
        public static int haptics = 0x7f06007f;
        public static int hint_gamepad = 0x7f060080;
        public static int hint_import = 0x7f060081;
        public static int hint_touch = 0x7f060082;
        public static int import_choose = 0x7f060083;
        public static int import_from_folder = 0x7f060084;
        public static int import_from_iso = 0x7f060085;
        public static int import_result = 0x7f060086;
        public static int import_settings = 0x7f060087;
        public static int internal_res = 0x7f060088;
        public static int invalid_line_msg = 0x7f060089;
        public static int invalid_line_title = 0x7f06008a;
        public static int lang_en = 0x7f06008b;
        public static int lang_es = 0x7f06008c;
        public static int lang_pt = 0x7f06008d;
        public static int lang_system = 0x7f06008e;
        public static int launch_failed_share = 0x7f06008f;
        public static int launch_failed_text = 0x7f060090;
        public static int launch_failed_title = 0x7f060091;
        public static int logs_text = 0x7f060092;
        public static int logs_text_pkg = 0x7f060093;
        public static int menu_back = 0x7f060094;
        public static int menu_cheats = 0x7f060095;
        public static int menu_overlay = 0x7f060096;
        public static int menu_quit = 0x7f060097;
        public static int menu_resume = 0x7f060098;
        public static int menu_runtime_settings = 0x7f060099;
        public static int menu_title = 0x7f06009a;
        public static int mode_always = 0x7f06009b;
        public static int mode_auto = 0x7f06009c;
        public static int mode_never = 0x7f06009d;
        public static int more_options = 0x7f06009e;
        public static int mute = 0x7f06009f;
        public static int no_options = 0x7f0600a0;
        public static int off = 0x7f0600a1;
        public static int ok = 0x7f0600a2;
        public static int on = 0x7f0600a3;
        public static int opacity = 0x7f0600a4;
        public static int open_all_settings = 0x7f0600a5;
        public static int output_720 = 0x7f0600a6;
        public static int output_720_hint = 0x7f0600a7;
        public static int overlay_detailed = 0x7f0600a8;
        public static int overlay_fps = 0x7f0600a9;
        public static int overlay_label = 0x7f0600aa;
        public static int overlay_off = 0x7f0600ab;
        public static int perf_report_share = 0x7f0600ac;
        public static int perf_report_text = 0x7f0600ad;
        public static int play = 0x7f0600ae;
        public static int player_n = 0x7f0600af;
        public static int reading_iso = 0x7f0600b0;
        public static int reading_package = 0x7f0600b1;
        public static int remove = 0x7f0600b2;
        public static int remove_game = 0x7f0600b3;
        public static int remove_game_msg = 0x7f0600b4;
        public static int remove_game_title = 0x7f0600b5;
        public static int res_hint = 0x7f0600b6;
        public static int restore_default = 0x7f0600b7;
        public static int save = 0x7f0600b8;
        public static int save_failed = 0x7f0600b9;
        public static int saves_backup = 0x7f0600ba;
        public static int saves_backup_done = 0x7f0600bb;
        public static int saves_restore = 0x7f0600bc;
        public static int saves_restore_confirm = 0x7f0600bd;
        public static int saves_restore_done = 0x7f0600be;
        public static int saves_text = 0x7f0600bf;
        public static int search_hint = 0x7f0600c0;
        public static int settings_imported = 0x7f0600c1;
        public static int settings_saved = 0x7f0600c2;
        public static int shader_fail_text = 0x7f0600c3;
        public static int shader_fail_title = 0x7f0600c4;
        public static int show_fps = 0x7f0600c5;
        public static int size = 0x7f0600c6;
        public static int sustained = 0x7f0600c7;
        public static int sync_display = 0x7f0600c8;
        public static int sync_display_hint = 0x7f0600c9;
        public static int tab_about = 0x7f0600ca;
        public static int tab_advanced = 0x7f0600cb;
        public static int tab_cheats = 0x7f0600cc;
        public static int tab_controls = 0x7f0600cd;
        public static int tab_home = 0x7f0600ce;
        public static int tab_video = 0x7f0600cf;
        public static int text_editor = 0x7f0600d0;
        public static int tips_text = 0x7f0600d1;
        public static int touch_auto_hint = 0x7f0600d2;
        public static int touch_when = 0x7f0600d3;
    }

    public static final class xml {
        private xml() {
        }

        public static int game_mode_config = 0x7f070000;
        public static int locales_config = 0x7f070001;
    }
}
