package br.com.obretra.livestorro;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_control_btn       = 0x7f080079;
        public static int bg_live_indicator    = 0x7f08007a;
        public static int ic_chat_bubble       = 0x7f0800a7;
        public static int ic_launcher_foreground = 0x7f0800ab;
        public static int ic_mic               = 0x7f0800af;
        public static int ic_mic_off           = 0x7f0800b0;
        public static int ic_stop_circle       = 0x7f0800b9;
        public static int ic_sync              = 0x7f0800ba;
        public static int ic_video_call        = 0x7f0800bb;
        public static int livestorro_background = 0x7f0800bd;
        public static int logo_lives_obretra     = 0x7f0800be;
    }

    public static final class color {
        private color() {}
        public static int launcher_background = 0x7f06006f;
    }

    public static final class dimen {
        private dimen() {}
        public static int offline_controls_height = 0x7f07031e;
    }

    public static final class style {
        private style() {}
        public static int Theme_LivesObretra = 0x7f120229;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules              = 0x7f140000;
        public static int data_extraction_rules     = 0x7f140001;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7f0c001c;
        public static int activity_studio = 0x7f0c001d;
        public static int item_chat_message = 0x7f0c0033;
    }

    public static final class id {
        private id() {}
        public static int btn_chat = 0x7f090070;
        public static int btn_default_settings = 0x7f090071;
        public static int btn_end_live = 0x7f090072;
        public static int btn_go_live = 0x7f090073;
        public static int btn_help = 0x7f090074;
        public static int btn_login_google = 0x7f090075;
        public static int btn_logo_overlay = 0x7f090076;
        public static int btn_manual_stream = 0x7f090077;
        public static int btn_mic = 0x7f090078;
        public static int btn_offline_studio = 0x7f090079;
        public static int btn_overlay_bigger = 0x7f09007a;
        public static int btn_overlay_smaller = 0x7f09007b;
        public static int btn_overlays = 0x7f09007c;
        public static int btn_record = 0x7f09007d;
        public static int btn_record_toggle = 0x7f09007e;
        public static int btn_stop_record = 0x7f09007f;
        public static int btn_switch_camera = 0x7f090080;
        public static int btn_widget_remove = 0x7f090081;
        public static int btn_widget_url = 0x7f090082;
        public static int home_scrim = 0x7f0900fb;
        public static int img_home_background = 0x7f090105;
        public static int img_logo = 0x7f090106;
        public static int layout_controls = 0x7f090114;
        public static int layout_record_controls = 0x7f090115;
        public static int layout_stream_controls = 0x7f090116;
        public static int open_gl_view = 0x7f090173;
        public static int panel_chat = 0x7f090186;
        public static int panel_overlays = 0x7f090187;
        public static int progress_bar = 0x7f090197;
        public static int progress_connecting = 0x7f090199;
        public static int rv_chat = 0x7f0901a7;
        public static int top_hud = 0x7f09020b;
        public static int tv_author = 0x7f090218;
        public static int tv_chat_status = 0x7f090219;
        public static int tv_error = 0x7f09021a;
        public static int tv_footer = 0x7f09021b;
        public static int tv_likes = 0x7f09021c;
        public static int tv_live_indicator = 0x7f09021d;
        public static int tv_message = 0x7f09021e;
        public static int tv_subtitle = 0x7f09021f;
        public static int tv_superchat = 0x7f090220;
        public static int tv_timer = 0x7f090221;
        public static int tv_viewers = 0x7f090222;
    }
}
