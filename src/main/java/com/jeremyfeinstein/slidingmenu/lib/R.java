package com.jeremyfeinstein.slidingmenu.lib;

public final class R {

    public static final class attr {
        public static final int bb_icon_left = 2130772004;
        public static final int bb_icon_right = 2130772005;
        public static final int bb_roundedCorners = 2130772006;
        public static final int bb_size = 2130772008;
        public static final int bb_text_alignment = 2130772007;
        public static final int bb_text_gravity = 2130772009;
        public static final int bb_type = 2130772003;
        public static final int bct_image = 2130772010;
        public static final int bct_minimal = 2130772012;
        public static final int bct_size = 2130772011;
        public static final int be_roundedCorners = 2130772013;
        public static final int be_state = 2130772014;
        public static final int behindOffset = 2130772079;
        public static final int behindScrollScale = 2130772081;
        public static final int behindWidth = 2130772080;
        public static final int bt_height = 2130772018;
        public static final int bt_image = 2130772016;
        public static final int bt_inside_padding = 2130772019;
        public static final int bt_roundedCorners = 2130772015;
        public static final int bt_width = 2130772017;
        public static final int dragView = 2130772201;
        public static final int fa_icon = 2130772046;
        public static final int fact_mainIcon = 2130772040;
        public static final int fact_mainIconColor = 2130772041;
        public static final int fact_overlayOffIcon = 2130772043;
        public static final int fact_overlayOffIconColor = 2130772045;
        public static final int fact_overlayOnIcon = 2130772042;
        public static final int fact_overlayOnIconColor = 2130772044;
        public static final int fadeColor = 2130772199;
        public static final int fadeDegree = 2130772087;
        public static final int fadeEnabled = 2130772086;
        public static final int fat_icon = 2130772047;
        public static final int flingVelocity = 2130772200;
        public static final int format = 2130772061;
        public static final int formatListId = 2130772062;
        public static final int leftIcon = 2130772038;
        public static final int mandatory = 2130771974;
        public static final int mask = 2130772055;
        public static final int mode = 2130772076;
        public static final int overlay = 2130772202;
        public static final int panelHeight = 2130772196;
        public static final int paralaxOffset = 2130772198;
        public static final int rightIcon = 2130772039;
        public static final int selectorDrawable = 2130772089;
        public static final int selectorEnabled = 2130772088;
        public static final int shadowDrawable = 2130772084;
        public static final int shadowHeight = 2130772197;
        public static final int shadowWidth = 2130772085;
        public static final int tabcontent = 2130772048;
        public static final int touchModeAbove = 2130772082;
        public static final int touchModeBehind = 2130772083;
        public static final int viewAbove = 2130772077;
        public static final int viewBehind = 2130772078;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296293;
        public static final int activity_vertical_margin = 2131296294;
        public static final int bbuton_rounded_corner_radius = 2131296296;
        public static final int bthumbnail_rounded_corner_radius = 2131296297;
        public static final int padding_large = 2131296346;
        public static final int padding_medium = 2131296347;
        public static final int padding_micro = 2131296348;
        public static final int padding_small = 2131296352;
    }

    public static final class string {
        public static final int action_settings = 2131492880;
        public static final int app_name = 2131492881;
        public static final int hello_world = 2131492956;
        public static final int list_loading = 2131492986;
        public static final int number_edit_field_required = 2131493002;
        public static final int number_edit_invalid_format = 2131493003;
        public static final int number_edit_invalid_format_multi = 2131493004;
        public static final int number_edit_invalid_format_non_mandatory = 2131493005;
    }

    public static final class drawable {
        public static final int above_shadow = 2130837555;
        public static final int bbuton_danger = 2130837559;
        public static final int bbuton_danger_rounded = 2130837560;
        public static final int bbuton_default = 2130837561;
        public static final int bbuton_default_rounded = 2130837562;
        public static final int bbuton_info = 2130837563;
        public static final int bbuton_info_rounded = 2130837564;
        public static final int bbuton_inverse = 2130837565;
        public static final int bbuton_inverse_rounded = 2130837566;
        public static final int bbuton_primary = 2130837567;
        public static final int bbuton_primary_rounded = 2130837568;
        public static final int bbuton_success = 2130837569;
        public static final int bbuton_success_rounded = 2130837570;
        public static final int bbuton_warning = 2130837571;
        public static final int bbuton_warning_rounded = 2130837572;
        public static final int below_shadow = 2130837573;
        public static final int bthumbnail_container_rounded = 2130837574;
        public static final int bthumbnail_container_square = 2130837575;
        public static final int bthumbnail_placeholder_default = 2130837576;
        public static final int edittext_background = 2130837597;
        public static final int edittext_background_danger = 2130837598;
        public static final int edittext_background_rounded = 2130837599;
        public static final int edittext_background_rounded_danger = 2130837600;
        public static final int edittext_background_rounded_success = 2130837601;
        public static final int edittext_background_rounded_warning = 2130837602;
        public static final int edittext_background_success = 2130837603;
        public static final int edittext_background_warning = 2130837604;
        public static final int general_fade_on_press_bg = 2130837613;
        public static final int ic_action_search = 2130837619;
        public static final int ic_launcher = 2130837620;
        public static final int load_more = 2130837622;
        public static final int thumbnail_circle = 2130837677;
        public static final int thumbnail_circle_container = 2130837678;
        public static final int thumbnail_circle_minimal = 2130837679;
    }

    public static final class styleable {
        public static final int[] BootstrapButton = { 16842766, 16842901, 16842996, 16843087, 16843137, 2130772003,
                2130772004, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009 };
        public static final int BootstrapButton_android_enabled = 0;
        public static final int BootstrapButton_android_layout_weight = 4;
        public static final int BootstrapButton_android_layout_width = 2;
        public static final int BootstrapButton_android_text = 3;
        public static final int BootstrapButton_android_textSize = 1;
        public static final int BootstrapButton_bb_icon_left = 6;
        public static final int BootstrapButton_bb_icon_right = 7;
        public static final int BootstrapButton_bb_roundedCorners = 8;
        public static final int BootstrapButton_bb_size = 10;
        public static final int BootstrapButton_bb_text_alignment = 9;
        public static final int BootstrapButton_bb_text_gravity = 11;
        public static final int BootstrapButton_bb_type = 5;

        public static final int[] BootstrapCircleThumbnail = { 16843087, 2130772010, 2130772011, 2130772012 };
        public static final int BootstrapCircleThumbnail_android_text = 0;
        public static final int BootstrapCircleThumbnail_bct_image = 1;
        public static final int BootstrapCircleThumbnail_bct_minimal = 3;
        public static final int BootstrapCircleThumbnail_bct_size = 2;

        public static final int[] BootstrapEditText = { 16842766, 16842901, 16842927, 16843087, 16843088, 2130772013,
                2130772014 };
        public static final int BootstrapEditText_android_enabled = 0;
        public static final int BootstrapEditText_android_gravity = 2;
        public static final int BootstrapEditText_android_hint = 4;
        public static final int BootstrapEditText_android_text = 3;
        public static final int BootstrapEditText_android_textSize = 1;
        public static final int BootstrapEditText_be_roundedCorners = 5;
        public static final int BootstrapEditText_be_state = 6;

        public static final int[] BootstrapThumbnail = { 16843087, 2130772015, 2130772016, 2130772017, 2130772018,
                2130772019 };
        public static final int BootstrapThumbnail_android_text = 0;
        public static final int BootstrapThumbnail_bt_height = 4;
        public static final int BootstrapThumbnail_bt_image = 2;
        public static final int BootstrapThumbnail_bt_inside_padding = 5;
        public static final int BootstrapThumbnail_bt_roundedCorners = 1;
        public static final int BootstrapThumbnail_bt_width = 3;

        public static final int[] FontAwesomeButton = { 2130772038, 2130772039 };
        public static final int FontAwesomeButton_leftIcon = 0;
        public static final int FontAwesomeButton_rightIcon = 1;

        public static final int[] FontAwesomeCompoundText = { 2130772040, 2130772041, 2130772042, 2130772043, 2130772044,
                2130772045 };
        public static final int FontAwesomeCompoundText_fact_mainIcon = 0;
        public static final int FontAwesomeCompoundText_fact_mainIconColor = 1;
        public static final int FontAwesomeCompoundText_fact_overlayOffIcon = 3;
        public static final int FontAwesomeCompoundText_fact_overlayOffIconColor = 5;
        public static final int FontAwesomeCompoundText_fact_overlayOnIcon = 2;
        public static final int FontAwesomeCompoundText_fact_overlayOnIconColor = 4;

        public static final int[] FontAwesomeText = { 2130772046, 2130772047 };
        public static final int FontAwesomeText_fa_icon = 0;
        public static final int FontAwesomeText_fat_icon = 1;

        public static final int[] FragmentTabHost = { 2130772048 };
        public static final int FragmentTabHost_tabcontent = 0;

        public static final int[] MaskedEditText = { 2130772055 };
        public static final int MaskedEditText_mask = 0;

        public static final int[] NumberEditText = { 2130771974, 2130772061, 2130772062 };
        public static final int NumberEditText_format = 1;
        public static final int NumberEditText_formatListId = 2;
        public static final int NumberEditText_mandatory = 0;

        public static final int[] SlidingMenu = { 2130772076, 2130772077, 2130772078, 2130772079, 2130772080,
                2130772081, 2130772082, 2130772083, 2130772084, 2130772085, 2130772086, 2130772087, 2130772088,
                2130772089 };
        public static final int SlidingMenu_behindOffset = 3;
        public static final int SlidingMenu_behindScrollScale = 5;
        public static final int SlidingMenu_behindWidth = 4;
        public static final int SlidingMenu_fadeDegree = 11;
        public static final int SlidingMenu_fadeEnabled = 10;
        public static final int SlidingMenu_mode = 0;
        public static final int SlidingMenu_selectorDrawable = 13;
        public static final int SlidingMenu_selectorEnabled = 12;
        public static final int SlidingMenu_shadowDrawable = 8;
        public static final int SlidingMenu_shadowWidth = 9;
        public static final int SlidingMenu_touchModeAbove = 6;
        public static final int SlidingMenu_touchModeBehind = 7;
        public static final int SlidingMenu_viewAbove = 1;
        public static final int SlidingMenu_viewBehind = 2;

        public static final int[] VerticalSlidingDrawer = { 2130772196, 2130772197, 2130772198, 2130772199, 2130772200,
                2130772201, 2130772202 };
        public static final int VerticalSlidingDrawer_dragView = 5;
        public static final int VerticalSlidingDrawer_fadeColor = 3;
        public static final int VerticalSlidingDrawer_flingVelocity = 4;
        public static final int VerticalSlidingDrawer_overlay = 6;
        public static final int VerticalSlidingDrawer_panelHeight = 0;
        public static final int VerticalSlidingDrawer_paralaxOffset = 2;
        public static final int VerticalSlidingDrawer_shadowHeight = 1;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558400;
    }

    public static final class color {
        public static final int background_light_grey = 2131165192;
        public static final int bbutton_danger = 2131165195;
        public static final int bbutton_danger_disabled = 2131165196;
        public static final int bbutton_danger_disabled_edge = 2131165197;
        public static final int bbutton_danger_edge = 2131165198;
        public static final int bbutton_danger_pressed = 2131165199;
        public static final int bbutton_danger_pressed_edge = 2131165200;
        public static final int bbutton_default = 2131165201;
        public static final int bbutton_default_disabled = 2131165202;
        public static final int bbutton_default_disabled_edge = 2131165203;
        public static final int bbutton_default_edge = 2131165204;
        public static final int bbutton_default_pressed = 2131165205;
        public static final int bbutton_default_pressed_edge = 2131165206;
        public static final int bbutton_edittext_border = 2131165207;
        public static final int bbutton_edittext_disabled = 2131165208;
        public static final int bbutton_info = 2131165209;
        public static final int bbutton_info_disabled = 2131165210;
        public static final int bbutton_info_disabled_edge = 2131165211;
        public static final int bbutton_info_edge = 2131165212;
        public static final int bbutton_info_pressed = 2131165213;
        public static final int bbutton_info_pressed_edge = 2131165214;
        public static final int bbutton_inverse = 2131165215;
        public static final int bbutton_inverse_disabled = 2131165216;
        public static final int bbutton_inverse_disabled_edge = 2131165217;
        public static final int bbutton_inverse_edge = 2131165218;
        public static final int bbutton_inverse_pressed = 2131165219;
        public static final int bbutton_inverse_pressed_edge = 2131165220;
        public static final int bbutton_primary = 2131165221;
        public static final int bbutton_primary_disabled = 2131165222;
        public static final int bbutton_primary_disabled_edge = 2131165223;
        public static final int bbutton_primary_edge = 2131165224;
        public static final int bbutton_primary_pressed = 2131165225;
        public static final int bbutton_primary_pressed_edge = 2131165226;
        public static final int bbutton_success = 2131165227;
        public static final int bbutton_success_disabled = 2131165228;
        public static final int bbutton_success_disabled_edge = 2131165229;
        public static final int bbutton_success_edge = 2131165230;
        public static final int bbutton_success_pressed = 2131165231;
        public static final int bbutton_success_pressed_edge = 2131165232;
        public static final int bbutton_warning = 2131165233;
        public static final int bbutton_warning_disabled = 2131165234;
        public static final int bbutton_warning_disabled_edge = 2131165235;
        public static final int bbutton_warning_edge = 2131165236;
        public static final int bbutton_warning_pressed = 2131165237;
        public static final int bbutton_warning_pressed_edge = 2131165238;
        public static final int black = 2131165239;
        public static final int bthumbnail_background = 2131165247;
        public static final int bthumbnail_border = 2131165248;
        public static final int bthumbnail_font = 2131165249;
        public static final int bthumbnail_placeholder = 2131165250;
        public static final int dark_grey = 2131165256;
        public static final int ghost_white = 2131165276;
        public static final int text_dark_grey = 2131165338;
        public static final int text_light_grey = 2131165340;
        public static final int text_medium_grey = 2131165341;
        public static final int white = 2131165343;
    }

    public static final class xml {
        public static final int main = 2131623936;
    }

    public static final class layout {
        public static final int bootstrap_button = 2130903075;
        public static final int bootstrap_thumbnail = 2130903076;
        public static final int bootstrap_thumbnail_circle = 2130903077;
        public static final int default_list_loading_row = 2130903090;
        public static final int font_awesome_compound_text = 2130903103;
        public static final int fragmenttabhost_internal_layout = 2130903114;
        public static final int placeholder = 2130903138;
        public static final int slidingmenumain = 2130903152;
    }

    public static final class id {
        public static final int action_settings = 2131231135;
        public static final int container = 2131230897;
        public static final int dimensionsLabel = 2131230899;
        public static final int fullscreen = 2131230744;
        public static final int image = 2131230767;
        public static final int layout = 2131230893;
        public static final int lblLeft = 2131230894;
        public static final int lblMiddle = 2131230895;
        public static final int lblRight = 2131230896;
        public static final int left = 2131230741;
        public static final int main_icon = 2131230968;
        public static final int margin = 2131230743;
        public static final int overlay_icon = 2131230969;
        public static final int placeholder = 2131230898;
        public static final int realtabcontent = 2131230951;
        public static final int right = 2131230742;
        public static final int selected_view = 2131230759;
        public static final int slidingmenumain = 2131231104;
        public static final int tabcontent = 2131231004;
    }
}
