package com.ixnenex.remote;

public final class R {

    public static final class color {
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int bg_dark = 2131034147;
        public static int border = 2131034148;
        public static int colorAccent = 2131034161;
        public static int colorPrimary = 2131034162;
        public static int colorPrimaryDark = 2131034163;
        public static int divider = 2131034206;
        public static int error = 2131034207;
        public static int error_light = 2131034210;
        public static int info = 2131034215;
        public static int info_light = 2131034216;
        public static int paused = 2131034870;
        public static int playing = 2131034871;
        public static int primary = 2131034872;
        public static int primary_light = 2131034875;
        public static int primary_variant = 2131034882;
        public static int ripple_dark = 2131034883;
        public static int ripple_light = 2131034884;
        public static int shadow_light = 2131034891;
        public static int success = 2131034892;
        public static int success_light = 2131034893;
        public static int surface = 2131034894;
        public static int surface_elevated = 2131034895;
        public static int text_on_primary = 2131034902;
        public static int text_primary = 2131034903;
        public static int text_secondary = 2131034904;
        public static int text_tertiary = 2131034905;
        public static int warning = 2131034908;
        public static int warning_light = 2131034909;

        private color() {
        }
    }

    private R() {
    }

    public static final class drawable {
        public static int bg_button_action = 2131165305;
        public static int bg_button_icon = 2131165306;
        public static int bg_button_outline = 2131165307;
        public static int bg_button_play = 2131165308;
        public static int bg_card = 2131165309;
        public static int bg_card_player = 2131165310;
        public static int bg_card_queue = 2131165311;
        public static int bg_card_selected = 2131165312;
        public static int bg_chip = 2131165313;
        public static int bg_input = 2131165314;
        public static int bg_play_button = 2131165315;
        public static int ic_add_queue = 2131165329;
        public static int ic_clock = 2131165332;
        public static int ic_close = 2131165334;
        public static int ic_delete = 2131165335;
        public static int ic_effects = 2131165336;
        public static int ic_globe = 2131165337;
        public static int ic_launcher_background = 2131165339;
        public static int ic_launcher_foreground = 2131165340;
        public static int ic_minus = 2131165344;
        public static int ic_next = 2131165349;
        public static int ic_order = 2131165350;
        public static int ic_pause = 2131165351;
        public static int ic_play = 2131165352;
        public static int ic_plus = 2131165353;
        public static int ic_prev = 2131165354;
        public static int ic_priority = 2131165355;
        public static int ic_reorder = 2131165356;
        public static int ic_replay = 2131165357;
        public static int ic_search = 2131165358;
        public static int ic_staff = 2131165360;
        public static int ic_volume = 2131165361;

        private drawable() {
        }
    }

    public static final class dimen {
        public static int button_height = 2131099730;
        public static int button_padding_horizontal = 2131099731;
        public static int button_radius = 2131099732;
        public static int button_radius_pill = 2131099733;
        public static int card_elevation = 2131099734;
        public static int card_padding = 2131099735;
        public static int card_radius_lg = 2131099736;
        public static int card_radius_md = 2131099737;
        public static int card_radius_sm = 2131099738;
        public static int card_radius_xl = 2131099739;
        public static int dialog_padding = 2131099800;
        public static int header_height = 2131099806;
        public static int header_height_tablet = 2131099807;
        public static int icon_button_size = 2131099815;
        public static int input_height = 2131099816;
        public static int input_radius = 2131099817;
        public static int item_padding = 2131099818;
        public static int list_item_gap = 2131099822;
        public static int list_item_height = 2131099823;
        public static int list_item_padding = 2131099824;
        public static int play_button_size = 2131100456;
        public static int queue_item_height = 2131100457;
        public static int queue_thumbnail_size = 2131100458;
        public static int seekbar_height = 2131100459;
        public static int seekbar_thumb_size = 2131100460;
        public static int spacing_2xl = 2131100461;
        public static int spacing_3xl = 2131100462;
        public static int spacing_lg = 2131100463;
        public static int spacing_md = 2131100464;
        public static int spacing_sm = 2131100465;
        public static int spacing_xl = 2131100466;
        public static int spacing_xs = 2131100467;
        public static int text_2xl = 2131100468;
        public static int text_3xl = 2131100469;
        public static int text_4xl = 2131100470;
        public static int text_base = 2131100471;
        public static int text_header = 2131100472;
        public static int text_large = 2131100473;
        public static int text_lg = 2131100474;
        public static int text_md = 2131100475;
        public static int text_normal = 2131100476;
        public static int text_sm = 2131100477;
        public static int text_xl = 2131100478;
        public static int text_xs = 2131100479;
        public static int thumbnail_height = 2131100480;
        public static int thumbnail_radius = 2131100481;
        public static int thumbnail_width = 2131100482;
        public static int touch_target = 2131100491;
        public static int touch_target_min = 2131100492;

        private dimen() {
        }
    }

    public static final class id {
        public static int btn_add = 2131230808;
        public static int btn_applause = 2131230809;
        public static int btn_bill = 2131230810;
        public static int btn_call_staff = 2131230811;
        public static int btn_cancel = 2131230812;
        public static int btn_cheer = 2131230813;
        public static int btn_close = 2131230814;
        public static int btn_confirm = 2131230815;
        public static int btn_delete = 2131230816;
        public static int btn_effects = 2131231237;
        public static int btn_encourage = 2131230817;
        public static int btn_extend = 2131230818;
        public static int btn_join = 2131230819;
        public static int btn_lang_en = 2131230820;
        public static int btn_lang_ko = 2131230821;
        public static int btn_lang_vi = 2131230822;
        public static int btn_language = 2131230823;
        public static int btn_menu = 2131230824;
        public static int btn_minus = 2131230825;
        public static int btn_next = 2131230826;
        public static int btn_order = 2131230827;
        public static int btn_play = 2131230828;
        public static int btn_play_pause = 2131230829;
        public static int btn_plus = 2131230830;
        public static int btn_prev = 2131230831;
        public static int btn_priority = 2131230832;
        public static int btn_rejoin_last = 2131230833;
        public static int btn_reorder = 2131230834;
        public static int btn_replay = 2131230835;
        public static int btn_request_payment = 2131230836;
        public static int btn_scan = 2131231238;
        public static int btn_whistle = 2131230837;
        public static int card_suggestions = 2131230840;
        public static int chip_container = 2131230850;
        public static int chip_scroll = 2131230851;
        public static int container_queue = 2131230862;
        public static int container_search = 2131230863;
        public static int controls_row = 2131230867;
        public static int et_room_code = 2131230911;
        public static int et_search = 2131230912;
        public static int guideline_horizontal = 2131230940;
        public static int guideline_vertical = 2131230941;
        public static int header_bar = 2131230942;
        public static int iv_image = 2131230961;
        public static int iv_thumbnail = 2131230962;
        public static int iv_volume = 2131230963;
        public static int now_playing_view = 2131231049;
        public static int progress_loading = 2131231086;
        public static int results_container = 2131231091;
        public static int right_container = 2131231095;
        public static int root_layout = 2131231098;
        public static int rv_menu = 2131231101;
        public static int rv_options = 2131231102;
        public static int rv_queue = 2131231103;
        public static int rv_results = 2131231104;
        public static int rv_suggestions = 2131231105;
        public static int seek_progress = 2131231126;
        public static int seek_volume = 2131231127;
        public static int tab_layout = 2131231164;
        public static int tv_activation_code = 2131231210;
        public static int tv_bank_info = 2131231211;
        public static int tv_bill_title = 2131231212;
        public static int tv_channel = 2131231213;
        public static int tv_description = 2131231214;
        public static int tv_empty = 2131231215;
        public static int tv_extension_fee = 2131231216;
        public static int tv_food_fee = 2131231217;
        public static int tv_instructions = 2131231218;
        public static int tv_message = 2131231219;
        public static int tv_name = 2131231220;
        public static int tv_paid = 2131231221;
        public static int tv_position = 2131231222;
        public static int tv_price = 2131231223;
        public static int tv_quantity = 2131231224;
        public static int tv_queue_header = 2131231225;
        public static int tv_remaining = 2131231226;
        public static int tv_room_fee = 2131231227;
        public static int tv_room_name = 2131231228;
        public static int tv_room_status = 2131231229;
        public static int tv_status = 2131231230;
        public static int tv_time_current = 2131231231;
        public static int tv_time_total = 2131231232;
        public static int tv_timer = 2131231233;
        public static int tv_title = 2131231234;
        public static int tv_total = 2131231235;
        public static int tv_warning = 2131231236;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Button = 2131820831;
        public static int Button_Action = 2131820832;
        public static int Button_Danger = 2131820833;
        public static int Button_Ghost = 2131820834;
        public static int Button_Icon = 2131820835;
        public static int Button_Play = 2131820836;
        public static int Button_Primary = 2131820837;
        public static int Button_Secondary = 2131820838;
        public static int Card = 2131820839;
        public static int Card_Player = 2131820840;
        public static int Card_Queue = 2131820841;
        public static int Card_Rounded = 2131820842;
        public static int Chip = 2131820846;
        public static int Chip_Search = 2131820847;
        public static int Input = 2131820848;
        public static int ListItem = 2131820849;
        public static int ListItem_Queue = 2131820850;
        public static int RemoteAlertDialogTheme = 2131820885;
        public static int RemoteDialogTheme = 2131820886;
        public static int RemoteTheme = 2131820887;
        public static int SeekBar = 2131820905;
        public static int SeekBar_Progress = 2131820906;
        public static int Text = 2131820969;
        public static int Text_Body = 2131820970;
        public static int Text_Caption = 2131820971;
        public static int Text_Header = 2131820972;
        public static int Text_Label = 2131820973;
        public static int Text_Status = 2131820974;
        public static int Text_Status_Paused = 2131820975;
        public static int Text_Status_Playing = 2131820976;
        public static int Text_Subtitle = 2131820977;
        public static int Text_Title = 2131820978;

        private style() {
        }
    }

    public static final class layout {
        public static int activity_activate = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_room_join = 2131427358;
        public static int dialog_bill = 2131427375;
        public static int dialog_call_staff = 2131427376;
        public static int dialog_extend = 2131427377;
        public static int dialog_menu = 2131427378;
        public static int fragment_queue = 2131427379;
        public static int fragment_search = 2131427380;
        public static int item_menu = 2131427381;
        public static int item_queue = 2131427382;
        public static int item_search_result = 2131427383;
        public static int item_staff_type = 2131427384;
        public static int popup_effects = 2131427442;
        public static int view_now_playing = 2131427447;

        private layout() {
        }
    }
}
