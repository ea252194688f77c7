package com.cydarex.smartstable;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int android12splash = 2131165263;
        public static int background = 2131165264;
        public static int bg_retry = 2131165265;
        public static int ic_fullscreen_lessen = 2131165303;
        public static int ic_fullscreen_toggle = 2131165304;
        public static int ic_record_start = 2131165305;
        public static int ic_record_stop = 2131165306;
        public static int ic_screenshot = 2131165307;
        public static int launch_background = 2131165308;
        public static int splash = 2131165330;
    }
    public static final class id {
        private id() {}
        public static int ActStartCheckView = 2131230721;
        public static int bntSubmit = 2131230794;
        public static int bntSubscribe = 2131230795;
        public static int chanl = 2131230808;
        public static int chronometer = 2131230811;
        public static int did = 2131230825;
        public static int flTop = 2131230838;
        public static int ivBack = 2131230864;
        public static int ivRecord = 2131230865;
        public static int ivScreenshot = 2131230866;
        public static int ivToggleScreen = 2131230867;
        public static int llFail = 2131230877;
        public static int lxEmptyViewText = 2131230880;
        public static int lxImgTextViewBLine = 2131230881;
        public static int lxImgTextViewImg = 2131230882;
        public static int lxImgTextViewLText = 2131230883;
        public static int lxImgTextViewRText = 2131230884;
        public static int lxStartCheckAipnSub = 2131230885;
        public static int lxStartCheckApnsToken = 2131230886;
        public static int lxStartCheckNdtQS = 2131230887;
        public static int lxStartCheckTip = 2131230888;
        public static int lxStartCheckView = 2131230889;
        public static int p2pVideo = 2131230903;
        public static int progress = 2131230912;
        public static int subscribkey = 2131230963;
        public static int surfaceView = 2131230964;
        public static int tvFailReason = 2131231001;
        public static int tvRetry = 2131231002;
        public static int tvTitle = 2131231003;
        public static int videoContainer = 2131231011;
    }
    public static final class layout {
        private layout() {}
        public static int activity_video_p2p = 2131427357;
        public static int layout_acviity_push = 2131427366;
        public static int layout_p2p_video = 2131427367;
        public static int lx_imgtext_view = 2131427368;
        public static int lx_start_view = 2131427369;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int icon_back_video = 2131558401;
        public static int icon_past = 2131558402;
        public static int iconl_complete = 2131558403;
        public static int iconl_fail = 2131558404;
        public static int iconl_load = 2131558405;
        public static int launcher_icon = 2131558406;
    }
    public static final class string {
        private string() {}
        public static int ActDevList_AiServer = 2131623936;
        public static int ActDevList_Edit = 2131623937;
        public static int ActDevList_HistoryEd = 2131623938;
        public static int ActDevList_HistoryErr = 2131623939;
        public static int ActDevList_HistoryIng = 2131623940;
        public static int ActDevList_HistoryNil = 2131623941;
        public static int ActDevList_SubEd = 2131623942;
        public static int ActDevList_SubNil = 2131623943;
        public static int Service_Text = 2131623944;
        public static int app_name = 2131623973;
        public static int checkAipnSubText = 2131623986;
        public static int checkApnsTokenText = 2131623987;
        public static int checkFailed = 2131623988;
        public static int checkIng = 2131623989;
        public static int checkNdtQSText = 2131623990;
        public static int checkNetworkAgain = 2131623991;
        public static int checkNetworkState = 2131623992;
        public static int checkNil = 2131623993;
        public static int checkOk = 2131623994;
        public static int checkTipText = 2131623995;
    }
    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131689635;
        public static int NormalTheme = 2131689636;
    }
    public static final class xml {
        private xml() {}
        public static int file_path = 2131820545;
        public static int network_security_config = 2131820550;
    }
}
