package com.lanretro.android.wifisecurity;

/**
 * Type 0x0E holds the IDs. 2131623936 is 0x7F0E0000, entry 0, which belongs to
 * action_bar_activity_content. There are 195 fields covering entries 0 to 194, and each value
 * appears exactly once. findViewById returns null when no view in the searched hierarchy carries
 * the ID, and none of these positive values equals View.NO_ID (-1). All fields are compile-time
 * constants, so they can serve as switch case labels, and callers hold inlined copies until they
 * are recompiled.
 */
public final class R$id
{
    /**
     * Fields are declared in name order, but their values do not follow it. accept_eula is
     * 2131624044, or 0x7F0E006C, entry 108.
     */
    public static final int accept_eula = 2131624044;
    public static final int account_layout = 2131624118;
    public static final int action_bar = 2131624021;
    public static final int action_bar_activity_content = 2131623936;
    public static final int action_bar_container = 2131624020;
    public static final int action_bar_root = 2131624016;
    public static final int action_bar_spinner = 2131623937;
    public static final int action_bar_subtitle = 2131623993;
    public static final int action_bar_title = 2131623992;
    public static final int action_context_bar = 2131624022;
    public static final int action_menu_divider = 2131623938;
    public static final int action_menu_presenter = 2131623939;
    public static final int action_mode_bar = 2131624018;
    public static final int action_mode_bar_stub = 2131624017;
    public static final int action_mode_close_button = 2131623994;
    public static final int activity_chooser_view_content = 2131623995;
    public static final int adjust_height = 2131623959;
    public static final int adjust_width = 2131623960;
    public static final int alertTitle = 2131624005;
    /**
     * Names such as always, never, ifRoom, withText and collapseActionView are entries of the same
     * ID type as view IDs like accept_eula. Because every value is distinct, no lookup can match
     * two of these names.
     */
    public static final int always = 2131623964;
    public static final int appabout = 2131624117;
    public static final int beginning = 2131623956;
    public static final int book_now = 2131623985;
    public static final int btn_feedback_submit = 2131624064;
    public static final int buttonPanel = 2131624011;
    public static final int buyButton = 2131623982;
    public static final int buy_now = 2131623986;
    public static final int buy_with_google = 2131623987;
    public static final int cancel_btn = 2131624058;
    public static final int checkbox = 2131624013;
    public static final int classic = 2131623989;
    public static final int close_btn = 2131624040;
    public static final int collapseActionView = 2131623965;
    public static final int content = 2131624129;
    public static final int contentPanel = 2131624006;
    public static final int custom = 2131624010;
    public static final int customPanel = 2131624009;
    public static final int data_saving_high_text = 2131624069;
    public static final int data_saving_list_root = 2131624036;
    public static final int data_saving_low_text = 2131624067;
    public static final int data_saving_medium_text = 2131624068;
    public static final int data_saving_seeking = 2131624065;
    public static final int data_saving_statistics_text = 2131624070;
    public static final int data_saving_text_layout = 2131624066;
    public static final int decor_content_parent = 2131624019;
    public static final int default_activity_button = 2131623998;
    public static final int device = 2131624123;
    public static final int device_layout = 2131624121;
    public static final int device_tag = 2131624122;
    public static final int dialog = 2131623969;
    public static final int disableHome = 2131623948;
    public static final int donate_with_google = 2131623988;
    public static final int dropdown = 2131623970;
    public static final int edit_query = 2131624023;
    public static final int end = 2131623957;
    public static final int eula_content = 2131624126;
    public static final int eula_description = 2131624042;
    public static final int eula_terms_and_conditions = 2131624043;
    public static final int eula_title = 2131624041;
    public static final int expand_activities_button = 2131623996;
    public static final int expanded_menu = 2131624012;
    public static final int expiry_date = 2131624120;
    public static final int expiry_date_tag = 2131624119;
    public static final int feature_customized_layout = 2131624077;
    public static final int feature_description = 2131624076;
    public static final int feature_enable_switch = 2131624075;
    public static final int feature_title = 2131624074;
    public static final int feedback_question_content = 2131624108;
    public static final int fragment_base_feature_bottom_page = 2131624078;
    public static final int fragment_base_feature_page = 2131624072;
    public static final int fragment_base_feature_top_page = 2131624073;
    public static final int fragment_base_page = 2131624071;
    public static final int grayscale = 2131623990;
    public static final int holo_dark = 2131623977;
    public static final int holo_light = 2131623978;
    public static final int home = 2131623940;
    public static final int homeAsUp = 2131623949;
    public static final int home_fragment_data_report = 2131624082;
    public static final int home_fragment_data_throttle_layout = 2131624092;
    public static final int home_fragment_data_throttle_level_label = 2131624093;
    public static final int home_fragment_data_throttle_level_text = 2131624094;
    public static final int home_fragment_location_label = 2131624090;
    public static final int home_fragment_location_layout = 2131624089;
    public static final int home_fragment_location_text = 2131624091;
    public static final int home_fragment_personal_secure_network_label = 2131624087;
    public static final int home_fragment_personal_secure_network_layout = 2131624086;
    public static final int home_fragment_personal_secure_network_text = 2131624088;
    public static final int home_fragment_remaining_days = 2131624095;
    public static final int home_fragment_status_icon = 2131624084;
    public static final int home_fragment_status_overview = 2131624083;
    public static final int home_fragment_status_text = 2131624085;
    public static final int hybrid = 2131623961;
    public static final int icon = 2131624000;
    public static final int ifRoom = 2131623966;
    public static final int image = 2131623997;
    public static final int img_no_wifi_icon = 2131624103;
    public static final int img_wifi_icon = 2131624101;
    public static final int initial_info_icon = 2131624052;
    public static final int initial_info_text = 2131624050;
    public static final int initial_info_title = 2131624051;
    public static final int layout_home_fragment = 2131624081;
    public static final int listMode = 2131623945;
    public static final int list_data_savings_apps = 2131624038;
    public static final int list_data_savings_empty_view = 2131624039;
    public static final int list_data_savings_title = 2131624037;
    public static final int list_feedback_questions = 2131624063;
    public static final int list_item = 2131623999;
    public static final int list_item_data_savings_app_icon = 2131624105;
    public static final int list_item_data_savings_app_name = 2131624106;
    public static final int list_item_data_savings_number = 2131624107;
    public static final int list_item_region_choice_map = 2131624114;
    public static final int list_item_region_choice_name = 2131624113;
    public static final int list_regions = 2131624057;
    public static final int main_layout_title = 2131624048;
    public static final int main_pager = 2131624047;
    public static final int main_sliding_tab = 2131624046;
    /**
     * Despite their names, match_parent and wrap_content here are ordinary ID entries of type
     * 0x0E. They are not the ViewGroup.LayoutParams size constants -1 and -2. For example,
     * wrap_content is 2131623971, or 0x7F0E0023, entry 35.
     */
    public static final int match_parent = 2131623984;
    /**
     * This is the highest ID: 2131624130 is 0x7F0E00C2, entry 194.
     */
    public static final int menu_about = 2131624130;
    public static final int middle = 2131623958;
    public static final int monochrome = 2131623991;
    public static final int multiply = 2131623972;
    public static final int never = 2131623967;
    public static final int none = 2131623950;
    public static final int normal = 2131623946;
    public static final int notification_dismiss = 2131624062;
    public static final int notification_icon = 2131624059;
    public static final int notification_text = 2131624061;
    public static final int notification_title = 2131624060;
    public static final int open_source_licenses_text = 2131624125;
    public static final int parentPanel = 2131624002;
    public static final int production = 2131623979;
    public static final int progress_bar = 2131624049;
    public static final int progress_circular = 2131623941;
    public static final int progress_horizontal = 2131623942;
    public static final int radio = 2131624015;
    public static final int radiogroup_options = 2131624109;
    public static final int rate_feature = 2131624079;
    public static final int rating_content = 2131624112;
    public static final int rating_number = 2131624111;
    public static final int rating_options = 2131624110;
    public static final int region_choice_btn = 2131624098;
    public static final int region_choice_page = 2131624056;
    public static final int retry_btn = 2131624053;
    public static final int sandbox = 2131623980;
    public static final int satellite = 2131623962;
    public static final int screen = 2131623973;
    public static final int scrollView = 2131624007;
    public static final int search_badge = 2131624025;
    public static final int search_bar = 2131624024;
    public static final int search_button = 2131624026;
    public static final int search_close_btn = 2131624031;
    public static final int search_edit_frame = 2131624027;
    public static final int search_go_btn = 2131624033;
    public static final int search_mag_icon = 2131624028;
    public static final int search_plate = 2131624029;
    public static final int search_src_text = 2131624030;
    public static final int search_voice_btn = 2131624034;
    public static final int select_dialog_listview = 2131624035;
    public static final int selectionDetails = 2131623983;
    public static final int shortcut = 2131624014;
    public static final int showCustom = 2131623951;
    public static final int showHome = 2131623952;
    public static final int showTitle = 2131623953;
    public static final int slide = 2131623955;
    public static final int split_action_bar = 2131623943;
    public static final int src_atop = 2131623974;
    public static final int src_in = 2131623975;
    public static final int src_over = 2131623976;
    public static final int strict_sandbox = 2131623981;
    public static final int submit_area = 2131624032;
    public static final int tabMode = 2131623947;
    public static final int terrain = 2131623963;
    public static final int textSpacerNoButtons = 2131624008;
    public static final int title = 2131624001;
    public static final int title_bar = 2131624045;
    public static final int title_bar_element = 2131624115;
    public static final int title_bar_img = 2131624116;
    public static final int title_template = 2131624004;
    public static final int title_tv = 2131624054;
    public static final int topPanel = 2131624003;
    public static final int trust_application_btn = 2131624055;
    public static final int txt_feature_desc = 2131624128;
    public static final int txt_feature_name = 2131624127;
    public static final int txt_leave_feedback = 2131624080;
    public static final int txt_network_tag = 2131624100;
    public static final int txt_using_wifi_state = 2131624104;
    public static final int txt_wifi_name = 2131624102;
    public static final int up = 2131623944;
    public static final int useLogo = 2131623954;
    public static final int user_guide_text = 2131624096;
    public static final int version = 2131624124;
    public static final int view_wifi_state = 2131624099;
    public static final int withText = 2131623968;
    public static final int world_map = 2131624097;
    public static final int wrap_content = 2131623971;

}
