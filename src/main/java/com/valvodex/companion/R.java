package com.valvodex.companion;

public final class R {
    private R() {}

    public static final class array {
        public static final int spinnerAlg = 0x7f030000;
        public static final int spinnerDigits = 0x7f030001;
        public static final int spinnerPeriod = 0x7f030002;
        public static final int spinnerType = 0x7f030003;
        private array() {}
    }

    public static final class color {
        public static final int account_devices_info_bg = 0x7f06001b;
        public static final int black = 0x7f060022;
        public static final int bottom_dialog_close_button = 0x7f060023;
        public static final int btn_bg = 0x7f06002a;
        public static final int colorAccent = 0x7f060033;
        public static final int colorPrimary = 0x7f060034;
        public static final int colorPrimaryDark = 0x7f060035;
        public static final int colorSecondary = 0x7f060036;
        public static final int dialog_bg = 0x7f06005d;
        public static final int edit_button = 0x7f060062;
        public static final int gray_background = 0x7f060067;
        public static final int gray_search_background = 0x7f060068;
        public static final int ic_check_bg = 0x7f06006b;
        public static final int input_field_bg = 0x7f06006c;
        public static final int item_add_ways_background = 0x7f06006d;
        public static final int item_background = 0x7f06006e;
        public static final int iweifjwoi = 0x7f06006f;
        public static final int nav_bar_item_text_color = 0x7f0602fe;
        public static final int nav_bar_item_unchecked_color = 0x7f0602ff;
        public static final int red = 0x7f06030b;
        public static final int search_field_bg = 0x7f06030e;
        public static final int shape_settings_item = 0x7f060313;
        public static final int tab_switch_bg = 0x7f06031a;
        public static final int tab_switch_checked = 0x7f06031b;
        public static final int tab_switch_text = 0x7f06031c;
        public static final int textColorHint = 0x7f06031d;
        public static final int text_secondary = 0x7f06031e;
        public static final int white = 0x7f060321;
        private color() {}
    }

    public static final class dimen {
        public static final int fab_margin = 0x7f070090;
        public static final int item_account_min_height = 0x7f07009b;
        public static final int item_decoration_line_size = 0x7f07009c;
        public static final int item_interval = 0x7f07009d;
        public static final int margin_top_setting_title = 0x7f070225;
        public static final int size_tv_initials = 0x7f070320;
        public static final int text_size_settings_title = 0x7f070325;
        private dimen() {}
    }

    public static final class drawable {
        public static final int add = 0x7f0800c1;
        public static final int custom_thumb = 0x7f0800cc;
        public static final int custom_track = 0x7f0800cd;
        public static final int edit_btn = 0x7f0800d3;
        public static final int fingerprint_1 = 0x7f0800d4;
        public static final int fingerprint_2 = 0x7f0800d5;
        public static final int fingerprint_3 = 0x7f0800d6;
        public static final int fingerprint_4 = 0x7f0800d7;
        public static final int fingerprint_5 = 0x7f0800d8;
        public static final int fingerprint_item = 0x7f0800d9;
        public static final int ic_add = 0x7f0800da;
        public static final int ic_app_logo_bg = 0x7f0800db;
        public static final int ic_app_logo_fore = 0x7f0800dc;
        public static final int ic_arrow_right = 0x7f0800de;
        public static final int ic_back = 0x7f0800df;
        public static final int ic_baseline_add_circle_24 = 0x7f0800e0;
        public static final int ic_baseline_edit_red_32 = 0x7f0800e1;
        public static final int ic_check = 0x7f0800e8;
        public static final int ic_clear_red_32dp = 0x7f0800ea;
        public static final int ic_close = 0x7f0800ec;
        public static final int ic_eye_hidden = 0x7f0800ed;
        public static final int ic_eye_shown = 0x7f0800ee;
        public static final int ic_home = 0x7f0800ef;
        public static final int ic_indicator = 0x7f0800f0;
        public static final int ic_indicator_selected = 0x7f0800f1;
        public static final int ic_launcher_background = 0x7f0800f3;
        public static final int ic_launcher_foreground = 0x7f0800f4;
        public static final int ic_next = 0x7f0800fc;
        public static final int ic_passkey = 0x7f0800fd;
        public static final int ic_search = 0x7f0800fe;
        public static final int ic_settings = 0x7f080100;
        public static final int ic_star = 0x7f080101;
        public static final int ic_star_filled = 0x7f080102;
        public static final int ic_toggle = 0x7f080103;
        public static final int ic_toggle_checked = 0x7f080104;
        public static final int ic_touch = 0x7f080105;
        public static final int ic_update = 0x7f080106;
        public static final int icon_delete = 0x7f080107;
        public static final int image_done = 0x7f080108;
        public static final int image_onboarding_1 = 0x7f080109;
        public static final int image_onboarding_2 = 0x7f08010a;
        public static final int image_onboarding_3 = 0x7f08010b;
        public static final int img_bg = 0x7f08010c;
        public static final int img_bg_red = 0x7f08010d;
        public static final int img_big_logo = 0x7f08010e;
        public static final int img_bottom_nav = 0x7f08010f;
        public static final int img_onboarding_logo = 0x7f080110;
        public static final int list_divider = 0x7f080112;
        public static final int minus = 0x7f080128;
        public static final int round_delete_outline_32 = 0x7f08015c;
        public static final int rounded_bg = 0x7f08015d;
        public static final int rounded_bg_smaller = 0x7f08015e;
        public static final int rounded_white_bg = 0x7f08015f;
        public static final int selector_toggle = 0x7f080160;
        public static final int shape_bottomsheet = 0x7f080161;
        public static final int shape_circle = 0x7f080162;
        public static final int shape_clear_btn = 0x7f080163;
        public static final int shape_dialog = 0x7f080164;
        public static final int shape_fav = 0x7f080165;
        public static final int shape_grey_bar = 0x7f080166;
        public static final int shape_list_item = 0x7f080167;
        public static final int shape_settings_item = 0x7f080168;
        public static final int shape_switch = 0x7f080169;
        public static final int shape_switch_selected = 0x7f08016a;
        public static final int spinner_bg = 0x7f08016b;
        private drawable() {}
    }

    public static final class font {
        public static final int manrope_bold = 0x7f090000;
        public static final int manrope_extra_bold = 0x7f090001;
        public static final int manrope_extra_light = 0x7f090002;
        public static final int manrope_light = 0x7f090003;
        public static final int manrope_medium = 0x7f090004;
        public static final int manrope_regular = 0x7f090005;
        public static final int manrope_semi_bold = 0x7f090006;
        private font() {}
    }

    public static final class id {
        public static final int about_text = 0x7f0a000e;
        public static final int base_content = 0x7f0a005c;
        public static final int btn_add_time = 0x7f0a0068;
        public static final int btn_algorithm = 0x7f0a0069;
        public static final int btn_apply = 0x7f0a006a;
        public static final int btn_clear_now = 0x7f0a006b;
        public static final int btn_delete = 0x7f0a006c;
        public static final int btn_digits = 0x7f0a006d;
        public static final int btn_enroll_more = 0x7f0a006e;
        public static final int btn_enter_pin = 0x7f0a006f;
        public static final int btn_minus_time = 0x7f0a0070;
        public static final int btn_ok = 0x7f0a0071;
        public static final int btn_option_1 = 0x7f0a0072;
        public static final int btn_option_2 = 0x7f0a0073;
        public static final int btn_options_close = 0x7f0a0074;
        public static final int btn_period = 0x7f0a0075;
        public static final int btn_picker_close = 0x7f0a0076;
        public static final int btn_reset_fido = 0x7f0a0077;
        public static final int btn_reset_otp = 0x7f0a0078;
        public static final int btn_save_pin = 0x7f0a0079;
        public static final int btn_type = 0x7f0a007a;
        public static final int cdl_base = 0x7f0a0081;
        public static final int cl_account_info = 0x7f0a008e;
        public static final int cl_credential_Info = 0x7f0a008f;
        public static final int cl_home_fragment = 0x7f0a0090;
        public static final int cl_passkey_info = 0x7f0a0091;
        public static final int cl_switch = 0x7f0a0092;
        public static final int cpi_progress = 0x7f0a00a4;
        public static final int cs_timing = 0x7f0a00a6;
        public static final int enroll_next_dialog = 0x7f0a00d4;
        public static final int enrolling_dialog = 0x7f0a00d5;
        public static final int et_confirm_pin = 0x7f0a00d9;
        public static final int et_current_pin = 0x7f0a00da;
        public static final int et_enter_ext = 0x7f0a00db;
        public static final int et_enter_pin = 0x7f0a00dc;
        public static final int et_search = 0x7f0a00dd;
        public static final int fl_btn_search = 0x7f0a00ec;
        public static final int fragment_container = 0x7f0a00f0;
        public static final int ib_fingerprint = 0x7f0a0104;
        public static final int ib_refresh_hotp = 0x7f0a0105;
        public static final int ib_require_token = 0x7f0a0106;
        public static final int imageView = 0x7f0a010d;
        public static final int imageView2 = 0x7f0a010e;
        public static final int imageView3 = 0x7f0a010f;
        public static final int item2 = 0x7f0a0118;
        public static final int item3 = 0x7f0a0119;
        public static final int item4 = 0x7f0a011a;
        public static final int item_fp_delete_layout = 0x7f0a011b;
        public static final int item_fp_layout = 0x7f0a011c;
        public static final int iv_add = 0x7f0a011e;
        public static final int iv_back = 0x7f0a011f;
        public static final int iv_close = 0x7f0a0120;
        public static final int iv_close_enroll = 0x7f0a0121;
        public static final int iv_close_tips = 0x7f0a0122;
        public static final int iv_credential_back = 0x7f0a0123;
        public static final int iv_credential_delete = 0x7f0a0124;
        public static final int iv_delete = 0x7f0a0125;
        public static final int iv_edit = 0x7f0a0126;
        public static final int iv_enroll_done = 0x7f0a0127;
        public static final int iv_fav = 0x7f0a0128;
        public static final int iv_fingerprint = 0x7f0a0129;
        public static final int iv_fingerprint_option = 0x7f0a012a;
        public static final int iv_home = 0x7f0a012b;
        public static final int iv_onboarding_dot_1 = 0x7f0a012c;
        public static final int iv_onboarding_dot_2 = 0x7f0a012d;
        public static final int iv_onboarding_dot_3 = 0x7f0a012e;
        public static final int iv_onboarding_next = 0x7f0a012f;
        public static final int iv_passkey = 0x7f0a0130;
        public static final int iv_picker_option_1 = 0x7f0a0131;
        public static final int iv_picker_option_2 = 0x7f0a0132;
        public static final int iv_picker_option_3 = 0x7f0a0133;
        public static final int iv_settings = 0x7f0a0134;
        public static final int linearLayout = 0x7f0a013f;
        public static final int ll_about = 0x7f0a0142;
        public static final int ll_always_uv = 0x7f0a0143;
        public static final int ll_auth_info = 0x7f0a0144;
        public static final int ll_change_theme = 0x7f0a0145;
        public static final int ll_credential_id = 0x7f0a0146;
        public static final int ll_display_name = 0x7f0a0147;
        public static final int ll_fingerprint = 0x7f0a0148;
        public static final int ll_hid_keyboard = 0x7f0a0149;
        public static final int ll_no_results = 0x7f0a014a;
        public static final int ll_picker_option_1 = 0x7f0a014b;
        public static final int ll_picker_option_2 = 0x7f0a014c;
        public static final int ll_picker_option_3 = 0x7f0a014d;
        public static final int ll_reset_fido = 0x7f0a014e;
        public static final int ll_reset_otp = 0x7f0a014f;
        public static final int ll_rp_id = 0x7f0a0150;
        public static final int ll_user_id = 0x7f0a0151;
        public static final int ll_user_name = 0x7f0a0152;
        public static final int main = 0x7f0a0154;
        public static final int passkey_fragment = 0x7f0a01bd;
        public static final int pin_text_input_layout = 0x7f0a01c4;
        public static final int root_main = 0x7f0a01d4;
        public static final int rv_accounts = 0x7f0a01d7;
        public static final int rv_credentials = 0x7f0a01d8;
        public static final int rv_fp = 0x7f0a01d9;
        public static final int select = 0x7f0a01ee;
        public static final int tb_cjech_nfc = 0x7f0a0227;
        public static final int tb_fp_verification = 0x7f0a0228;
        public static final int tb_hide_codes = 0x7f0a0229;
        public static final int tb_nfc_silence = 0x7f0a022a;
        public static final int tb_nfc_warning = 0x7f0a022b;
        public static final int tb_num_keyboard = 0x7f0a022c;
        public static final int tb_require_touch = 0x7f0a022d;
        public static final int tb_toggle = 0x7f0a022e;
        public static final int textInputLayout = 0x7f0a0232;
        public static final int textInputLayout1 = 0x7f0a0233;
        public static final int textInputLayout2 = 0x7f0a0234;
        public static final int textView3 = 0x7f0a0239;
        public static final int textView4 = 0x7f0a023a;
        public static final int til_2 = 0x7f0a0244;
        public static final int til_account = 0x7f0a0245;
        public static final int til_issuer = 0x7f0a0246;
        public static final int til_search = 0x7f0a0247;
        public static final int til_secret = 0x7f0a0248;
        public static final int til_spacer = 0x7f0a0249;
        public static final int tv_account = 0x7f0a025d;
        public static final int tv_account_ignored = 0x7f0a025e;
        public static final int tv_account_used = 0x7f0a025f;
        public static final int tv_cancel = 0x7f0a0260;
        public static final int tv_change_pin = 0x7f0a0261;
        public static final int tv_change_theme = 0x7f0a0262;
        public static final int tv_code = 0x7f0a0263;
        public static final int tv_credential_id = 0x7f0a0264;
        public static final int tv_d_name = 0x7f0a0265;
        public static final int tv_desc = 0x7f0a0266;
        public static final int tv_display_user_name = 0x7f0a0267;
        public static final int tv_enroll_steps = 0x7f0a0268;
        public static final int tv_enroll_title = 0x7f0a0269;
        public static final int tv_fp_id = 0x7f0a026a;
        public static final int tv_friendly_name = 0x7f0a026b;
        public static final int tv_hint_bot = 0x7f0a026c;
        public static final int tv_hint_top = 0x7f0a026d;
        public static final int tv_initials = 0x7f0a026e;
        public static final int tv_issuer = 0x7f0a026f;
        public static final int tv_left_parenthesis = 0x7f0a0270;
        public static final int tv_message = 0x7f0a0271;
        public static final int tv_name = 0x7f0a0272;
        public static final int tv_no_results = 0x7f0a0273;
        public static final int tv_onboarding_skip = 0x7f0a0274;
        public static final int tv_passkey_used = 0x7f0a0275;
        public static final int tv_passkey_used_ignored = 0x7f0a0276;
        public static final int tv_period = 0x7f0a0277;
        public static final int tv_picker_option_1 = 0x7f0a0278;
        public static final int tv_picker_option_2 = 0x7f0a0279;
        public static final int tv_picker_option_3 = 0x7f0a027a;
        public static final int tv_picker_title = 0x7f0a027b;
        public static final int tv_pin_title = 0x7f0a027c;
        public static final int tv_right_parenthesis = 0x7f0a027d;
        public static final int tv_rp_id = 0x7f0a027e;
        public static final int tv_save = 0x7f0a027f;
        public static final int tv_time = 0x7f0a0280;
        public static final int tv_tips = 0x7f0a0281;
        public static final int tv_title = 0x7f0a0282;
        public static final int tv_title_credential_id = 0x7f0a0283;
        public static final int tv_user_id = 0x7f0a0284;
        public static final int viewk = 0x7f0a0293;
        public static final int vp2_onboarding = 0x7f0a0296;
        private id() {}
    }

    public static final class layout {
        public static final int activity_base = 0x7f0d001c;
        public static final int activity_credential = 0x7f0d001d;
        public static final int activity_onboarding = 0x7f0d001e;
        public static final int activity_splash = 0x7f0d001f;
        public static final int content_add_account = 0x7f0d0020;
        public static final int content_main = 0x7f0d0021;
        public static final int content_settings = 0x7f0d0022;
        public static final int dialog_delete = 0x7f0d0033;
        public static final int dialog_enroll_next = 0x7f0d0034;
        public static final int dialog_enrolling = 0x7f0d0035;
        public static final int dialog_enter_pin = 0x7f0d0036;
        public static final int dialog_error = 0x7f0d0037;
        public static final int dialog_loading = 0x7f0d0038;
        public static final int dialog_reset_fido = 0x7f0d0039;
        public static final int dialog_reset_otp = 0x7f0d003a;
        public static final int dialog_toggle_always_uv = 0x7f0d003b;
        public static final int dialog_toggle_hid = 0x7f0d003c;
        public static final int fragment_change_pin_dialog = 0x7f0d003d;
        public static final int fragment_fingerprint = 0x7f0d003e;
        public static final int fragment_item_picker_bottom_sheet_dialog = 0x7f0d003f;
        public static final int fragment_o_t_p_options_bottom_sheet_dialog = 0x7f0d0040;
        public static final int fragment_onboarding1 = 0x7f0d0041;
        public static final int fragment_onboarding2 = 0x7f0d0042;
        public static final int fragment_onboarding3 = 0x7f0d0043;
        public static final int home_fragment = 0x7f0d0044;
        public static final int item_account = 0x7f0d0047;
        public static final int item_credential = 0x7f0d0048;
        public static final int item_fingerprint = 0x7f0d0049;
        public static final int layout_tab = 0x7f0d004a;
        public static final int pass_key_fragment = 0x7f0d008d;
        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_foreground = 0x7f0f0001;
        public static final int ic_launcher_round = 0x7f0f0002;
        private mipmap() {}
    }

    public static final class string {
        public static final int action_about = 0x7f11001b;
        public static final int action_edit = 0x7f11001c;
        public static final int action_settings = 0x7f11001d;
        public static final int app_name = 0x7f11001f;
        public static final int btn_add_account = 0x7f110027;
        public static final int cb_req_btn = 0x7f11002f;
        public static final int delete_message = 0x7f110034;
        public static final int delete_negative_btn = 0x7f110035;
        public static final int delete_positive_btn = 0x7f110036;
        public static final int et_hint_search = 0x7f110039;
        public static final int hello_blank_fragment = 0x7f11003d;
        public static final int hint_account = 0x7f11003f;
        public static final int hint_issuer = 0x7f110040;
        public static final int hint_secret = 0x7f110041;
        public static final int label_accounts = 0x7f110044;
        public static final int label_add_account = 0x7f110045;
        public static final int label_credential = 0x7f110046;
        public static final int label_settings = 0x7f110047;
        public static final int qr_tip = 0x7f1100b1;
        public static final int qr_title = 0x7f1100b2;
        public static final int reset_message = 0x7f1100b3;
        public static final int reset_message_fido = 0x7f1100b4;
        public static final int reset_negative_btn = 0x7f1100b5;
        public static final int reset_positive_btn = 0x7f1100b6;
        public static final int snackbar_action_cancel = 0x7f1100bd;
        public static final int text_app_info = 0x7f1100bf;
        public static final int text_company_info = 0x7f1100c0;
        public static final int text_failed_internet_time = 0x7f1100c1;
        public static final int text_support_agreement = 0x7f1100c2;
        public static final int tips_add_account_success = 0x7f1100c3;
        public static final int tips_comm_error = 0x7f1100c4;
        public static final int tips_copied = 0x7f1100c5;
        public static final int tips_internet_time_not_match_system = 0x7f1100c6;
        public static final int tips_no_accounts = 0x7f1100c7;
        public static final int tips_no_fingerprint = 0x7f1100c8;
        public static final int tips_no_passkeys = 0x7f1100c9;
        public static final int tips_press_key_btn = 0x7f1100ca;
        public static final int tips_reset_success = 0x7f1100cb;
        public static final int tv_algorithm = 0x7f1100cc;
        public static final int tv_digits = 0x7f1100cd;
        public static final int tv_period = 0x7f1100ce;
        public static final int tv_type = 0x7f1100cf;
        public static final int wait_for_connection = 0x7f1100d0;
        public static final int wait_for_reinsert = 0x7f1100d1;
        public static final int wait_for_reinsert_and_tap = 0x7f1100d2;
        public static final int warning_nfc_disable = 0x7f1100d3;
        public static final int warning_nfc_unsupported = 0x7f1100d4;
        private string() {}
    }

    public static final class style {
        public static final int AppBottomSheetDialogTheme = 0x7f12000b;
        public static final int AppModalStyle = 0x7f12000c;
        public static final int AppTheme = 0x7f12000d;
        public static final int AppTheme_AppBarOverlay = 0x7f12000e;
        public static final int AppTheme_NoActionBar = 0x7f12000f;
        public static final int AppTheme_PopupOverlay = 0x7f120010;
        public static final int ES_AppTheme_MaterialComponents_NoActionBar = 0x7f120128;
        public static final int SwitchStyle = 0x7f12019a;
        public static final int hint_style = 0x7f120473;
        private style() {}
    }

}
