package tw.com.braretia;

public final class R {
    private R() {}

    public static final class drawable {
        public static int cyh_arrow_left = 2131230907;
        public static int cyh_btn_calendar = 2131230908;
        public static int cyh_btn_chart = 2131230909;
        public static int cyh_btn_list = 2131230910;
        public static int cyh_btn_profile = 2131230911;
        public static int cyh_btn_profile_click = 2131230912;
        public static int cyh_btn_qrcode = 2131230913;
        public static int cyh_btn_qrcode_click = 2131230914;
        public static int cyh_calendar_next_arrow = 2131230915;
        public static int cyh_calendar_previous_arrow = 2131230916;
        public static int cyh_delete = 2131230917;
        public static int cyh_icon_got = 2131230918;
        public static int cyh_icon_share = 2131230919;
        public static int cyh_icon_use = 2131230920;
        public static int cyh_logout = 2131230921;
        public static int cyh_menu_item_blood_pressure = 2131230922;
        public static int cyh_menu_item_blood_sugar = 2131230923;
        public static int cyh_menu_item_cheering = 2131230924;
        public static int cyh_menu_item_meal = 2131230925;
        public static int cyh_menu_item_online_advice = 2131230926;
        public static int cyh_menu_item_oximeter = 2131230927;
        public static int cyh_menu_item_shop = 2131230928;
        public static int cyh_menu_item_sport = 2131230929;
        public static int cyh_menu_item_stress = 2131230930;
        public static int cyh_menu_item_temperature = 2131230931;
        public static int cyh_menu_item_weight = 2131230932;
        public static int cyh_menu_item_wristband = 2131230933;
        public static int cyh_menu_logo = 2131230934;
        public static int cyh_more_btn = 2131230935;
        public static int cyh_tabbar_main_selected = 2131230936;
        public static int cyh_tabbar_main_unselected = 2131230937;
        public static int cyh_tabbar_menu_selected = 2131230938;
        public static int cyh_tabbar_menu_unselected = 2131230939;
        public static int cyh_tabbar_points_selected = 2131230940;
        public static int cyh_tabbar_points_unselected = 2131230941;
        public static int cyh_tabbar_shop_selected = 2131230942;
        public static int cyh_tabbar_shop_unselected = 2131230943;
        public static int cyh_up_point = 2131230944;

        private drawable() {}
    }
}
