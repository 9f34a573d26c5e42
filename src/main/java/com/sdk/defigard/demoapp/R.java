package com.sdk.defigard.demoapp;

public final class R {
    private R() {
    }

    public static final class array {
        public static int commands_item_array = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int aoc_accent_light = 2131099677;
        public static int aoc_accent_medium = 2131099678;
        public static int aoc_background_primary = 2131099679;
        public static int aoc_background_secondary = 2131099680;
        public static int aoc_border = 2131099681;
        public static int aoc_card_background = 2131099682;
        public static int aoc_divider = 2131099683;
        public static int aoc_error = 2131099684;
        public static int aoc_info = 2131099685;
        public static int aoc_overlay_dark = 2131099686;
        public static int aoc_overlay_light = 2131099687;
        public static int aoc_primary = 2131099688;
        public static int aoc_primary_dark = 2131099689;
        public static int aoc_secondary = 2131099690;
        public static int aoc_secondary_dark = 2131099691;
        public static int aoc_success = 2131099692;
        public static int aoc_surface = 2131099693;
        public static int aoc_text_dark = 2131099694;
        public static int aoc_text_light = 2131099695;
        public static int aoc_text_medium = 2131099696;
        public static int aoc_text_primary = 2131099697;
        public static int aoc_text_secondary = 2131099698;
        public static int aoc_warning = 2131099699;

        private color() {
        }
    }

    public static final class dimen {
        public static int horizontal_page_margin = 2131165339;
        public static int margin_huge = 2131165724;
        public static int margin_large = 2131165725;
        public static int margin_medium = 2131165726;
        public static int margin_small = 2131165727;
        public static int margin_tiny = 2131165728;
        public static int vertical_page_margin = 2131165990;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int aoc_app_icon = 2131230839;
        public static int bg_aoc = 2131230842;
        public static int heart_beat_animation = 2131230856;
        public static int ic_action_device_access_bluetooth_searching = 2131230857;
        public static int ic_bluetooth = 2131230859;
        public static int ic_bluetooth_disabled = 2131230860;
        public static int ic_check_circle = 2131230861;
        public static int ic_circle = 2131230862;
        public static int ic_device_info = 2131230865;
        public static int ic_favorite = 2131230866;
        public static int ic_launcher = 2131230868;
        public static int ic_launcher_backup = 2131230869;
        public static int ic_list = 2131230870;
        public static int ic_medical_services = 2131230874;
        public static int ic_play_arrow = 2131230879;
        public static int ic_settings = 2131230881;
        public static int info_item_background = 2131230882;
        public static int medical_background = 2131230905;
        public static int tile = 2131230957;

        private drawable() {
        }
    }

    public static final class id {
        public static int actions_card = 2131296326;
        public static int alarm_display_text = 2131296329;
        public static int alarm_status_indicator = 2131296330;
        public static int app_bar_layout = 2131296342;
        public static int button_scan = 2131296362;
        public static int button_send = 2131296363;
        public static int connect_device_button = 2131296389;
        public static int connection_indicator = 2131296390;
        public static int connection_quality_value = 2131296391;
        public static int connection_status_card = 2131296392;
        public static int connection_status_icon = 2131296393;
        public static int connection_status_text = 2131296394;
        public static int data_connection_indicator = 2131296409;
        public static int device_communication_indicator = 2131296422;
        public static int device_hardware_version = 2131296423;
        public static int device_info_card = 2131296424;
        public static int device_info_container = 2131296425;
        public static int device_name_value = 2131296426;
        public static int device_serial_value = 2131296427;
        public static int device_software_version = 2131296428;
        public static int ecg_status_indicator = 2131296450;
        public static int edit_text_out = 2131296453;
        public static int fab_quick_actions = 2131296464;
        public static int get_device_layout = 2131296482;
        public static int get_interventions_btn = 2131296483;
        public static int get_interventions_button = 2131296484;
        public static int get_visit_id = 2131296485;
        public static int get_vitals_btn = 2131296486;
        public static int get_vitals_button = 2131296487;
        public static int hardware_version_value = 2131296496;
        public static int heart_icon = 2131296498;
        public static int heart_rate_value = 2131296499;
        public static int in = 2131296513;
        public static int intervention_layout = 2131296517;
        public static int intervention_spinner = 2131296518;
        public static int log_fragment = 2131296535;
        public static int menu_auto_start_diagnostics = 2131296563;
        public static int menu_auto_start_settings = 2131296564;
        public static int menu_check_updates = 2131296565;
        public static int menu_toggle_log = 2131296566;
        public static int new_devices = 2131296611;
        public static int nibp_value = 2131296612;
        public static int paired_devices = 2131296642;
        public static int pulse_value = 2131296659;
        public static int sample_content_fragment = 2131296671;
        public static int sample_main_layout = 2131296672;
        public static int sample_output = 2131296673;
        public static int secure_connect_scan = 2131296694;
        public static int serial_number_value = 2131296698;
        public static int set_visit_id = 2131296699;
        public static int software_version_value = 2131296714;
        public static int spo2_value = 2131296720;
        public static int start_push_btn = 2131296733;
        public static int start_streaming_button = 2131296734;
        public static int status_indicators_card = 2131296738;
        public static int system_health_indicator = 2131296744;
        public static int title_new_devices = 2131296778;
        public static int title_paired_devices = 2131296779;
        public static int toolbar = 2131296782;
        public static int visit_id_layout = 2131296809;
        public static int visit_id_text = 2131296810;
        public static int vital_streaming_indicator = 2131296811;
        public static int vitals_data_layout = 2131296812;
        public static int vitals_status_indicator = 2131296813;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_device_list = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_main_modern = 2131492894;
        public static int activity_main_original = 2131492895;
        public static int device_name = 2131492912;
        public static int fragment_bluetooth_messages = 2131492913;
        public static int fragment_bluetooth_messages_modern = 2131492914;
        public static int message = 2131492934;

        private layout() {
        }
    }

    public static final class menu {
        public static int bluetooth_messages = 2131623936;
        public static int main = 2131623937;

        private menu() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int bt_not_enabled_leaving = 2131755044;
        public static int button_scan = 2131755045;
        public static int connect_device = 2131755050;
        public static int connection_status = 2131755051;
        public static int connection_status_title = 2131755052;
        public static int data_connection_status = 2131755053;
        public static int device_communication_status = 2131755054;
        public static int device_information = 2131755055;
        public static int device_information_title = 2131755056;
        public static int device_name_label = 2131755057;
        public static int discoverable = 2131755058;
        public static int get_interventions = 2131755064;
        public static int get_vital_data = 2131755065;
        public static int hardware_version_label = 2131755066;
        public static int insecure_connect = 2131755069;
        public static int intro_message = 2131755070;
        public static int medical_actions = 2131755110;
        public static int medical_actions_title = 2131755111;
        public static int none_found = 2131755174;
        public static int none_paired = 2131755175;
        public static int not_connected = 2131755176;
        public static int quick_actions = 2131755182;
        public static int sample_hide_log = 2131755183;
        public static int sample_show_log = 2131755184;
        public static int scanning = 2131755185;
        public static int secure_connect = 2131755190;
        public static int select_device = 2131755191;
        public static int send = 2131755192;
        public static int serial_number_label = 2131755193;
        public static int software_version_label = 2131755196;
        public static int start_data_streaming = 2131755197;
        public static int system_health_status = 2131755199;
        public static int system_status = 2131755200;
        public static int system_status_title = 2131755201;
        public static int title_connected_to = 2131755202;
        public static int title_connecting = 2131755203;
        public static int title_not_connected = 2131755204;
        public static int title_other_devices = 2131755205;
        public static int title_paired_devices = 2131755206;
        public static int vital_streaming_status = 2131755207;
        public static int welcome_subtitle = 2131755208;
        public static int welcome_title = 2131755209;

        private string() {
        }
    }

    public static final class style {
        public static int AOC_Button_Primary = 2131820544;
        public static int AOC_Button_Secondary = 2131820545;
        public static int AOC_Card = 2131820546;
        public static int AOC_Text_Body = 2131820547;
        public static int AOC_Text_Caption = 2131820548;
        public static int AOC_Text_Subtitle = 2131820549;
        public static int AOC_Text_Title = 2131820550;
        public static int AppTheme = 2131820562;
        public static int AppTheme_AppBarOverlay = 2131820563;
        public static int AppTheme_Modern = 2131820564;
        public static int AppTheme_PopupOverlay = 2131820565;
        public static int Theme_Base = 2131821105;
        public static int Theme_Sample = 2131821186;
        public static int ToolbarTitleTextAppearance = 2131821301;
        public static int Widget = 2131821302;
        public static int Widget_SampleMessage = 2131821678;
        public static int Widget_SampleMessageTile = 2131821679;

        private style() {
        }
    }

    public static final class xml {
        public static int device_admin = 2131951616;
        public static int file_paths = 2131951617;
        public static int network_security_config = 2131951618;

        private xml() {
        }
    }
}
