package com.obrabex;

public final class R {
    public static final class array {
        public static final int color_list=0x7f060000;
        public static final int color_value_list=0x7f060001;
        public static final int font_color_list=0x7f060002;
        public static final int font_color_value_list=0x7f060003;
        public static final int upd_list=0x7f060004;
        public static final int upd_value_list=0x7f060005;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int alert_32=0x7f020000;
        public static final int alert_32_widget=0x7f020001;
        public static final int alert_sel_32=0x7f020002;
        public static final int alerts_tab=0x7f020003;
        public static final int blank_img_32=0x7f020004;
        public static final int current_location=0x7f020005;
        public static final int current_tab=0x7f020006;
        public static final int divider_dark=0x7f020007;
        public static final int extremes_32=0x7f020008;
        public static final int extremes_sel_32=0x7f020009;
        public static final int extremes_tab=0x7f02000a;
        public static final int fav_32=0x7f02000b;
        public static final int fav_sel_32=0x7f02000c;
        public static final int favorites_tab=0x7f02000d;
        public static final int forecast_32=0x7f02000e;
        public static final int forecast_sel_32=0x7f02000f;
        public static final int forecast_tab=0x7f020010;
        public static final int icon=0x7f020011;
        public static final int mobile_net=0x7f020012;
        public static final int pws=0x7f020013;
        public static final int pws2=0x7f020014;
        public static final int radar_32=0x7f020015;
        public static final int radar_sel_32=0x7f020016;
        public static final int radar_tab=0x7f020017;
        public static final int reporting_station=0x7f020018;
        public static final int rounded_edges=0x7f020019;
        public static final int settings_tab=0x7f02001a;
        public static final int thermometer_snowflake_32=0x7f02001b;
        public static final int warn_32_widget=0x7f02001c;
        public static final int widget_bg=0x7f02001d;
        public static final int widget_bg_black=0x7f02001e;
        public static final int widget_bg_clear=0x7f02001f;
        public static final int widget_bg_dark_gray=0x7f020020;
        public static final int widget_bg_green=0x7f020021;
        public static final int widget_bg_light_gray=0x7f020022;
        public static final int widget_bg_normal=0x7f020023;
        public static final int widget_bg_orange=0x7f020024;
        public static final int widget_bg_purple=0x7f020025;
        public static final int widget_bg_red=0x7f020026;
        public static final int widget_bg_white=0x7f020027;
        public static final int widget_bg_yellow=0x7f020028;
        public static final int wrench=0x7f020029;
        public static final int wrench_32=0x7f02002a;
        public static final int wrench_sel=0x7f02002b;
        public static final int wrench_sel_32=0x7f02002c;
    }
    public static final class id {
        public static final int TextView01=0x7f07002d;
        public static final int TitleView=0x7f07002e;
        public static final int ZipLabel=0x7f070007;
        public static final int alert_checkbox=0x7f070016;
        public static final int alertlayout=0x7f070000;
        public static final int appearance_separator=0x7f07000e;
        public static final int auto_sync=0x7f07000c;
        public static final int color_spinner=0x7f070010;
        public static final int config_scroll=0x7f070005;
        public static final int dlayout=0x7f07001e;
        public static final int entry=0x7f070008;
        public static final int errorlayout=0x7f07001f;
        public static final int extremelayout=0x7f070020;
        public static final int favlayout=0x7f070021;
        public static final int flayout=0x7f070022;
        public static final int font_color_spinner=0x7f070012;
        public static final int font_title=0x7f070011;
        public static final int general_separator=0x7f070013;
        public static final int gpsbutton=0x7f07000d;
        public static final int include_arpt_pref=0x7f070009;
        public static final int include_madis_pref=0x7f07000a;
        public static final int location_separator=0x7f07000b;
        public static final int mapview=0x7f07002c;
        public static final int mil_time_pref=0x7f070017;
        public static final int msglayout=0x7f070027;
        public static final int ok=0x7f07001d;
        public static final int precip_pref=0x7f07001b;
        public static final int pressure_pref=0x7f07001a;
        public static final int radarlayout=0x7f070028;
        public static final int settings_scroll=0x7f070029;
        public static final int slayout=0x7f07002b;
        public static final int speed_pref=0x7f07001c;
        public static final int station_separator=0x7f070006;
        public static final int temp_pref=0x7f070019;
        public static final int theme_title=0x7f07000f;
        public static final int timeview=0x7f070002;
        public static final int unit_separator=0x7f070018;
        public static final int update_spinner=0x7f070015;
        public static final int update_title=0x7f070014;
        public static final int version_title=0x7f07002a;
        public static final int widget_alertview=0x7f070003;
        public static final int widget_dateview=0x7f070026;
        public static final int widget_textview=0x7f070004;
        public static final int widget_titleview=0x7f070024;
        public static final int widget_view=0x7f070023;
        public static final int widget_view_small=0x7f070001;
        public static final int widget_view_xsmall=0x7f07002f;
        public static final int widget_wind=0x7f070025;
    }
    public static final class layout {
        public static final int alerts=0x7f030000;
        public static final int compact_main=0x7f030001;
        public static final int compact_main_black=0x7f030002;
        public static final int compact_main_clear=0x7f030003;
        public static final int compact_main_dark_gray=0x7f030004;
        public static final int compact_main_green=0x7f030005;
        public static final int compact_main_light_gray=0x7f030006;
        public static final int compact_main_orange=0x7f030007;
        public static final int compact_main_purple=0x7f030008;
        public static final int compact_main_red=0x7f030009;
        public static final int compact_main_white=0x7f03000a;
        public static final int compact_main_yellow=0x7f03000b;
        public static final int config_layout=0x7f03000c;
        public static final int current=0x7f03000d;
        public static final int detail_info=0x7f03000e;
        public static final int error=0x7f03000f;
        public static final int extremes=0x7f030010;
        public static final int favorites=0x7f030011;
        public static final int forecast=0x7f030012;
        public static final int main=0x7f030013;
        public static final int main_black=0x7f030014;
        public static final int main_clear=0x7f030015;
        public static final int main_dark_gray=0x7f030016;
        public static final int main_green=0x7f030017;
        public static final int main_light_gray=0x7f030018;
        public static final int main_orange=0x7f030019;
        public static final int main_purple=0x7f03001a;
        public static final int main_red=0x7f03001b;
        public static final int main_white=0x7f03001c;
        public static final int main_yellow=0x7f03001d;
        public static final int messages=0x7f03001e;
        public static final int radar=0x7f03001f;
        public static final int settings=0x7f030020;
        public static final int station_list_layout=0x7f030021;
        public static final int station_map=0x7f030022;
        public static final int widget_layout=0x7f030023;
        public static final int xsmall_main=0x7f030024;
        public static final int xsmall_main_black=0x7f030025;
        public static final int xsmall_main_clear=0x7f030026;
        public static final int xsmall_main_dark_gray=0x7f030027;
        public static final int xsmall_main_green=0x7f030028;
        public static final int xsmall_main_light_gray=0x7f030029;
        public static final int xsmall_main_orange=0x7f03002a;
        public static final int xsmall_main_purple=0x7f03002b;
        public static final int xsmall_main_red=0x7f03002c;
        public static final int xsmall_main_white=0x7f03002d;
        public static final int xsmall_main_yellow=0x7f03002e;
    }
    public static final class string {
        public static final int Button01=0x7f050005;
        public static final int Station=0x7f050004;
        public static final int app_name=0x7f050001;
        public static final int app_name2=0x7f050002;
        public static final int stub=0x7f050007;
        public static final int widget_date=0x7f050006;
        public static final int widget_text=0x7f050000;
        public static final int widget_time=0x7f050003;
    }
    public static final class xml {
        public static final int small_widget_info=0x7f040000;
        public static final int widget_info=0x7f040001;
        public static final int xsmall_widget_info=0x7f040002;
    }
}
