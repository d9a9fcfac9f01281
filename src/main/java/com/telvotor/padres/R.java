package com.telvotor.padres;

public final class R {

    private R() {}

    public static final class color {
        public static int background = 2131034141;
        public static int primary = 2131034861;
        public static int primary_light = 2131034864;
        public static int primary_variant = 2131034871;
        public static int secondary = 2131034874;
        public static int sos_red = 2131034879;
        public static int sos_red_pressed = 2131034880;
        public static int sos_ring = 2131034881;
        public static int status_active = 2131034882;
        public static int status_inactive = 2131034883;
        public static int surface = 2131034884;
        public static int surface_card = 2131034885;
        public static int text_primary = 2131034892;
        public static int text_secondary = 2131034893;

        private color() {}
    }

    public static final class drawable {
        public static int bg_card = 2131165305;
        public static int bg_sos_button = 2131165306;
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_shield = 2131165340;
        public static int ic_sos = 2131165341;

        private drawable() {}
    }

    public static final class id {
        public static int btnApplyUpdate = 2131230818;
        public static int btnCancel = 2131230819;
        public static int btnCloseAlert = 2131230820;
        public static int btnClosePcDialog = 2131230821;
        public static int btnCloseUpdate = 2131230822;
        public static int btnCopyPcLink = 2131230823;
        public static int btnLogout = 2131230824;
        public static int btnRefresh = 2131230825;
        public static int btnSafeCompanion = 2131230826;
        public static int btnSave = 2131230827;
        public static int btnSettings = 2131230828;
        public static int btnSharePc = 2131230829;
        public static int btnShareWhatsApp = 2131230830;
        public static int btnTestAlert = 2131230831;
        public static int cardAlertBanner = 2131230836;
        public static int cardUpdateBanner = 2131230837;
        public static int etFamilyId = 2131230915;
        public static int etServerUrl = 2131230916;
        public static int progressBar = 2131231091;
        public static int toolbar = 2131231201;
        public static int tvAlertIcon = 2131231213;
        public static int tvAlertMessage = 2131231214;
        public static int tvAlertTitle = 2131231215;
        public static int tvPcUrl = 2131231216;
        public static int tvStatus = 2131231217;
        public static int tvUpdateIcon = 2131231218;
        public static int tvUpdateMessage = 2131231219;
        public static int tvUpdateTitle = 2131231220;
        public static int webView = 2131231235;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_settings = 2131427373;
        public static int dialog_share_pc = 2131427374;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int hint_family_id = 2131689525;
        public static int hint_server_url = 2131689526;
        public static int label_family_id = 2131689529;
        public static int label_server_url = 2131689530;
        public static int notification_channel_geofences = 2131689631;
        public static int notification_channel_sos = 2131689632;
        public static int notification_channel_status = 2131689633;
        public static int notification_service_text = 2131689634;
        public static int notification_service_title = 2131689635;
        public static int status_connected = 2131689648;
        public static int status_connecting = 2131689649;
        public static int status_disconnected = 2131689650;
        public static int title_config = 2131689651;

        private string() {}
    }

    public static final class style {
        public static int Theme_TelvotorTracker = 2131755633;

        private style() {}
    }
}
