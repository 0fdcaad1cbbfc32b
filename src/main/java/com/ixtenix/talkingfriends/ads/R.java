package com.ixtenix.talkingfriends.ads;

public final class R {
    
    public static final class layout {
        public static final int native_banner_ad = 2130968643;
        public static final int native_banner_bang = 2130968644;
        public static final int native_banner_bottom = 2130968645;
        public static final int native_banner_vivo_big = 2130968646;
        public static final int native_splash_layout = 2130968647;
    }

    
    public static final class drawable {
        public static final int native_banner_vivo_big_background = 2130837723;
        public static final int native_banner_vivo_big_close = 2130837724;
        public static final int native_splash_close = 2130837725;
        public static final int native_splash_download = 2130837726;
        public static final int native_view_close = 2130837727;
        public static final int native_view_download = 2130837728;
        public static final int native_view_label = 2130837729;
    }

    
    public static final class id {
        public static final int icon = 2131689639;
        public static final int icon_layout = 2131689641;
        public static final int title = 2131689765;
        public static final int banner_layout = 2131689864;
        public static final int imageLayout = 2131689865;
        public static final int ad = 2131689866;
        public static final int contentLayout = 2131689867;
        public static final int desc = 2131689868;
        public static final int download = 2131689869;
        public static final int close = 2131689870;
        public static final int native_splash_background = 2131689871;
        public static final int native_splash_close = 2131689872;
        public static final int native_splash_tv_top = 2131689873;
        public static final int native_splash_tv_top_bottom = 2131689874;
        public static final int zhong = 2131689875;
        public static final int native_splash_icon = 2131689876;
        public static final int native_splash_title = 2131689877;
        public static final int native_splash_desc = 2131689878;
        public static final int native_splash_download = 2131689879;
    }
}
