package com.example.autodeliverysms;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class id {
        public static int btnSave = 0x7f08006b;
        public static int btnRequestSms = 0x7f08006a;
        public static int btnOpenAccessibility = 0x7f080069;
        public static int btnSendTest = 0x7f08006d;
        public static int btnNewPreset = 0x7f080068;
        public static int btnSavePreset = 0x7f08006c;
        public static int btnDeletePreset = 0x7f080067;
        public static int btnUseSelectedPreset = 0x7f08006e;
        public static int btnClearHistory = 0x7f080066;
        public static int editMessageTemplate = 0x7f0800b8;
        public static int editPresetTitle = 0x7f0800b9;
        public static int editTestPhone = 0x7f0800bb;
        public static int editSearch = 0x7f0800ba;
        public static int txtStatus = 0x7f0801fd;
        public static int txtCurrentPreset = 0x7f0801fc;
        public static int listPresets = 0x7f080103;
        public static int switchAutoSend = 0x7f0801c7;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001d;
        public static int accessibility_service_description = 0x7f0f001b;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;

        private drawable() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f120003;
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int delivery_accessibility_service = 0x7f120002;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_AutoDeliverySms = 0x7f100265;

        private style() {
        }
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f0503b1;

        private color() {
        }
    }
}
