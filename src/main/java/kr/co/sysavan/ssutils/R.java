package kr.co.sysavan.ssutils;

public final class R {

    private R() {

    }

    public static final class xml {

        private xml() {

        }

        public static final int network_security_config = 0x7f0f0000;
    }

    public static final class string {

        private string() {

        }

        public static final int sspatcher_check_update = 0x7f0c0064;
        public static final int sspatcher_dlg_cancel = 0x7f0c0065;
        public static final int sspatcher_dlg_confirm = 0x7f0c0066;
        public static final int sspatcher_dlg_exit = 0x7f0c0067;
        public static final int sspatcher_dlg_retry = 0x7f0c0068;
        public static final int sspatcher_dlg_update = 0x7f0c0069;
        public static final int sspatcher_fatal_dlg_title = 0x7f0c006a;
        public static final int sspatcher_fatal_failed_to_connect_to_server = 0x7f0c006b;
        public static final int sspatcher_network_airplane = 0x7f0c006c;
        public static final int sspatcher_network_file_invalid = 0x7f0c006d;
        public static final int sspatcher_network_file_not_downloaded = 0x7f0c006e;
        public static final int sspatcher_network_not_available = 0x7f0c006f;
        public static final int sspatcher_network_timeout = 0x7f0c0070;
        public static final int sspatcher_notice_dlg_title = 0x7f0c0071;
        public static final int sspatcher_patcher_updating_now = 0x7f0c0072;
    }

    public static final class bool {

        private bool() {

        }

        public static final int sspatcher_ssipdp_use_check_signature = 0x7f040003;
        public static final int sspatcher_ssudid_use_external_force = 0x7f040004;
        public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f040005;
    }
}
