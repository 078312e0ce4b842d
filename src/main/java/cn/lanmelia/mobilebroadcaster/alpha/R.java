package cn.lanmelia.mobilebroadcaster.alpha;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2130837504;
        public static int accent_pressed = 2130837505;
        public static int bg = 2130837508;
        public static int launcher_background = 2130837511;
        public static int panel = 2130837514;
        public static int panel_2 = 2130837515;
        public static int stroke = 2130837516;
        public static int success = 2130837517;
        public static int text_primary = 2130837518;
        public static int text_secondary = 2130837519;
        public static int warning = 2130837520;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_camera_control_button = 2130968576;
        public static int bg_input = 2130968577;
        public static int bg_live_button = 2130968578;
        public static int bg_panel = 2130968579;
        public static int bg_secondary_button = 2130968580;
        public static int ic_launcher = 2130968588;
        public static int ic_launcher_foreground = 2130968589;
        public static int ic_stat_broadcast = 2130968590;

        private drawable() {
        }
    }

    public static final class id {
        public static int audioLevelBar = 2131034152;
        public static int bottomNav = 2131034154;
        public static int broadcastProfileText = 2131034155;
        public static int cameraGestureHintText = 2131034156;
        public static int cameraStage = 2131034157;
        public static int checkEndpointButton = 2131034159;
        public static int contentScroll = 2131034161;
        public static int deleteProfileButton = 2131034162;
        public static int detailText = 2131034163;
        public static int deviceHealthText = 2131034164;
        public static int diagnosticsButton = 2131034165;
        public static int duplicateProfileButton = 2131034167;
        public static int editProfileButton = 2131034168;
        public static int endpointInput = 2131034170;
        public static int endpointStatusText = 2131034171;
        public static int endpointToggleButton = 2131034172;
        public static int focusIndicator = 2131034176;
        public static int historyPanel = 2131034179;
        public static int lastSessionText = 2131034184;
        public static int liveButton = 2131034187;
        public static int livePanel = 2131034188;
        public static int maskedDestinationText = 2131034189;
        public static int metricsText = 2131034190;
        public static int micButton = 2131034191;
        public static int navBroadcastButton = 2131034192;
        public static int navHistoryButton = 2131034193;
        public static int navProfilesButton = 2131034194;
        public static int networkHealthText = 2131034195;
        public static int networkHintText = 2131034196;
        public static int networkRatesText = 2131034197;
        public static int newProfileButton = 2131034198;
        public static int orientationAutoButton = 2131034204;
        public static int orientationLandscapeButton = 2131034205;
        public static int orientationPortraitButton = 2131034206;
        public static int outputBadgeText = 2131034207;
        public static int pasteEndpointButton = 2131034208;
        public static int permissionRecoveryButton = 2131034209;
        public static int permissionRecoveryPanel = 2131034210;
        public static int permissionRecoveryText = 2131034211;
        public static int preset1080Button = 2131034212;
        public static int preset720Button = 2131034213;
        public static int presetLowButton = 2131034214;
        public static int previewFrame = 2131034215;
        public static int previewSurface = 2131034216;
        public static int privacyButton = 2131034217;
        public static int profileDetailText = 2131034218;
        public static int profileNameInput = 2131034219;
        public static int profileSpinner = 2131034220;
        public static int profilesPanel = 2131034221;
        public static int rootLayout = 2131034224;
        public static int saveProfileButton = 2131034225;
        public static int scanQrButton = 2131034226;
        public static int setupPanel = 2131034227;
        public static int statusText = 2131034228;
        public static int stopLiveButton = 2131034229;
        public static int switchCameraButton = 2131034230;
        public static int torchButton = 2131034250;
        public static int zoomInButton = 2131034253;
        public static int zoomOutButton = 2131034254;
        public static int zoomResetButton = 2131034255;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131165184;
        public static int land_camera_workspace = 2131165188;
        public static int land_control_workspace = 2131165189;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int alpha_protocols = 2131361792;
        public static int app_name = 2131361794;
        public static int battery_charging_format = 2131361796;
        public static int battery_format = 2131361797;
        public static int battery_unknown = 2131361798;
        public static int bitrate_format = 2131361799;
        public static int broadcast = 2131361800;
        public static int broadcast_profile_format = 2131361801;
        public static int broadcast_profile_initial = 2131361802;
        public static int camera_gesture_hint = 2131361810;
        public static int camera_switch_unavailable = 2131361811;
        public static int cancel = 2131361812;
        public static int cancel_action = 2131361813;
        public static int check_endpoint = 2131361814;
        public static int clipboard_no_endpoint = 2131361815;
        public static int copy_diagnostics = 2131361816;
        public static int delete_action = 2131361818;
        public static int delete_profile = 2131361819;
        public static int delete_profile_message = 2131361820;
        public static int delete_profile_title = 2131361821;
        public static int destination_format = 2131361822;
        public static int destination_hidden = 2131361823;
        public static int destination_not_set = 2131361824;
        public static int destination_required_to_live = 2131361825;
        public static int detail_encrypted = 2131361826;
        public static int detail_private = 2131361827;
        public static int device_health_format = 2131361828;
        public static int device_health_initial = 2131361829;
        public static int diagnostics_copied = 2131361830;
        public static int duplicate_profile = 2131361831;
        public static int edit_profile = 2131361832;
        public static int endpoint_hint = 2131361833;
        public static int endpoint_status_empty = 2131361834;
        public static int endpoint_status_host = 2131361835;
        public static int endpoint_status_invalid = 2131361836;
        public static int endpoint_status_ready = 2131361837;
        public static int endpoint_status_scheme = 2131361838;
        public static int error_endpoint = 2131361839;
        public static int error_invalid_destination = 2131361840;
        public static int flip = 2131361841;
        public static int focus_indicator = 2131361842;
        public static int go_live = 2131361843;
        public static int hide_endpoint = 2131361844;
        public static int history = 2131361845;
        public static int landscape_output_badge = 2131361846;
        public static int last_session_format = 2131361847;
        public static int last_session_none = 2131361848;
        public static int metrics_format = 2131361858;
        public static int metrics_initial = 2131361859;
        public static int mic_muted = 2131361860;
        public static int mic_on = 2131361861;
        public static int microphone = 2131361862;
        public static int nav_broadcast = 2131361863;
        public static int nav_broadcast_selected = 2131361864;
        public static int nav_history = 2131361865;
        public static int nav_history_selected = 2131361866;
        public static int nav_profiles = 2131361867;
        public static int nav_profiles_selected = 2131361868;
        public static int network_good = 2131361869;
        public static int network_limited = 2131361870;
        public static int network_limited_hint = 2131361871;
        public static int network_measuring = 2131361872;
        public static int network_poor = 2131361873;
        public static int network_poor_hint = 2131361874;
        public static int network_rates_format = 2131361875;
        public static int network_rates_initial = 2131361876;
        public static int new_profile = 2131361877;
        public static int notification_channel = 2131361878;
        public static int notification_channel_description = 2131361879;
        public static int notification_connecting = 2131361880;
        public static int notification_failed = 2131361881;
        public static int notification_live = 2131361882;
        public static int notification_live_bitrate = 2131361883;
        public static int notification_permission_required = 2131361884;
        public static int notification_reconnecting = 2131361885;
        public static int notification_service = 2131361886;
        public static int notification_starting = 2131361887;
        public static int notification_stop = 2131361888;
        public static int notification_title = 2131361889;
        public static int orientation = 2131361890;
        public static int orientation_auto = 2131361891;
        public static int orientation_auto_hint = 2131361892;
        public static int orientation_auto_selected = 2131361893;
        public static int orientation_auto_summary = 2131361894;
        public static int orientation_landscape = 2131361895;
        public static int orientation_landscape_selected = 2131361896;
        public static int orientation_portrait = 2131361897;
        public static int orientation_portrait_selected = 2131361898;
        public static int paste_endpoint = 2131361899;
        public static int permission_allow_action = 2131361900;
        public static int permission_recovery_message = 2131361901;
        public static int permission_required = 2131361902;
        public static int permission_settings_action = 2131361903;
        public static int portrait_output_badge = 2131361904;
        public static int prepare_failed = 2131361905;
        public static int preset_1080 = 2131361906;
        public static int preset_1080_selected = 2131361907;
        public static int preset_720 = 2131361908;
        public static int preset_720_selected = 2131361909;
        public static int preset_low = 2131361910;
        public static int preset_low_selected = 2131361911;
        public static int privacy_summary = 2131361912;
        public static int privacy_title = 2131361913;
        public static int product_title = 2131361914;
        public static int profile = 2131361915;
        public static int profile_1080_detail = 2131361916;
        public static int profile_720_detail = 2131361917;
        public static int profile_deleted = 2131361918;
        public static int profile_detail_format = 2131361919;
        public static int profile_duplicated = 2131361920;
        public static int profile_low_detail = 2131361921;
        public static int profile_name_hint = 2131361922;
        public static int profile_saved = 2131361923;
        public static int profiles = 2131361924;
        public static int qr_endpoint_imported = 2131361925;
        public static int qr_endpoint_invalid = 2131361926;
        public static int qr_scanner_prompt = 2131361927;
        public static int qr_scanner_unavailable = 2131361928;
        public static int recent_session_format = 2131361929;
        public static int recent_sessions = 2131361930;
        public static int save_profile = 2131361931;
        public static int scan_qr = 2131361932;
        public static int session_battery_lowest_format = 2131361933;
        public static int session_end_cancelled = 2131361934;
        public static int session_end_error = 2131361935;
        public static int session_end_user = 2131361936;
        public static int session_health_failed = 2131361937;
        public static int session_health_network_limited = 2131361938;
        public static int session_health_network_poor = 2131361939;
        public static int session_health_not_live = 2131361940;
        public static int session_health_recovered = 2131361941;
        public static int session_health_stable = 2131361942;
        public static int session_health_thermal = 2131361943;
        public static int session_reliability_format = 2131361944;
        public static int show_endpoint = 2131361945;
        public static int starting_camera_microphone = 2131361946;
        public static int status_connecting = 2131361948;
        public static int status_failed = 2131361949;
        public static int status_live = 2131361950;
        public static int status_preparing = 2131361951;
        public static int status_ready = 2131361952;
        public static int status_retrying = 2131361953;
        public static int status_stopping = 2131361954;
        public static int stop_before_resolution = 2131361955;
        public static int stop_stream = 2131361956;
        public static int stream_endpoint = 2131361957;
        public static int switch_camera = 2131361958;
        public static int thermal_critical = 2131361959;
        public static int thermal_hot = 2131361960;
        public static int thermal_normal = 2131361961;
        public static int thermal_unknown = 2131361962;
        public static int thermal_warm = 2131361963;
        public static int torch = 2131361964;
        public static int torch_on = 2131361965;
        public static int torch_unavailable = 2131361966;
        public static int zoom_in = 2131361967;
        public static int zoom_in_description = 2131361968;
        public static int zoom_out = 2131361969;
        public static int zoom_out_description = 2131361970;
        public static int zoom_reset = 2131361971;
        public static int zoom_reset_description = 2131361972;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MobileBroadcaster = 2131427333;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;

        private xml() {
        }
    }
}
