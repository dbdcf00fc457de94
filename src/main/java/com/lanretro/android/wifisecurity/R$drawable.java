package com.lanretro.android.wifisecurity;

/**
 * Type 0x02 holds the drawables. 2130837504 is 0x7F020000, entry 0, and the last field reaches
 * entry 144, giving 145 IDs with no gaps. Unlike the dimension IDs, these values rise in the same
 * order as the names. Resources.getDrawable resolves by ID and throws Resources.NotFoundException
 * for an ID missing from the resource table.
 */
public final class R$drawable
{
    public static final int abc_ab_share_pack_mtrl_alpha = 2130837504;
    public static final int abc_btn_borderless_material = 2130837505;
    public static final int abc_btn_check_material = 2130837506;
    public static final int abc_btn_check_to_on_mtrl_000 = 2130837507;
    public static final int abc_btn_check_to_on_mtrl_015 = 2130837508;
    public static final int abc_btn_default_mtrl_shape = 2130837509;
    public static final int abc_btn_radio_material = 2130837510;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2130837511;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2130837512;
    public static final int abc_btn_rating_star_off_mtrl_alpha = 2130837513;
    public static final int abc_btn_rating_star_on_mtrl_alpha = 2130837514;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2130837515;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2130837516;
    public static final int abc_cab_background_internal_bg = 2130837517;
    public static final int abc_cab_background_top_material = 2130837518;
    public static final int abc_cab_background_top_mtrl_alpha = 2130837519;

    public static final int abc_dialog_material_background_dark = 2130837520;
    public static final int abc_dialog_material_background_light = 2130837521;
    public static final int abc_edit_text_material = 2130837522;
    public static final int abc_ic_ab_back_mtrl_am_alpha = 2130837523;
    public static final int abc_ic_clear_mtrl_alpha = 2130837524;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2130837525;
    public static final int abc_ic_go_search_api_mtrl_alpha = 2130837526;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2130837527;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2130837528;
    public static final int abc_ic_menu_moreoverflow_mtrl_alpha = 2130837529;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2130837530;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2130837531;
    public static final int abc_ic_menu_share_mtrl_alpha = 2130837532;
    public static final int abc_ic_search_api_mtrl_alpha = 2130837533;
    public static final int abc_ic_voice_search_api_mtrl_alpha = 2130837534;
    public static final int abc_item_background_holo_dark = 2130837535;
    public static final int abc_item_background_holo_light = 2130837536;
    public static final int abc_list_divider_mtrl_alpha = 2130837537;
    public static final int abc_list_focused_holo = 2130837538;
    public static final int abc_list_longpressed_holo = 2130837539;
    public static final int abc_list_pressed_holo_dark = 2130837540;
    public static final int abc_list_pressed_holo_light = 2130837541;
    public static final int abc_list_selector_background_transition_holo_dark = 2130837542;
    public static final int abc_list_selector_background_transition_holo_light = 2130837543;
    public static final int abc_list_selector_disabled_holo_dark = 2130837544;
    public static final int abc_list_selector_disabled_holo_light = 2130837545;
    public static final int abc_list_selector_holo_dark = 2130837546;
    public static final int abc_list_selector_holo_light = 2130837547;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2130837548;
    public static final int abc_popup_background_mtrl_mult = 2130837549;
    public static final int abc_ratingbar_full_material = 2130837550;
    public static final int abc_spinner_mtrl_am_alpha = 2130837551;
    public static final int abc_spinner_textfield_background_material = 2130837552;
    public static final int abc_switch_thumb_material = 2130837553;
    public static final int abc_switch_track_mtrl_alpha = 2130837554;
    public static final int abc_tab_indicator_material = 2130837555;
    public static final int abc_tab_indicator_mtrl_alpha = 2130837556;
    public static final int abc_text_cursor_mtrl_alpha = 2130837557;
    public static final int abc_textfield_activated_mtrl_alpha = 2130837558;
    public static final int abc_textfield_default_mtrl_alpha = 2130837559;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2130837560;
    public static final int abc_textfield_search_default_mtrl_alpha = 2130837561;
    public static final int abc_textfield_search_material = 2130837562;
    public static final int alert = 2130837563;
    /**
     * This is a blank final, assigned only in the static block below, so it is not a constant
     * expression. Code that reads it gets the value at run time, not inlined by javac. It cannot
     * be used as a switch case label or annotation value, and the first read triggers class
     * initialization.
     */
    public static final int blue_round_corner_rectangle;
    public static final int brown_round_corner_rectangle;
    public static final int circle_button;
    public static final int clickable_background;
    /**
     * Fields initialized inline like this one are inlined into callers at compile time. The blank
     * finals are not, so a change to one group reaches previously compiled code differently from a
     * change to the other.
     */
    public static final int common_full_open_on_phone = 2130837568;
    public static final int common_ic_googleplayservices;
    public static final int common_signin_btn_icon_dark = 2130837570;
    public static final int common_signin_btn_icon_disabled_dark = 2130837571;
    public static final int common_signin_btn_icon_disabled_focus_dark = 2130837572;
    public static final int common_signin_btn_icon_disabled_focus_light = 2130837573;
    public static final int common_signin_btn_icon_disabled_light = 2130837574;
    public static final int common_signin_btn_icon_focus_dark = 2130837575;
    public static final int common_signin_btn_icon_focus_light = 2130837576;
    public static final int common_signin_btn_icon_light = 2130837577;
    public static final int common_signin_btn_icon_normal_dark = 2130837578;
    public static final int common_signin_btn_icon_normal_light = 2130837579;
    public static final int common_signin_btn_icon_pressed_dark = 2130837580;
    public static final int common_signin_btn_icon_pressed_light = 2130837581;
    public static final int common_signin_btn_text_dark = 2130837582;
    public static final int common_signin_btn_text_disabled_dark = 2130837583;
    public static final int common_signin_btn_text_disabled_focus_dark = 2130837584;
    public static final int common_signin_btn_text_disabled_focus_light = 2130837585;
    public static final int common_signin_btn_text_disabled_light = 2130837586;
    public static final int common_signin_btn_text_focus_dark = 2130837587;
    public static final int common_signin_btn_text_focus_light = 2130837588;
    public static final int common_signin_btn_text_light = 2130837589;
    public static final int common_signin_btn_text_normal_dark = 2130837590;
    public static final int common_signin_btn_text_normal_light = 2130837591;
    public static final int common_signin_btn_text_pressed_dark = 2130837592;
    public static final int common_signin_btn_text_pressed_light = 2130837593;
    public static final int feature_rating_bar_light = 2130837594;
    public static final int full_width_divider = 2130837595;
    public static final int green_circle_stroke;
    public static final int ic_about_brand = 2130837597;
    public static final int ic_alert = 2130837598;
    public static final int ic_ca = 2130837599;
    public static final int ic_ca_off;
    public static final int ic_check;
    public static final int ic_data;
    public static final int ic_full;
    public static final int ic_grey_alert;
    public static final int ic_home;
    public static final int ic_intro_data;
    public static final int ic_intro_location;
    public static final int ic_intro_wifi;
    public static final int ic_ir = 2130837609;
    public static final int ic_ir_off;
    public static final int ic_location = 2130837611;
    public static final int ic_nws = 2130837612;
    public static final int ic_nws_in_app = 2130837613;
    public static final int ic_plusone_medium_off_client = 2130837614;
    public static final int ic_plusone_small_off_client = 2130837615;
    public static final int ic_plusone_standard_off_client = 2130837616;
    public static final int ic_plusone_tall_off_client = 2130837617;
    public static final int ic_public_white_24dp;
    public static final int ic_rated;
    public static final int ic_secure_wifi;
    public static final int ic_secure_wifi_green;
    public static final int ic_sg = 2130837622;
    public static final int ic_sg_off;
    public static final int ic_star;
    public static final int ic_star_selected;
    public static final int ic_unrated;
    public static final int ic_unsecure_wifi;
    public static final int ic_va = 2130837628;
    public static final int ic_va_off;
    public static final int ic_watch;
    public static final int list_divider;
    public static final int map_none;
    public static final int nav_icon_background;
    public static final int nav_icon_pressed;
    public static final int nav_icon_selected;
    public static final int notification;
    public static final int powered_by_google_dark = 2130837637;
    public static final int powered_by_google_light = 2130837638;
    public static final int seekbar_background;
    public static final int shape_circle_button;
    public static final int shape_circle_button_pressed;
    public static final int shape_seekbar_thumb;
    public static final int text_blue_rectangle_background;
    public static final int world_map_ca = 2130837644;
    public static final int world_map_greyed;
    public static final int world_map_ir = 2130837646;
    public static final int world_map_sg = 2130837647;
    /**
     * This is the last entry: 2130837648 is 0x7F020090, index 144.
     */
    public static final int world_map_va = 2130837648;

    /**
     * Each blank final must be assigned exactly once in this block, or compilation fails. The
     * assignment order is free because no line reads another field. ic_ir_off is set before the
     * ic_intro_* fields, yet its value 2130837610 still sits after theirs (2130837606 to
     * 2130837608), matching name order.
     */
    static
    {
        // 2130837564 is 0x7F02003C, entry 60. The four blank finals declared between alert (entry
        // 59) and common_full_open_on_phone (entry 64) take entries 60 to 63, so the sequence
        // stays unbroken.
        blue_round_corner_rectangle = 2130837564;
        brown_round_corner_rectangle = 2130837565;
        circle_button = 2130837566;
        clickable_background = 2130837567;
        common_ic_googleplayservices = 2130837569;
        green_circle_stroke = 2130837596;
        ic_ca_off = 2130837600;
        ic_check = 2130837601;
        ic_data = 2130837602;
        ic_full = 2130837603;
        ic_grey_alert = 2130837604;
        ic_home = 2130837605;
        ic_ir_off = 2130837610;
        ic_intro_data = 2130837606;
        ic_intro_location = 2130837607;
        ic_intro_wifi = 2130837608;
        ic_public_white_24dp = 2130837618;
        ic_rated = 2130837619;
        ic_secure_wifi = 2130837620;
        ic_secure_wifi_green = 2130837621;
        ic_sg_off = 2130837623;
        ic_star = 2130837624;
        ic_star_selected = 2130837625;
        ic_unrated = 2130837626;
        ic_unsecure_wifi = 2130837627;
        ic_va_off = 2130837629;
        ic_watch = 2130837630;
        list_divider = 2130837631;
        map_none = 2130837632;
        nav_icon_background = 2130837633;
        nav_icon_pressed = 2130837634;
        nav_icon_selected = 2130837635;
        notification = 2130837636;
        seekbar_background = 2130837639;
        shape_circle_button = 2130837640;
        shape_circle_button_pressed = 2130837641;
        shape_seekbar_thumb = 2130837642;
        text_blue_rectangle_background = 2130837643;
        world_map_greyed = 2130837645;
    }
}
