package com.cysalor.kiosk;

@SuppressWarnings("ALL")
public final class R {
  private R() {
  }

  public static final class attr {
    public static final int fullscreenBackgroundColor = 2130903484;
    public static final int fullscreenTextColor = 2130903485;

    private attr() {
    }
  }

  public static final class color {
    public static final int bg_color = 2131034145;
    public static final int brand_yellow = 2131034146;
    public static final int clock_color = 2131034160;
    public static final int content_neutral = 2131034161;
    public static final int green = 2131034208;
    public static final int grey = 2131034209;
    public static final int lightGrey = 2131034212;
    public static final int overlay = 2131034688;
    public static final int semantic_success = 2131034704;
    public static final int table_grey = 2131034711;

    private color() {
    }
  }

  public static final class dimen {
    public static final int label_width = 2131099807;

    private dimen() {
    }
  }

  public static final class drawable {
    public static final int background = 2131165275;
    public static final int bg_btn_green = 2131165276;
    public static final int bg_car_city = 2131165277;
    public static final int bg_car_found = 2131165278;
    public static final int bg_car_not_found = 2131165279;
    public static final int bg_pin_btn = 2131165280;
    public static final int bg_pin_btn_normal = 2131165281;
    public static final int bg_pin_btn_pressed = 2131165282;
    public static final int bg_round_green = 2131165283;
    public static final int c1 = 2131165292;
    public static final int car_1 = 2131165293;
    public static final int car_2 = 2131165294;
    public static final int ic_arrow_back = 2131165300;
    public static final int ic_backspace = 2131165301;
    public static final int ic_check_circle_green_24dp = 2131165302;
    public static final int ic_chevron_right = 2131165303;
    public static final int ic_close = 2131165305;
    public static final int ic_launcher_background = 2131165307;
    public static final int ic_launcher_foreground = 2131165308;
    public static final int ic_timer_grey_24dp = 2131165316;
    public static final int lang_background = 2131165317;
    public static final int lang_background_h = 2131165318;
    public static final int lang_de = 2131165319;
    public static final int lang_de_selected = 2131165320;
    public static final int lang_en = 2131165321;
    public static final int lang_en_selected = 2131165322;
    public static final int lang_ro = 2131165323;
    public static final int lang_ro_selected = 2131165324;
    public static final int logo = 2131165325;
    public static final int logo_bg = 2131165326;
    public static final int order_comfort = 2131165368;
    public static final int order_standard = 2131165369;

    private drawable() {
    }
  }

  public static final class id {
    public static final int back_btn = 2131230803;
    public static final int bg_image = 2131230808;
    public static final int btn_0 = 2131230812;
    public static final int btn_0_fare = 2131230813;
    public static final int btn_0_label = 2131230814;
    public static final int btn_1 = 2131230815;
    public static final int btn_1_fare = 2131230816;
    public static final int btn_1_label = 2131230817;
    public static final int btn_2 = 2131230818;
    public static final int btn_2_fare = 2131230819;
    public static final int btn_2_label = 2131230820;
    public static final int btn_3 = 2131230821;
    public static final int btn_4 = 2131230822;
    public static final int btn_5 = 2131230823;
    public static final int btn_6 = 2131230824;
    public static final int btn_7 = 2131230825;
    public static final int btn_8 = 2131230826;
    public static final int btn_9 = 2131230827;
    public static final int btn_backspace = 2131230828;
    public static final int btn_close = 2131230829;
    public static final int btn_lang_de = 2131230830;
    public static final int btn_lang_en = 2131230831;
    public static final int btn_lang_ro = 2131230832;
    public static final int btn_ok = 2131230833;
    public static final int btn_place_order = 2131230834;
    public static final int call_sign = 2131230836;
    public static final int card = 2131230838;
    public static final int error = 2131230910;
    public static final int eta = 2131230911;
    public static final int fare = 2131230916;
    public static final int label = 2131230959;
    public static final int lang_layout = 2131230961;
    public static final int license_number = 2131230965;
    public static final int main_content = 2131230974;
    public static final int message = 2131230996;
    public static final int nav_graph = 2131231031;
    public static final int notFoundFragment = 2131231044;
    public static final int orderFragment = 2131231050;
    public static final int phone = 2131231064;
    public static final int pin_view = 2131231066;
    public static final int preview = 2131231069;
    public static final int printFragment = 2131231070;
    public static final int searchFragment = 2131231096;
    public static final int splashFragment = 2131231126;
    public static final int star_logo = 2131231136;
    public static final int taxi_firm = 2131231161;
    public static final int time = 2131231182;
    public static final int title = 2131231183;

    private id() {
    }
  }

  public static final class layout {
    public static final int activity_main = 2131427356;
    public static final int fragment_confirm_fare = 2131427373;
    public static final int fragment_not_found = 2131427374;
    public static final int fragment_order = 2131427375;
    public static final int fragment_print = 2131427376;
    public static final int fragment_search = 2131427377;
    public static final int fragment_splash = 2131427378;
    public static final int view_pin = 2131427453;

    private layout() {
    }
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131492864;
    public static final int ic_launcher_round = 2131492865;

    private mipmap() {
    }
  }

  public static final class navigation {
    public static final int nav_graph = 2131558400;

    private navigation() {
    }
  }

  public static final class raw {
    public static final int mertz = 2131689473;

    private raw() {
    }
  }

  public static final class string {
    public static final int app_name = 2131755038;
    public static final int call_sign = 2131755042;
    public static final int copyright = 2131755048;
    public static final int elo_client = 2131755049;
    public static final int elo_secret = 2131755050;
    public static final int eta = 2131755052;
    public static final int fare = 2131755056;
    public static final int fare_1_label = 2131755057;
    public static final int fare_2_label = 2131755058;
    public static final int format_eta_min = 2131755059;
    public static final int format_minutes = 2131755060;
    public static final int keypad_digit_0 = 2131755064;
    public static final int keypad_digit_1 = 2131755065;
    public static final int keypad_digit_2 = 2131755066;
    public static final int keypad_digit_3 = 2131755067;
    public static final int keypad_digit_4 = 2131755068;
    public static final int keypad_digit_5 = 2131755069;
    public static final int keypad_digit_6 = 2131755070;
    public static final int keypad_digit_7 = 2131755071;
    public static final int keypad_digit_8 = 2131755072;
    public static final int keypad_digit_9 = 2131755073;
    public static final int license_number = 2131755075;
    public static final int not_found_message1 = 2131755151;
    public static final int not_found_message2 = 2131755152;
    public static final int order_fare_info = 2131755153;
    public static final int phone = 2131755159;
    public static final int place_order = 2131755160;
    public static final int print_contact = 2131755161;
    public static final int print_disclaimer = 2131755162;
    public static final int print_footer = 2131755163;
    public static final int print_id = 2131755164;
    public static final int splash_error = 2131755174;
    public static final int splash_message = 2131755175;
    public static final int star_taxi = 2131755176;
    public static final int taxi_firm = 2131755178;
    public static final int title_not_found = 2131755179;
    public static final int title_order = 2131755180;
    public static final int title_print = 2131755181;
    public static final int title_search = 2131755182;

    private string() {
    }
  }

  public static final class style {
    public static final int CardFareStyle = 2131820813;
    public static final int CardIconStyle = 2131820814;
    public static final int CardStyleLandscape = 2131820815;
    public static final int CardStylePortrait = 2131820816;
    public static final int CardTextStyle = 2131820817;
    public static final int CardTitleStyle = 2131820818;
    public static final int CardUnitStyle = 2131820819;
    public static final int ChevronRightStyle = 2131820823;
    public static final int ClockStyle = 2131820824;
    public static final int FareInfoTextStyle = 2131820826;
    public static final int FragmentLayoutStyle = 2131820827;
    public static final int GreenButtonStyle = 2131820828;
    public static final int HiddenView = 2131820829;
    public static final int KeypadButtonStyle = 2131820830;
    public static final int LangStyle = 2131820831;
    public static final int OrderInfoTextStyle = 2131820851;
    public static final int PrintTableCell = 2131820866;
    public static final int PrintTableCellLandscape = 2131820867;
    public static final int PrintTableRowGrey = 2131820868;
    public static final int PrintTableRowWhite = 2131820869;
    public static final int ScreenTitleStyle = 2131820887;
    public static final int Theme_Kiosk2 = 2131821097;
    public static final int Widget_Theme_Kiosk2_ActionBar_Fullscreen = 2131821619;
    public static final int Widget_Theme_Kiosk2_ButtonBar_Fullscreen = 2131821620;
    public static final int greyLine = 2131821621;

    private style() {
    }
  }

  public static final class styleable {
    public static final int[] FullscreenAttrs = { 2130903484, 2130903485 };

    public static final int FullscreenAttrs_fullscreenBackgroundColor = 0;
    public static final int FullscreenAttrs_fullscreenTextColor = 1;

    private styleable() {
    }
  }

  public static final class xml {
    public static final int backup_rules = 2131951616;
    public static final int data_extraction_rules = 2131951617;
    public static final int device_admin_receiver = 2131951618;
    public static final int package_install_paths = 2131951619;

    private xml() {
    }
  }
}
