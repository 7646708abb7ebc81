package com.melrotec.mobile;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 2131165321;
        public static int ic_logo = 2131165322;
        public static int ic_refresh = 2131165328;
        public static int ic_plus = 2131165327;
        public static int ic_attach = 2131165302;
        public static int ic_send = 2131165332;
        public static int ic_message = 2131165323;
        public static int ic_robot = 2131165329;
        public static int ic_search = 2131165331;
        public static int ic_back = 2131165303;
        public static int ic_settings = 2131165333;
        public static int brand_anywhere = 2131165293;
        public static int ic_message_soft = 2131165324;
        public static int ic_emoji = 2131165318;
        public static int ic_photo = 2131165326;
        public static int ic_file = 2131165319;
        public static int ic_diff = 2131165313;
        public static int ic_copy = 2131165311;
        public static int ic_robot_small = 2131165330;
        public static int ic_clock = 2131165310;
        public static int ic_more = 2131165325;
        public static int ic_dot_online = 2131165316;
        public static int ic_dot_offline = 2131165315;
        public static int ic_dot_busy = 2131165314;
        public static int ic_dot_pending = 2131165317;
        public static int ic_stop = 2131165334;
        public static int ic_terminal = 2131165335;
        public static int ic_wifi = 2131165337;
        public static int ic_usb = 2131165336;
        public static int ic_folder = 2131165320;
        public static int ic_delete = 2131165312;
        public static int bg_card = 2131165273;
        public static int bg_model_chip = 2131165286;
        public static int bg_input_bar = 2131165281;
        public static int bg_input = 2131165280;
        public static int bg_send = 2131165288;
        public static int bg_action_bar = 2131165263;
        public static int bg_bubble_user = 2131165270;
        public static int bg_bubble_agent = 2131165265;
        public static int bg_bubble_code = 2131165266;
        public static int bg_bubble_link = 2131165268;
        public static int bg_bubble_quote = 2131165269;
        public static int bg_bubble_diff = 2131165267;
        public static int bg_link_preview = 2131165283;
        public static int bg_chip = 2131165276;
        public static int bg_menu_icon = 2131165285;
        public static int bg_chat = 2131165274;
        public static int bg_badge = 2131165264;
        public static int bg_system_pill = 2131165290;
        public static int bg_chat_float = 2131165275;
        public static int bg_jump = 2131165282;
        public static int bg_indicator = 2131165279;
        public static int bg_sheet = 2131165289;
        public static int bg_list_item = 2131165284;
        public static int bg_thought_window = 2131165291;
        public static int bg_warning = 2131165292;
        public static int bg_button = 2131165271;
        public static int bg_button_ghost = 2131165272;
        public static int bg_field = 2131165278;
        public static int bg_row = 2131165287;
        public static int bg_dialog = 2131165277;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_connect = 2131427358;
        public static int activity_account = 2131427356;
        public static int activity_group_settings = 2131427363;
        public static int activity_main = 2131427364;
        public static int activity_chat = 2131427357;
        public static int activity_dir_picker = 2131427361;
        public static int activity_files = 2131427362;
        public static int activity_usage = 2131427368;
        public static int activity_progress = 2131427365;
        public static int activity_terminal = 2131427367;
        public static int activity_sessions = 2131427366;
        public static int activity_diff = 2131427360;
        public static int activity_create_group = 2131427359;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int connect_title = 2131558443;
        public static int connect_subtitle = 2131558442;
        public static int host_label = 2131558449;
        public static int host_hint = 2131558448;
        public static int port_label = 2131558450;
        public static int code_label = 2131558439;
        public static int code_hint = 2131558438;
        public static int connect_help = 2131558441;
        public static int connect_action = 2131558440;
        public static int settings = 2131558454;
        public static int tab_contacts = 2131558456;
        public static int tab_messages = 2131558457;
        public static int send_hint = 2131558453;
        public static int working_dir = 2131558458;
        public static int choose_dir = 2131558437;
        public static int create_group = 2131558445;
        public static int group_name = 2131558447;
        public static int create = 2131558444;
        public static int cancel = 2131558436;
        public static int save = 2131558451;
        public static int delete = 2131558446;
        private string() {}
    }

    public static final class color {
        public static int bg = 2131034149;
        public static int text = 2131034223;
        public static int primary = 2131034195;
        public static int primary_dark = 2131034196;
        public static int primary_soft = 2131034202;
        public static int primary_light = 2131034199;
        public static int surface = 2131034216;
        public static int card = 2131034163;
        public static int field = 2131034174;
        public static int danger = 2131034166;
        public static int quote_border = 2131034207;
        public static int white = 2131034231;
        public static int badge_success_bg = 2131034148;
        public static int badge_running_bg = 2131034147;
        public static int badge_busy_bg = 2131034145;
        public static int badge_danger_bg = 2131034146;
        public static int text_secondary = 2131034224;
        public static int text_tertiary = 2131034225;
        public static int black = 2131034150;
        public static int divider = 2131034171;
        public static int bubble_user = 2131034158;
        public static int bubble_agent = 2131034157;
        public static int success = 2131034215;
        public static int code_bg = 2131034164;
        public static int code_text = 2131034165;
        public static int header = 2131034177;
        public static int strip = 2131034214;
        public static int pressed = 2131034194;
        public static int warning = 2131034228;
        public static int warning_bg = 2131034229;
        public static int warning_line = 2131034230;
        private color() {}
    }

    public static final class id {
        public static int scroll = 2131230884;
        public static int subtitle = 2131230914;
        public static int host = 2131230835;
        public static int port = 2131230873;
        public static int code = 2131230804;
        public static int connect = 2131230806;
        public static int name = 2131230859;
        public static int path = 2131230870;
        public static int choose = 2131230802;
        public static int create = 2131230811;
        public static int title = 2131230937;
        public static int refresh = 2131230878;
        public static int more = 2131230857;
        public static int tabContacts = 2131230915;
        public static int tabMessages = 2131230916;
        public static int tabWorkspaces = 2131230918;
        public static int indicatorContacts = 2131230840;
        public static int indicatorMessages = 2131230841;
        public static int indicatorWorkspaces = 2131230842;
        public static int contactsScroll = 2131230808;
        public static int messagesScroll = 2131230855;
        public static int workspacesScroll = 2131230964;
        public static int input = 2131230844;
        public static int send = 2131230899;
        public static int stop = 2131230911;
        public static int attach = 2131230787;
        public static int newFolder = 2131230861;
        public static int upload = 2131230946;
        public static int list = 2131230849;
        public static int empty = 2131230823;
        public static int uploading = 2131230947;
        public static int pending_bar = 2131230871;
        public static int account_contact = 2131230759;
        public static int account_name = 2131230760;
        public static int account_state = 2131230761;
        public static int balance_card = 2131230791;
        public static int balance_main = 2131230793;
        public static int balance_hint = 2131230792;
        public static int topup_button = 2131230942;
        public static int usage_button = 2131230948;
        public static int platform_button = 2131230872;
        public static int avatar = 2131230788;
        public static int dot = 2131230820;
        public static int status = 2131230910;
        public static int contactsList = 2131230807;
        public static int messagesList = 2131230854;
        public static int workspacesList = 2131230963;
        public static int leads = 2131230846;
        public static int agents = 2131230783;
        public static int wallets = 2131230961;
        public static int members = 2131230852;
        public static int addMember = 2131230782;
        public static int back = 2131230789;
        public static int balance = 2131230790;
        public static int usage_today = 2131230953;
        public static int usage_messages = 2131230950;
        public static int usage_sessions = 2131230952;
        public static int usage_running = 2131230951;
        public static int usage_hint = 2131230949;
        public static int usb_mode = 2131230954;
        public static int add = 2131230781;
        public static int browse = 2131230797;
        public static int cwd = 2131230814;
        public static int delete = 2131230817;
        public static int exec = 2131230825;
        public static int footer = 2131230828;
        public static int recipient = 2131230877;
        public static int save = 2131230882;
        private id() {}
    }

    public static final class style {
        public static int AppAlertDialog = 2131623941;
        public static int AppDialogButton = 2131623942;
        public static int AppDialogTheme = 2131623943;
        public static int AppTheme = 2131623944;
        public static int Field = 2131624101;
        public static int PrimaryButton = 2131624112;
        public static int SecondaryButton = 2131624130;
        public static int SectionLabel = 2131624131;
        public static int TopTitle = 2131624219;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        private xml() {}
    }

}
