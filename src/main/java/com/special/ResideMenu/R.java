package com.special.ResideMenu;

public final class R {
    public static final class id {
        /**  GUI Layouts 
         */
        public static final int layout_left_menu = 2131230929;
        public static final int sv_left_menu = 2131231102;
        public static final int tv_title = 2131231116;
        public static final int iv_background = 2131230925;
        public static final int iv_icon = 2131230926;
        public static final int iv_shadow = 2131230927;
        public static final int menu_avatar = 2131230953;
        public static final int menu_tmp_eins = 2131230969;
        public static final int menu_login = 2131230963;
        public static final int menu_logedin = 2131230962;
        public static final int menu_logo = 2131230964;
        public static final int menu_user_name = 2131230975;
        public static final int menu_user_comments = 2131230971;
        public static final int menu_user_comments_img = 2131230972;
    }
    public static final class color {
        /**  Colors 
         */
        public static final int dealbunny_color = 2131034197;
        public static final int red = 2131034239;
        public static final int red_dark = 2131034240;
        public static final int white = 2131034266;
        public static final int black = 2131034143;
        public static final int gold = 2131034209;
        public static final int yellow = 2131034267;
        public static final int grey = 2131034212;
        public static final int searchbox_background = 2131034243;
        public static final int searchbox_textcolor = 2131034244;
        public static final int searchbox_textcolor_hint = 2131034245;
        public static final int background_fill_color = 2131034138;
        public static final int transparent = 2131034265;
        public static final int light_grey = 2131034215;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099725;
        public static final int activity_vertical_margin = 2131099730;
        public static final int textBig = 2131099794;
        public static final int textMid = 2131099795;
        public static final int textSmall = 2131099796;
        public static final int textVVSmall = 2131099798;
    }
    public static final class drawable {
        public static final int ic_launcher = 2131165449;
        public static final int shadow = 2131165517;
        public static final int rounded_button = 2131165504;
        public static final int bg_new = 2131165273;
        public static final int rounded_black_trans = 2131165503;
        public static final int bubble_white = 2131165276;
        public static final int next_grey = 2131165481;
        public static final int logo_red = 2131165460;
    }
    public static final class layout {
        /** Menu Template 
         */
        public static final int residemenu = 2131361902;
        public static final int residemenu_item = 2131361903;
    }
    public static final class string {
        public static final int app_name = 2131623966;
        public static final int action_settings = 2131623965;
        public static final int domain_key = 2131624028;
        public static final int menu_categories = 2131624071;
        public static final int menu_contact = 2131624072;
        public static final int editprofile_username = 2131624034;
        public static final int editprofile_password = 2131624032;
        public static final int editprofile_send = 2131624033;
        public static final int toast_done = 2131624145;
        public static final int toast_error_change_image = 2131624146;
        public static final int change_avatar_cancel = 2131623974;
        public static final int change_avatar_new_image = 2131623976;
        public static final int change_avatar_delete_image = 2131623975;
        public static final int change_avatar_upload_image = 2131623977;
        /**  Facebook 
         */
        public static final int facebook_app_id = 2131624036;
        public static final int settings_activate_push = 2131624121;
        public static final int menu_watch_list = 2131624079;
        public static final int menu_settings = 2131624077;
        public static final int register_password = 2131624099;
        public static final int register_toast_pw_not_same = 2131624103;
        public static final int register_toast_fill_in_all_fields = 2131624102;
        public static final int register_toast_agb = 2131624101;
        public static final int menu_current_vouchers = 2131624074;
        public static final int menu_current_deals = 2131624073;
        public static final int menu_help_faq = 2131624075;
        public static final int login_toast_please_enter_name_and_pw = 2131624067;
        public static final int login_toast_fill_in_all_fields = 2131624066;
        public static final int editprofile_logout = 2131624031;
        public static final int editprofile_email = 2131624030;
        public static final int editprofile_confirm_password = 2131624029;
        public static final int cancel = 2131623973;
        /**  Application Infos 
         */
        public static final int bundleVersion = 2131623972;
        public static final int bundleIdentifierString = 2131623971;
        public static final int menu_sign_in = 2131624078;
        public static final int register_confirm_password = 2131624097;
        public static final int register_back_to_login = 2131624096;
        public static final int register_agb = 2131624095;
        public static final int login_forgotPassword = 2131624060;
        public static final int hello_blank_fragment = 2131624054;
        public static final int title_current_deals = 2131624135;
        public static final int title_filter = 2131624138;
        public static final int title_favorit = 2131624137;
        public static final int title_deal_detail = 2131624136;
        public static final int title_chat_short = 2131624134;
        public static final int title_chat = 2131624133;
        public static final int title_vouchers = 2131624144;
        public static final int title_settings = 2131624143;
        public static final int title_register_fragment = 2131624142;
        public static final int title_promotions = 2131624141;
        public static final int title_login_fragment = 2131624140;
        public static final int title_forgotPassword_fragment = 2131624139;
        public static final int title_activity_apitest = 2131624132;
        public static final int settings_deal_keys = 2131624123;
        public static final int server_url = 2131624119;
        public static final int should_not_happen = 2131624130;
        public static final int value_with_currency = 2131624149;
        public static final int image_not_found = 2131624056;
        public static final int hello_world = 2131624055;
        public static final int forgotPassword_toast_fill_in_all_fields = 2131624042;
        public static final int forgotPassword_error_not_correct = 2131624041;
        public static final int forgotPassword_back_to_login = 2131624040;
        public static final int login_username = 2131624069;
        public static final int login_register = 2131624064;
        public static final int login_password = 2131624063;
        public static final int login_login = 2131624061;
        public static final int login_fb_login = 2131624059;
        public static final int register_send = 2131624100;
        public static final int register_username = 2131624104;
        public static final int register_email = 2131624098;
    }
}
