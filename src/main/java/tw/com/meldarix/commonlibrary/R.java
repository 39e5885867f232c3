package tw.com.meldarix.commonlibrary;

public final class R {
    private R() {}

    public static final class attr {
        public static int indicatorColor = 0x7f04019d;
        public static int indicatorName = 0x7f04019e;
        public static int maxHeight = 0x7f040226;
        public static int maxWidth = 0x7f040228;
        public static int minHeight = 0x7f04022c;
        public static int minWidth = 0x7f04022d;

        private attr() {}
    }

    public static final class color {
        public static int kprogresshud_default_color = 0x7f060075;
        public static int kprogresshud_grey_color = 0x7f060076;

        private color() {}
    }

    public static final class drawable {
        public static int common_bg_border_gray = 0x7f080097;
        public static int common_bg_btn_black = 0x7f080098;
        public static int common_bg_btn_black_switch = 0x7f080099;
        public static int common_bg_btn_blue = 0x7f08009a;
        public static int common_bg_btn_blue_click = 0x7f08009b;
        public static int common_bg_btn_blue_switch = 0x7f08009c;
        public static int common_bg_btn_disable = 0x7f08009d;
        public static int common_bg_btn_left_arrow = 0x7f08009e;
        public static int common_bg_btn_purple = 0x7f08009f;
        public static int common_bg_btn_purple_click = 0x7f0800a0;
        public static int common_bg_radius_black_10 = 0x7f0800a1;
        public static int common_eye_close = 0x7f0800a2;
        public static int common_eye_open = 0x7f0800a3;
        public static int common_image_forgot_password_1 = 0x7f0800b7;
        public static int common_image_forgot_password_2 = 0x7f0800b8;
        public static int common_image_forgot_password_3 = 0x7f0800b9;
        public static int common_image_password_setting_successful = 0x7f0800ba;
        public static int kprogresshud_spinner = 0x7f0802ce;

        private drawable() {}
    }

    public static final class id {
        public static int Success_change = 0x7f090074;
        public static int Success_layout = 0x7f090075;
        public static int back_to_login = 0x7f0900f0;
        public static int background = 0x7f0900f1;
        public static int btnConfirm = 0x7f09011c;
        public static int btnConfirmPassword = 0x7f09011d;
        public static int btnConfirmVerificationCode = 0x7f09011e;
        public static int btnNext = 0x7f090128;
        public static int btnSendSms = 0x7f09012f;
        public static int checkBox = 0x7f090181;
        public static int container = 0x7f09018c;
        public static int countryPicker = 0x7f090195;
        public static int details_label = 0x7f0901ac;
        public static int etCellPhone = 0x7f0901e1;
        public static int etConfirmPassword = 0x7f0901e2;
        public static int etNewPassword = 0x7f0901f3;
        public static int etVerificationCode = 0x7f090202;
        public static int ivBack = 0x7f09029d;
        public static int ivBarBasicInformation = 0x7f0902a0;
        public static int ivBarSetPassword = 0x7f0902a1;
        public static int ivBarSmsVerificationCode = 0x7f0902a2;
        public static int ivEye = 0x7f0902af;
        public static int ivEyeAccount = 0x7f0902b0;
        public static int ivEyeInformation = 0x7f0902b1;
        public static int ivEyeSelect = 0x7f0902b2;
        public static int ivEyeVerification = 0x7f0902b3;
        public static int ivRight = 0x7f0902ca;
        public static int label = 0x7f090306;
        public static int layoutAccountLinear = 0x7f090309;
        public static int layoutForgotVerification = 0x7f09030a;
        public static int layoutGetInformation = 0x7f09030b;
        public static int layoutInformationPhoneLabel = 0x7f09030c;
        public static int layoutLeftSec = 0x7f09030d;
        public static int layoutPhoneNumber = 0x7f09030f;
        public static int layoutPhoneNumberEdit = 0x7f090310;
        public static int layoutRegisterPhoneVerification = 0x7f090311;
        public static int layoutSelectAccount = 0x7f090312;
        public static int layoutSelectTitle = 0x7f090313;
        public static int layoutSetNewPassword = 0x7f090314;
        public static int layoutTopBar = 0x7f090315;
        public static int layoutVerificationCode = 0x7f090316;
        public static int layoutVerificationPhoneLabel = 0x7f090317;
        public static int linearBack = 0x7f090332;
        public static int listViewAccount = 0x7f090355;
        public static int phoneNumberLinear = 0x7f0903d5;
        public static int scrollGetInformation = 0x7f0904b0;
        public static int scrollSetNewPassword = 0x7f0904b3;
        public static int scrollVerificationCode = 0x7f0904b4;
        public static int scroll_register_phone_verification = 0x7f0904bc;
        public static int titleBar = 0x7f0905ab;
        public static int tvAccount = 0x7f0905c3;
        public static int tvAccountTitle = 0x7f0905c6;
        public static int tvBack = 0x7f0905d0;
        public static int tvBarBasicInformation = 0x7f0905d2;
        public static int tvBarSetPassword = 0x7f0905d3;
        public static int tvBasicInformationPhoneNumberLabel = 0x7f0905d4;
        public static int tvChoiceAccountTitle = 0x7f0905e9;
        public static int tvConfirmPasswordTitle = 0x7f0905ed;
        public static int tvCountryCode = 0x7f0905f0;
        public static int tvCurrentPhoneTitle = 0x7f0905f4;
        public static int tvCurrentPhoneValue = 0x7f0905f5;
        public static int tvGetInformationTitle = 0x7f090617;
        public static int tvLeftSecTitle = 0x7f090627;
        public static int tvLeftSecUnit = 0x7f090628;
        public static int tvLeftSecValue = 0x7f090629;
        public static int tvMessage = 0x7f090632;
        public static int tvNewPasswordTitle = 0x7f09063e;
        public static int tvNewPhoneTitle = 0x7f09063f;
        public static int tvPasswordTitle = 0x7f090649;
        public static int tvPhoneNumber = 0x7f09064a;
        public static int tvPhoneNumberTitle = 0x7f09064b;
        public static int tvSendSmsDescription = 0x7f09066b;
        public static int tvSmsVerificationCode = 0x7f090670;
        public static int tvTitle = 0x7f090687;
        public static int tvValidPeriodDescription = 0x7f09068f;
        public static int tvValidationCode = 0x7f090690;
        public static int tvVerificationCode = 0x7f090692;
        public static int tvVerificationCodeTitle = 0x7f090693;

        private id() {}
    }

    public static final class layout {
        public static int activity_register_main = 0x7f0c001e;
        public static int dialog_common_center_text = 0x7f0c002e;
        public static int dialog_common_text_check_box = 0x7f0c002f;
        public static int dialog_new_password_success = 0x7f0c0032;
        public static int fragment_phone_number_setting = 0x7f0c0058;
        public static int fragment_sms_forgot_password = 0x7f0c0059;
        public static int fragment_sms_verification = 0x7f0c005a;
        public static int kprogresshud_hud = 0x7f0c0065;

        private layout() {}
    }

    public static final class string {
        public static int common_account = 0x7f0f017f;
        public static int common_account_digits = 0x7f0f0180;
        public static int common_account_not_found_by_mobile_phone_number = 0x7f0f0181;
        public static int common_app_sms_verification = 0x7f0f0182;
        public static int common_back = 0x7f0f0183;
        public static int common_basic_information = 0x7f0f0184;
        public static int common_call_log = 0x7f0f0185;
        public static int common_camera = 0x7f0f0186;
        public static int common_cancel = 0x7f0f0187;
        public static int common_confirm = 0x7f0f0188;
        public static int common_confirm_modify = 0x7f0f0189;
        public static int common_confirm_password = 0x7f0f018a;
        public static int common_confirm_registered_data = 0x7f0f018b;
        public static int common_confirm_verification = 0x7f0f018c;
        public static int common_contact = 0x7f0f018d;
        public static int common_do_not_ask_again = 0x7f0f018e;
        public static int common_enter_password = 0x7f0f018f;
        public static int common_enter_password_again = 0x7f0f0190;
        public static int common_enter_phone_number = 0x7f0f0191;
        public static int common_enter_registered_data = 0x7f0f0192;
        public static int common_forget_password = 0x7f0f0193;
        public static int common_go_to_login_page = 0x7f0f0194;
        public static int common_incorrect_phone_number_format = 0x7f0f01a4;
        public static int common_language = 0x7f0f01a5;
        public static int common_location = 0x7f0f01a6;
        public static int common_nearby_devices = 0x7f0f01a7;
        public static int common_need_turn_on_gps = 0x7f0f01a8;
        public static int common_network_not_connect = 0x7f0f01a9;
        public static int common_network_not_stable_try_again_later = 0x7f0f01aa;
        public static int common_next = 0x7f0f01ab;
        public static int common_notification = 0x7f0f01ac;
        public static int common_open_permission_message = 0x7f0f01ae;
        public static int common_password = 0x7f0f01af;
        public static int common_password_digits = 0x7f0f01b0;
        public static int common_password_format_error = 0x7f0f01b1;
        public static int common_password_setting = 0x7f0f01b2;
        public static int common_permission = 0x7f0f01b3;
        public static int common_phone = 0x7f0f01b4;
        public static int common_phone_digits = 0x7f0f01b5;
        public static int common_phone_number = 0x7f0f01b6;
        public static int common_phone_number_current = 0x7f0f01b7;
        public static int common_phone_number_modify = 0x7f0f01b8;
        public static int common_phone_number_new = 0x7f0f01b9;
        public static int common_please_edit_verification = 0x7f0f01ba;
        public static int common_processing = 0x7f0f01bb;
        public static int common_register = 0x7f0f01bc;
        public static int common_remaining = 0x7f0f01bd;
        public static int common_request_for_notification_permission = 0x7f0f01be;
        public static int common_resend_number_verification = 0x7f0f01bf;
        public static int common_reset_new_password = 0x7f0f01c0;
        public static int common_second = 0x7f0f01c1;
        public static int common_second_password_format_empty = 0x7f0f01c2;
        public static int common_second_password_format_error = 0x7f0f01c3;
        public static int common_security_attack_content_1 = 0x7f0f01c4;
        public static int common_security_attack_content_2 = 0x7f0f01c5;
        public static int common_security_attack_title = 0x7f0f01c6;
        public static int common_security_update_content = 0x7f0f01c7;
        public static int common_security_update_title = 0x7f0f01c8;
        public static int common_select_account = 0x7f0f01c9;
        public static int common_send_sms_error_past_time = 0x7f0f01ca;
        public static int common_send_sms_error_unknown = 0x7f0f01cb;
        public static int common_send_sms_error_within_an_hour = 0x7f0f01cc;
        public static int common_send_sms_error_within_minutes = 0x7f0f01cd;
        public static int common_send_sms_error_within_one_day = 0x7f0f01ce;
        public static int common_send_verification_description = 0x7f0f01cf;
        public static int common_send_verification_error = 0x7f0f01d0;
        public static int common_send_verification_number = 0x7f0f01d1;
        public static int common_sms = 0x7f0f01d4;
        public static int common_sms_verification_code = 0x7f0f01d5;
        public static int common_successful_password_setting = 0x7f0f01d6;
        public static int common_unnecessary_verification = 0x7f0f01d7;
        public static int common_update = 0x7f0f01d8;
        public static int common_update_fail = 0x7f0f01d9;
        public static int common_validation = 0x7f0f01da;
        public static int common_verification_code = 0x7f0f01db;
        public static int common_verification_valid_time = 0x7f0f01dc;
        public static int common_verified = 0x7f0f01dd;
        public static int common_verified_fail = 0x7f0f01de;
        public static int common_verify_within_minutes = 0x7f0f01df;
        public static int common_version_check_new_update = 0x7f0f01e0;
        public static int common_version_download_again = 0x7f0f01e1;
        public static int common_version_download_apk = 0x7f0f01e2;
        public static int common_version_download_confirm = 0x7f0f01e3;
        public static int common_version_download_fail = 0x7f0f01e4;
        public static int common_version_download_fail_not_found = 0x7f0f01e5;
        public static int common_version_download_processing = 0x7f0f01e6;
        public static int common_version_go_update = 0x7f0f01e7;
        public static int common_your_verification_code_is = 0x7f0f01e8;
        public static int error_message_duplicate_account = 0x7f0f049f;
        public static int error_message_invalid_or_expired_serial = 0x7f0f04a0;

        private string() {}
    }

    public static final class style {
        public static int AVLoadingIndicatorView = 0x7f100003;
        public static int AVLoadingIndicatorView_Large = 0x7f100004;
        public static int AVLoadingIndicatorView_Small = 0x7f100005;
        public static int LibAppTheme = 0x7f1000b2;
        public static int lib_common_dialog = 0x7f100174;

        private style() {}
    }

    public static final class styleable {
        public static int[] AVLoadingIndicatorView = {0x7f04019d, 0x7f04019e, 0x7f040226, 0x7f040228, 0x7f04022c,
                0x7f04022d};
        public static int AVLoadingIndicatorView_indicatorColor = 0;
        public static int AVLoadingIndicatorView_indicatorName = 1;
        public static int AVLoadingIndicatorView_maxHeight = 2;
        public static int AVLoadingIndicatorView_maxWidth = 3;
        public static int AVLoadingIndicatorView_minHeight = 4;
        public static int AVLoadingIndicatorView_minWidth = 5;

        private styleable() {}
    }
}
