package com.netease.ntunisdk.ngsharecompat;

/**
 * 统一的SDK&通用库界面资源文件。
 */
public final class R {
    private R() {}

    public static final class dimen {
        public static final int unisdk__anti_addiction_dialog_width = 0x7f050014;
        public static final int unisdk__anti_addiction_font_13 = 0x7f050015;
        public static final int unisdk__anti_addiction_font_15 = 0x7f050016;
        public static final int unisdk__btn_02_height = 0x7f050017;
        public static final int unisdk__btn_02_width = 0x7f050018;
        public static final int unisdk__dialog_content_max_height = 0x7f050019;
        public static final int unisdk__font_h15 = 0x7f05001a;
        public static final int unisdk__font_h16 = 0x7f05001b;
        public static final int unisdk__shadow_btn_02_landscape_height = 0x7f05001c;
        public static final int unisdk__space_10 = 0x7f05001d;
        public static final int unisdk__space_15 = 0x7f05001e;
        public static final int unisdk__space_20 = 0x7f05001f;
        public static final int unisdk__space_5 = 0x7f050020;
        public static final int unisdk__space_53 = 0x7f050021;
        public static final int unisdk__space_6 = 0x7f050022;
        public static final int unisdk__space_9 = 0x7f050023;
        public static final int unisdk__window_inner_02_height = 0x7f050024;
        public static final int unisdk__window_inner_02_width = 0x7f050025;

        private dimen() {}
    }

    public static final class drawable {
        public static final int unisdk_alert_dialog__img_bg = 0x7f060010;
        public static final int unisdk_alert_dialog__negative_btn = 0x7f060011;
        public static final int unisdk_alert_dialog__negative_btn_normal = 0x7f060012;
        public static final int unisdk_alert_dialog__negative_btn_pressed = 0x7f060013;
        public static final int unisdk_alert_dialog__positive_btn = 0x7f060014;
        public static final int unisdk_alert_dialog__positive_btn_normal = 0x7f060015;
        public static final int unisdk_alert_dialog__positive_btn_pressed = 0x7f060016;
        public static final int unisdk_webview_close = 0x7f060017;

        public static final int unishare_compat_floating_circle = 0x7f060242;

        private drawable() {}
    }

    public static final class bool {
        /**
         * 是否使用横向布局
         */
        public static final int unisdk__config_landscape = 0x7f030002;
        public static final int unisdk_common_isTablet = 0x7f030003;

        private bool() {}
    }

    public static final class color {
        /** ############### 通用色 ############### */
        public static final int unisdk__anti_addiction_font_13 = 0x7f040007;
        public static final int unisdk__anti_addiction_font_15 = 0x7f040008;
        public static final int unisdk__font_h15 = 0x7f040009;
        public static final int unisdk__font_h15_pressed = 0x7f04000a;
        public static final int unisdk__font_h16 = 0x7f04000b;
        public static final int unisdk__transparent = 0x7f04000c;
        public static final int unisdk_alert_dialog__selector_font_h15 = 0x7f04000d;

        private color() {}
    }

    public static final class id {
        public static final int progressBar1 = 0x7f070030;
        public static final int unisdk__alert_btn_divider = 0x7f070045;
        public static final int unisdk__alert_dialog_footer = 0x7f070046;
        public static final int unisdk__alert_dialog_selector = 0x7f070047;
        public static final int unisdk__alert_message = 0x7f070048;
        public static final int unisdk__alert_negative = 0x7f070049;
        public static final int unisdk__alert_positive = 0x7f07004a;
        public static final int unisdk__alert_title = 0x7f07004b;

        private id() {}
    }

    public static final class layout {
        /**
         * AlertDialog
         */
        public static final int unisdk_alert_dialog_view = 0x7f090012;
        public static final int unisdk_webview_progressdialog = 0x7f090013;

        private layout() {}
    }

    public static final class string {
        public static final int unisdk_alert_dialog_info = 0x7f0a003f;
        public static final int unisdk_alert_dialog_positive = 0x7f0a0040;
        public static final int unisdk_alert_dialog_tips = 0x7f0a0041;

        /** #################### 分享兼容框 ####################*/
        public static final int unishare_compat_float_again_to_back = 0x7f0a015e;
        public static final int unishare_compat_float_agree = 0x7f0a015f;
        public static final int unishare_compat_float_message = 0x7f0a0160;
        public static final int unishare_compat_float_reject = 0x7f0a0161;
        public static final int unishare_compat_noapp_btn_download = 0x7f0a0162;
        public static final int unishare_compat_noapp_message = 0x7f0a0163;
        public static final int unishare_compat_noapp_title = 0x7f0a0164;

        private string() {}
    }

    public static final class style {
        public static final int NeteaseUniSDK = 0x7f0b0001;
        /** ############### 安全认证界面style ############### */
        public static final int NeteaseUniSDK_AntiAddiction = 0x7f0b0002;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme = 0x7f0b0003;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme_H13 = 0x7f0b0004;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme_H15 = 0x7f0b0005;
        /** 字体风格 */
        public static final int NeteaseUniSDK_FontTheme = 0x7f0b0006;
        public static final int NeteaseUniSDK_FontTheme_H15 = 0x7f0b0007;
        public static final int NeteaseUniSDK_FontTheme_H16 = 0x7f0b0008;
        public static final int NeteaseUniSDK_Shadow = 0x7f0b0009;
        public static final int NeteaseUniSDK_Shadow_02 = 0x7f0b000a;
        public static final int NeteaseUniSDK_Window = 0x7f0b000b;
        public static final int NeteaseUniSDK_Window_02 = 0x7f0b000c;
        public static final int NeteaseUniSDK_Window_02_Dialog = 0x7f0b000d;
        public static final int NeteaseUniSDK_AlertDialog = 0x7f0b000e;
        public static final int unisdk_webview_dialog = 0x7f0b0022;

        private style() {}
    }

    public static final class xml {
        public static final int sharecompat_file_paths = 0x7f0d0004;

        private xml() {}
    }
}
