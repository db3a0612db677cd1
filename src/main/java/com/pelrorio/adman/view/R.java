package com.pelrorio.adman.view;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static final int AdmanProgressBar = 0x7f0e0000;
        public static final int AdmanVoiceButton = 0x7f0e0001;
    }

    public static final class string {
        private string() {
        }

        public static final int interested = 0x7f0d0037;
        public static final int mic_active = 0x7f0d0044;
        public static final int no = 0x7f0d0046;
        public static final int yes = 0x7f0d0059;
    }

    public static final class layout {
        private layout() {
        }

        public static final int adman_landscape = 0x7f0b001e;
        public static final int adman_overlay = 0x7f0b001f;
        public static final int adman_portrait = 0x7f0b0020;
        public static final int adman_voice_portrait = 0x7f0b0021;
    }

    public static final class integer {
        private integer() {
        }

        public static final int progress_duration = 0x7f09000d;
    }

    public static final class id {
        private id() {
        }

        public static final int adman_banner = 0x7f08001c;
        public static final int adman_close = 0x7f08001d;
        public static final int adman_left = 0x7f08001e;
        public static final int adman_mic_active = 0x7f08001f;
        public static final int adman_pause = 0x7f080020;
        public static final int adman_play = 0x7f080021;
        public static final int adman_response_container = 0x7f080022;
        public static final int adman_response_negative = 0x7f080023;
        public static final int adman_response_positive = 0x7f080024;
        public static final int adman_restart = 0x7f080025;
        public static final int adman_voice_progress = 0x7f080026;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int back = 0x7f07005c;
        public static final int button_green = 0x7f07005e;
        public static final int button_red = 0x7f07005f;
        public static final int button_white = 0x7f070060;
        public static final int close = 0x7f070066;
        public static final int pause = 0x7f07008c;
        public static final int play = 0x7f07008d;
        public static final int progress_bar_bg = 0x7f07008e;
        public static final int progress_bar_bg_item = 0x7f07008f;
        public static final int progress_bar_fore = 0x7f070090;
        public static final int progress_bar_fore_item = 0x7f070091;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int button_radius = 0x7f06004b;
        public static final int progress_bg_radius = 0x7f0600d0;
        public static final int progress_fore_radius = 0x7f0600d1;
    }

    public static final class color {
        private color() {
        }

        public static final int gray_bg = 0x7f050042;
        public static final int gray_border = 0x7f050043;
        public static final int green_bg = 0x7f050045;
        public static final int green_border = 0x7f050046;
        public static final int progress_bg = 0x7f05007a;
        public static final int progress_fore = 0x7f05007b;
        public static final int red_bg = 0x7f05007d;
        public static final int red_border = 0x7f05007e;
    }
}
