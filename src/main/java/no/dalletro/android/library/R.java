package no.dalletro.android.library;

public final class R {
    public static final class style {
        public static final int LoginFormContainer = 2131558404;
    }
    public static final class string {
        public static final int lib_name = 2131231099;
        public static final int register_card_no_card_registered = 2131231232;
        public static final int register_card_response_card_not_accepted = 2131231233;
        public static final int register_card_response_could_not_load_payex_site = 2131231234;
        public static final int register_card_response_new_card_registered = 2131231235;
        public static final int register_card_response_register_card_canceled = 2131231236;
        public static final int register_card_response_register_card_denied = 2131231237;
        public static final int register_card_response_server_error = 2131231238;
        public static final int register_card_response_unknown = 2131231239;
        public static final int register_card_start_register_new_card = 2131231240;
    }
    public static final class layout {
        public static final int activity_login = 2130968610;
        public static final int activity_swipe_title = 2130968615;
    }
    public static final class id {
        public static final int checkBox_remember_user = 2131755195;
        public static final int login = 2131755191;
        public static final int login_form = 2131755185;
        public static final int login_status = 2131755183;
        public static final int login_status_message = 2131755184;
        public static final int pager = 2131755198;
        public static final int pager_title_strip = 2131755216;
        public static final int password_or_pin = 2131755188;
        public static final int phone_or_email = 2131755187;
        public static final int sign_in_button = 2131755196;
    }
}
