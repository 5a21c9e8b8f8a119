package com.tallerex.dranobex.sdk.android;

public final class R
{
  private R() {};

  public static final class xml
  {
    private xml() {};

    public static final int network_security_config = 0x7f0c0000;
  }

  public static final class styleable
  {
    private styleable() {};

    public static final int[] com_facebook_friend_picker_fragment = { 0x7f010016 };
    public static final int[] com_facebook_login_view = { 0x7f010003, 0x7f010007, 0x7f010014, 0x7f010015 };
    public static final int[] com_facebook_picker_fragment = { 0x7f010004, 0x7f010005, 0x7f010006, 0x7f01001c, 0x7f01001e, 0x7f01001f, 0x7f010020 };
    public static final int[] com_facebook_place_picker_fragment = { 0x7f010018, 0x7f010019, 0x7f01001b, 0x7f01001d };
    public static final int[] com_facebook_profile_picture_view = { 0x7f010013, 0x7f010017 };

    public static final int com_facebook_friend_picker_fragment_multi_select = 0;
    public static final int com_facebook_login_view_confirm_logout = 0;
    public static final int com_facebook_login_view_fetch_user_info = 1;
    public static final int com_facebook_login_view_login_text = 2;
    public static final int com_facebook_login_view_logout_text = 3;
    public static final int com_facebook_picker_fragment_done_button_background = 0;
    public static final int com_facebook_picker_fragment_done_button_text = 1;
    public static final int com_facebook_picker_fragment_extra_fields = 2;
    public static final int com_facebook_picker_fragment_show_pictures = 3;
    public static final int com_facebook_picker_fragment_show_title_bar = 4;
    public static final int com_facebook_picker_fragment_title_bar_background = 5;
    public static final int com_facebook_picker_fragment_title_text = 6;
    public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
    public static final int com_facebook_place_picker_fragment_results_limit = 1;
    public static final int com_facebook_place_picker_fragment_search_text = 2;
    public static final int com_facebook_place_picker_fragment_show_search_box = 3;
    public static final int com_facebook_profile_picture_view_is_cropped = 0;
    public static final int com_facebook_profile_picture_view_preset_size = 1;
  }

  public static final class style
  {
    private style() {};

    public static final int bsmo_image_button_style = 0x7f0a000f;
    public static final int com_facebook_loginview_default_style = 0x7f0a0010;
    public static final int com_facebook_loginview_silver_style = 0x7f0a0011;
  }

  public static final class string
  {
    private string() {};

    public static final int bsmo_app_id = 0x7f090001;
    public static final int bsmo_callback_activity = 0x7f090002;
    public static final int bsmo_callback_scheme = 0x7f090003;
    public static final int bsmo_confirm_btn_cancel = 0x7f090004;
    public static final int bsmo_confirm_btn_deselect = 0x7f090005;
    public static final int bsmo_confirm_btn_ok_chat_leave_me = 0x7f090006;
    public static final int bsmo_confirm_btn_select_gallery = 0x7f090007;
    public static final int bsmo_confirm_btn_take_picture = 0x7f090008;
    public static final int bsmo_confirm_message_chat_leave_me = 0x7f090009;
    public static final int bsmo_confirm_title = 0x7f09000a;
    public static final int bsmo_confirm_title_image_upload = 0x7f09000b;
    public static final int bsmo_consumer_key = 0x7f09000c;
    public static final int bsmo_error = 0x7f09000d;
    public static final int bsmo_error_communication = 0x7f09000e;
    public static final int bsmo_error_img_upload = 0x7f09000f;
    public static final int bsmo_error_invalid_accesstoken = 0x7f090010;
    public static final int bsmo_error_msg_open_app = 0x7f090011;
    public static final int bsmo_error_not_mounted_sd = 0x7f090012;
    public static final int bsmo_error_open_page = 0x7f090013;
    public static final int bsmo_error_title_open_app = 0x7f090014;
    public static final int bsmo_tl_tag_id = 0x7f090015;
    public static final int bsmo_update_check_error_body = 0x7f090016;
    public static final int bsmo_update_check_error_title = 0x7f090017;
    public static final int com_facebook_choose_friends = 0x7f090018;
    public static final int com_facebook_dialogloginactivity_ok_button = 0x7f090019;
    public static final int com_facebook_internet_permission_error_message = 0x7f09001a;
    public static final int com_facebook_internet_permission_error_title = 0x7f09001b;
    public static final int com_facebook_loading = 0x7f09001c;
    public static final int com_facebook_loginview_cancel_action = 0x7f09001d;
    public static final int com_facebook_loginview_log_in_button = 0x7f09001e;
    public static final int com_facebook_loginview_log_out_action = 0x7f09001f;
    public static final int com_facebook_loginview_log_out_button = 0x7f090020;
    public static final int com_facebook_loginview_logged_in_as = 0x7f090021;
    public static final int com_facebook_loginview_logged_in_using_facebook = 0x7f090022;
    public static final int com_facebook_logo_content_description = 0x7f090023;
    public static final int com_facebook_nearby = 0x7f090024;
    public static final int com_facebook_picker_done_button_text = 0x7f090025;
    public static final int com_facebook_placepicker_subtitle_catetory_only_format = 0x7f090026;
    public static final int com_facebook_placepicker_subtitle_format = 0x7f090027;
    public static final int com_facebook_placepicker_subtitle_were_here_only_format = 0x7f090028;
    public static final int com_facebook_requesterror_password_changed = 0x7f090029;
    public static final int com_facebook_requesterror_permissions = 0x7f09002a;
    public static final int com_facebook_requesterror_reconnect = 0x7f09002b;
    public static final int com_facebook_requesterror_relogin = 0x7f09002c;
    public static final int com_facebook_requesterror_web_login = 0x7f09002d;
    public static final int com_facebook_usersettingsfragment_log_in_button = 0x7f09002e;
    public static final int com_facebook_usersettingsfragment_logged_in = 0x7f09002f;
    public static final int com_facebook_usersettingsfragment_not_logged_in = 0x7f090030;
    public static final int lobi_client_id = 0x7f09004b;
    public static final int lobi_default_name = 0x7f09004c;
  }

  public static final class layout
  {
    private layout() {};

    public static final int bsmo_callback = 0x7f080000;
    public static final int bsmo_pf_webview = 0x7f080001;
    public static final int bsmo_statusbar = 0x7f080002;
    public static final int bsmo_webview = 0x7f080003;
    public static final int com_facebook_friendpickerfragment = 0x7f080004;
    public static final int com_facebook_login_activity_layout = 0x7f080005;
    public static final int com_facebook_picker_activity_circle_row = 0x7f080006;
    public static final int com_facebook_picker_checkbox = 0x7f080007;
    public static final int com_facebook_picker_image = 0x7f080008;
    public static final int com_facebook_picker_list_row = 0x7f080009;
    public static final int com_facebook_picker_list_section_header = 0x7f08000a;
    public static final int com_facebook_picker_search_box = 0x7f08000b;
    public static final int com_facebook_picker_title_bar = 0x7f08000c;
    public static final int com_facebook_picker_title_bar_stub = 0x7f08000d;
    public static final int com_facebook_placepickerfragment = 0x7f08000e;
    public static final int com_facebook_placepickerfragment_list_row = 0x7f08000f;
    public static final int com_facebook_search_bar_layout = 0x7f080010;
    public static final int com_facebook_usersettingsfragment = 0x7f080011;
  }

  public static final class id
  {
    private id() {};

    public static final int bsmoBtnClose = 0x7f06000b;
    public static final int bsmo_btn_close = 0x7f06000c;
    public static final int bsmo_navigation_bar = 0x7f06000d;
    public static final int btnTbBack = 0x7f06000e;
    public static final int btnTbChat = 0x7f06000f;
    public static final int btnTbGame = 0x7f060010;
    public static final int btnTbMypage = 0x7f060011;
    public static final int btnTbReload = 0x7f060012;
    public static final int com_facebook_login_activity_progress_bar = 0x7f060015;
    public static final int com_facebook_picker_activity_circle = 0x7f060016;
    public static final int com_facebook_picker_checkbox = 0x7f060017;
    public static final int com_facebook_picker_checkbox_stub = 0x7f060018;
    public static final int com_facebook_picker_divider = 0x7f060019;
    public static final int com_facebook_picker_done_button = 0x7f06001a;
    public static final int com_facebook_picker_image = 0x7f06001b;
    public static final int com_facebook_picker_list_section_header = 0x7f06001c;
    public static final int com_facebook_picker_list_view = 0x7f06001d;
    public static final int com_facebook_picker_profile_pic_stub = 0x7f06001e;
    public static final int com_facebook_picker_row_activity_circle = 0x7f06001f;
    public static final int com_facebook_picker_search_text = 0x7f060020;
    public static final int com_facebook_picker_title = 0x7f060021;
    public static final int com_facebook_picker_title_bar = 0x7f060022;
    public static final int com_facebook_picker_title_bar_stub = 0x7f060023;
    public static final int com_facebook_picker_top_bar = 0x7f060024;
    public static final int com_facebook_search_bar_view = 0x7f060025;
    public static final int com_facebook_usersettingsfragment_login_button = 0x7f060026;
    public static final int com_facebook_usersettingsfragment_logo_image = 0x7f060027;
    public static final int com_facebook_usersettingsfragment_profile_name = 0x7f060028;
    public static final int helpLayout = 0x7f06002c;
    public static final int large = 0x7f060032;
    public static final int maskForWebview = 0x7f060036;
    public static final int normal = 0x7f060039;
    public static final int picker_subtitle = 0x7f06003d;
    public static final int progressbar = 0x7f06003e;
    public static final int small = 0x7f060041;
    public static final int toolBar = 0x7f060048;
    public static final int webview = 0x7f060049;
  }

  public static final class drawable
  {
    private drawable() {};

    public static final int a = 0x7f050000;
    public static final int app_icon = 0x7f050002;
    public static final int bsmo_btn_close = 0x7f050003;
    public static final int bsmo_btn_dashboard = 0x7f050004;
    public static final int bsmo_btn_platform = 0x7f050005;
    public static final int bsmo_logo = 0x7f050006;
    public static final int bsmo_navigation_bar = 0x7f050007;
    public static final int bsmo_radius_shape = 0x7f050008;
    public static final int bsmo_status_bar = 0x7f050009;
    public static final int bsmo_status_logo = 0x7f05000a;
    public static final int bsmo_tb_btn_back = 0x7f05000b;
    public static final int bsmo_tb_btn_back_disable = 0x7f05000c;
    public static final int bsmo_tb_btn_chat = 0x7f05000d;
    public static final int bsmo_tb_btn_chat_disable = 0x7f05000e;
    public static final int bsmo_tb_btn_game = 0x7f05000f;
    public static final int bsmo_tb_btn_game_disable = 0x7f050010;
    public static final int bsmo_tb_btn_mypage = 0x7f050011;
    public static final int bsmo_tb_btn_mypage_disable = 0x7f050012;
    public static final int bsmo_tb_btn_reload = 0x7f050013;
    public static final int bsmo_tb_btn_reload_disable = 0x7f050014;
    public static final int com_facebook_button_blue = 0x7f050015;
    public static final int com_facebook_button_blue_focused = 0x7f050016;
    public static final int com_facebook_button_blue_normal = 0x7f050017;
    public static final int com_facebook_button_blue_pressed = 0x7f050018;
    public static final int com_facebook_button_check = 0x7f050019;
    public static final int com_facebook_button_check_off = 0x7f05001a;
    public static final int com_facebook_button_check_on = 0x7f05001b;
    public static final int com_facebook_button_grey_focused = 0x7f05001c;
    public static final int com_facebook_button_grey_normal = 0x7f05001d;
    public static final int com_facebook_button_grey_pressed = 0x7f05001e;
    public static final int com_facebook_close = 0x7f05001f;
    public static final int com_facebook_inverse_icon = 0x7f050020;
    public static final int com_facebook_list_divider = 0x7f050021;
    public static final int com_facebook_list_section_header_background = 0x7f050022;
    public static final int com_facebook_loginbutton_silver = 0x7f050023;
    public static final int com_facebook_logo = 0x7f050024;
    public static final int com_facebook_picker_default_separator_color = 0x7f050025;
    public static final int com_facebook_picker_item_background = 0x7f050026;
    public static final int com_facebook_picker_list_focused = 0x7f050027;
    public static final int com_facebook_picker_list_longpressed = 0x7f050028;
    public static final int com_facebook_picker_list_pressed = 0x7f050029;
    public static final int com_facebook_picker_list_selector = 0x7f05002a;
    public static final int com_facebook_picker_list_selector_background_transition = 0x7f05002b;
    public static final int com_facebook_picker_list_selector_disabled = 0x7f05002c;
    public static final int com_facebook_picker_magnifier = 0x7f05002d;
    public static final int com_facebook_picker_top_button = 0x7f05002e;
    public static final int com_facebook_place_default_icon = 0x7f05002f;
    public static final int com_facebook_profile_default_icon = 0x7f050030;
    public static final int com_facebook_profile_picture_blank_portrait = 0x7f050031;
    public static final int com_facebook_profile_picture_blank_square = 0x7f050032;
    public static final int com_facebook_top_background = 0x7f050033;
    public static final int com_facebook_top_button = 0x7f050034;
    public static final int com_facebook_usersettingsfragment_background_gradient = 0x7f050035;
    public static final int noimage_like = 0x7f05004b;
    public static final int s_icon = 0x7f050058;
  }

  public static final class dimen
  {
    private dimen() {};

    public static final int com_facebook_loginview_compound_drawable_padding = 0x7f040000;
    public static final int com_facebook_loginview_padding_bottom = 0x7f040001;
    public static final int com_facebook_loginview_padding_left = 0x7f040002;
    public static final int com_facebook_loginview_padding_right = 0x7f040003;
    public static final int com_facebook_loginview_padding_top = 0x7f040004;
    public static final int com_facebook_loginview_text_size = 0x7f040005;
    public static final int com_facebook_picker_divider_width = 0x7f040006;
    public static final int com_facebook_picker_place_image_size = 0x7f040007;
    public static final int com_facebook_profilepictureview_preset_size_large = 0x7f040008;
    public static final int com_facebook_profilepictureview_preset_size_normal = 0x7f040009;
    public static final int com_facebook_profilepictureview_preset_size_small = 0x7f04000a;
    public static final int com_facebook_usersettingsfragment_profile_picture_height = 0x7f04000b;
    public static final int com_facebook_usersettingsfragment_profile_picture_width = 0x7f04000c;
  }

  public static final class color
  {
    private color() {};

    public static final int com_facebook_blue = 0x7f030000;
    public static final int com_facebook_loginview_text_color = 0x7f030001;
    public static final int com_facebook_picker_search_bar_background = 0x7f030002;
    public static final int com_facebook_picker_search_bar_text = 0x7f030003;
    public static final int com_facebook_usersettingsfragment_connected_shadow_color = 0x7f030004;
    public static final int com_facebook_usersettingsfragment_connected_text_color = 0x7f030005;
    public static final int com_facebook_usersettingsfragment_not_connected_text_color = 0x7f030006;
  }

  public static final class attr
  {
    private attr() {};

    public static final int confirm_logout = 0x7f010003;
    public static final int done_button_background = 0x7f010004;
    public static final int done_button_text = 0x7f010005;
    public static final int extra_fields = 0x7f010006;
    public static final int fetch_user_info = 0x7f010007;
    public static final int is_cropped = 0x7f010013;
    public static final int login_text = 0x7f010014;
    public static final int logout_text = 0x7f010015;
    public static final int multi_select = 0x7f010016;
    public static final int preset_size = 0x7f010017;
    public static final int radius_in_meters = 0x7f010018;
    public static final int results_limit = 0x7f010019;
    public static final int search_text = 0x7f01001b;
    public static final int show_pictures = 0x7f01001c;
    public static final int show_search_box = 0x7f01001d;
    public static final int show_title_bar = 0x7f01001e;
    public static final int title_bar_background = 0x7f01001f;
    public static final int title_text = 0x7f010020;
  }
}
