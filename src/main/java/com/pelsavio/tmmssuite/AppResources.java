package com.pelsavio.tmmssuite;

/**
 * Named access to the generated resource ids of {@link R}, grouped by resource type. Both the
 * nested-class forms (StringIds, DrawableRes ...) and the lower-case forms (string, drawable ...)
 * point at the same ids.
 */
public final class AppResources {

    private AppResources() {
    }

    /** String resource ids. */
    public static final class StringIds {
        public static final int GPS_Alert = R.string.GPS_Alert;
        public static final int GPS_Alert_title = R.string.GPS_Alert_title;
        public static final int active_admin_msg_ent = R.string.active_admin_msg_ent;
        public static final int active_admin_title = R.string.active_admin_title;
        public static final int allow_null_number = R.string.allow_null_number;
        public static final int allow_white_List = R.string.allow_white_list;
        public static final int allow_white_list = R.string.allow_white_list;
        public static final int app_push_download_complete_ticket = R.string.app_push_download_complete_ticket;
        public static final int app_push_download_failed_ticket = R.string.app_push_download_failed_ticket;
        public static final int app_push_start_download_ticket = R.string.app_push_start_download_ticket;
        public static final int app_remove = R.string.app_remove;
        public static final int apps_need_install = R.string.apps_need_install;
        public static final int apps_need_install_content = R.string.apps_need_install_content;
        public static final int block_black_List = R.string.block_black_list;
        public static final int block_black_list = R.string.block_black_list;
        public static final int blocked_app_alert = R.string.blocked_app_alert;
        public static final int blocked_app_title = R.string.blocked_app_title;
        public static final int deactivate_admin_warning_ent = R.string.deactivate_admin_warning_ent;
        public static final int debug_mode_lock_msg = R.string.debug_mode_lock_msg;
        public static final int decline_sms = R.string.decline_sms;
        public static final int decline_sms_and_reply = R.string.decline_sms_and_reply;
        public static final int decline_sms_no_log = R.string.decline_sms_no_log;
        public static final int device_constraint = R.string.device_constraint;
        public static final int disable_call_filter = R.string.disable_call_filter;
        public static final int disable_sms_filter = R.string.disable_sms_filter;
        public static final int disabled = R.string.disabled;
        public static final int enable_call_filter = R.string.enable_call_filter;
        public static final int enable_sms_filter = R.string.enable_sms_filter;
        public static final int enabled = R.string.enabled;
        public static final int enforce_encrypt_msg = R.string.enforce_encrypt_msg;
        public static final int enforce_encrypt_title = R.string.enforce_encrypt_title;
        public static final int forget_password_url = R.string.forget_password_url;
        public static final int forgot_password = R.string.forgot_password;
        public static final int gaAccountId = R.string.gaAccountId;
        public static final int hang_up_call = R.string.hang_up_call;
        public static final int hang_up_call_and_sms = R.string.hang_up_call_and_sms;
        public static final int help = R.string.help;
        public static final int interval_1 = R.string.interval_1;
        public static final int interval_2 = R.string.interval_2;
        public static final int interval_3 = R.string.interval_3;
        public static final int interval_4 = R.string.interval_4;
        public static final int level_0 = R.string.level_0;
        public static final int level_1 = R.string.level_1;
        public static final int level_2 = R.string.level_2;
        public static final int license_activate_success = R.string.license_activate_success;
        public static final int license_syslog = R.string.license_syslog;
        public static final int locate_device_set = R.string.locate_device_set;
        public static final int log = R.string.log;
        public static final int mars_server_pwd = R.string.mars_server_pwd;
        public static final int mars_server_url = R.string.mars_server_url;
        public static final int mars_server_username = R.string.mars_server_username;
        public static final int mscan_cancel = R.string.mscan_cancel;
        public static final int mscan_success = R.string.mscan_success;
        public static final int mscan_syslog = R.string.mscan_syslog;
        public static final int no_content_msg = R.string.no_content_msg;
        public static final int no_log_mms_subject = R.string.no_log_mms_subject;
        public static final int no_log_text_annoy_title = R.string.no_log_text_annoy_title;
        public static final int no_log_text_title = R.string.no_log_text_title;
        public static final int notification4call = R.string.notification4call;
        public static final int notification4sms = R.string.notification4sms;
        public static final int notification_block_phone = R.string.notification_block_phone;
        public static final int notification_block_sms = R.string.notification_block_sms;
        public static final int notification_ongoing = R.string.notification_ongoing;
        public static final int notification_ongoing_desc = R.string.notification_ongoing_desc;
        public static final int ok = R.string.ok;
        public static final int password_enter_password = R.string.password_enter_password;
        public static final int password_enter_password_unlink = R.string.password_enter_password_unlink;
        public static final int password_error_alert_message = R.string.password_error_alert_message;
        public static final int password_error_alert_ok_btn = R.string.password_error_alert_ok_btn;
        public static final int password_error_alert_title = R.string.password_error_alert_title;
        public static final int password_uninstall = R.string.password_uninstall;
        public static final int password_wrong = R.string.password_wrong;
        public static final int pmac_CID = R.string.pmac_CID;
        public static final int pmac_uniservice = R.string.pmac_uniservice;
        public static final int pmac_url = R.string.pmac_url;
        public static final int privacyscan_more_info = R.string.privacyscan_more_info;
        public static final int product_type = R.string.product_type;
        public static final int product_update_failed = R.string.product_update_failed;
        public static final int product_update_file_damaged = R.string.product_update_file_damaged;
        public static final int product_update_limited_space = R.string.product_update_limited_space;
        public static final int product_update_msg = R.string.product_update_msg;
        public static final int product_update_network_problem = R.string.product_update_network_problem;
        public static final int product_update_no_update_needed = R.string.product_update_no_update_needed;
        public static final int product_update_product_install_msg = R.string.product_update_product_install_msg;
        public static final int product_update_product_install_title = R.string.product_update_product_install_title;
        public static final int product_update_result_title = R.string.product_update_result_title;
        public static final int product_update_title = R.string.product_update_title;
        public static final int product_update_use_cancel = R.string.product_update_use_cancel;
        public static final int product_updating_msg = R.string.product_updating_msg;
        public static final int product_updating_title = R.string.product_updating_title;
        public static final int replystring = R.string.replystring;
        public static final int reset_password_msg = R.string.reset_password_msg;
        public static final int reset_pwd_remotely_alert = R.string.reset_pwd_remotely_alert;
        public static final int reset_pwd_remotely_title = R.string.reset_pwd_remotely_title;
        public static final int risk_type_on_blocked_list = R.string.risk_type_on_blocked_list;
        public static final int rtps_syslog = R.string.rtps_syslog;
        public static final int rts_syslog = R.string.rts_syslog;
        public static final int rtu_syslog = R.string.rtu_syslog;
        public static final int sender_id = R.string.sender_id;
        public static final int server_protocol = R.string.server_protocol;
        public static final int set_password_msg = R.string.set_password_msg;
        public static final int set_password_title = R.string.set_password_title;
        public static final int sim_monitor_set = R.string.sim_monitor_set;
        public static final int sound_off = R.string.sound_off;
        public static final int stime_syslog = R.string.stime_syslog;
        public static final int syslog_annoy_call = R.string.syslog_annoy_call;
        public static final int syslog_annoy_message = R.string.syslog_annoy_message;
        public static final int syslog_call_filter = R.string.syslog_call_filter;
        public static final int syslog_call_filter_action = R.string.syslog_call_filter_action;
        public static final int syslog_call_filter_list = R.string.syslog_call_filter_list;
        public static final int syslog_get_location = R.string.syslog_get_location;
        public static final int syslog_local_lock = R.string.syslog_local_lock;
        public static final int syslog_message_filter = R.string.syslog_message_filter;
        public static final int syslog_message_filter_action = R.string.syslog_message_filter_action;
        public static final int syslog_password_changed = R.string.syslog_password_changed;
        public static final int syslog_password_created = R.string.syslog_password_created;
        public static final int syslog_password_unlock = R.string.syslog_password_unlock;
        public static final int syslog_pc = R.string.syslog_pc;
        public static final int syslog_server_lock = R.string.syslog_server_lock;
        public static final int syslog_server_unlock = R.string.syslog_server_unlock;
        public static final int syslog_sms_filter_list = R.string.syslog_sms_filter_list;
        public static final int syslog_wrs = R.string.syslog_wrs;
        public static final int tmms_path = R.string.tmms_path;
        public static final int tmpn_domain = R.string.tmpn_domain;
        public static final int tmpn_path = R.string.tmpn_path;
        public static final int uniservice_domain = R.string.uniservice_domain;
        public static final int uniservice_path = R.string.uniservice_path;
        public static final int unknow_contact = R.string.unknow_contact;
        public static final int unknow_number = R.string.unknow_number;
        public static final int unread_phonerecord = R.string.unread_phonerecord;
        public static final int unread_smsrecord = R.string.unread_smsrecord;
        public static final int update_cancel_syslog = R.string.update_cancel_syslog;
        public static final int update_failure = R.string.update_failure;
        public static final int update_syslog = R.string.update_syslog;
        public static final int upgrade_needed_notification = R.string.upgrade_needed_notification;
        public static final int url_host_enterAK_renew = R.string.url_host_enterAK_renew;
        public static final int url_ikb = R.string.url_ikb;
        public static final int url_parameter_AUTHKEY = R.string.url_parameter_AUTHKEY;
        public static final int url_parameter_CID = R.string.url_parameter_CID;
        public static final int url_parameter_CID_INAPP_value = R.string.url_parameter_CID_INAPP_value;
        public static final int url_parameter_EMAIL = R.string.url_parameter_EMAIL;
        public static final int url_parameter_LOCALE = R.string.url_parameter_LOCALE;
        public static final int url_parameter_PID = R.string.url_parameter_PID;
        public static final int url_parameter_PID_value = R.string.url_parameter_PID_value;
        public static final int url_parameter_SN = R.string.url_parameter_SN;
        public static final int url_parameter_SN_value = R.string.url_parameter_SN_value;
        public static final int url_parameter_SRC = R.string.url_parameter_SRC;
        public static final int url_parameter_SRC_value = R.string.url_parameter_SRC_value;
        public static final int url_parameter_UID = R.string.url_parameter_UID;
        public static final int url_parameter_VID = R.string.url_parameter_VID;
        public static final int url_parameter_VID_value = R.string.url_parameter_VID_value;
        public static final int url_path_enterAK_renew = R.string.url_path_enterAK_renew;
        public static final int url_protocol_https = R.string.url_protocol_https;
        public static final int usage_access_lock_msg = R.string.usage_access_lock_msg;
        public static final int wrs_block_page = R.string.wrs_block_page;
        public static final int wtp_enable_accessibility_content = R.string.wtp_enable_accessibility_content;
        public static final int wtp_enable_accessibility_title = R.string.wtp_enable_accessibility_title;
    }

    /** Drawable resource ids. */
    public static final class DrawableRes {
        public static final int bg_l = R.drawable.bg_l;
        public static final int bg_w = R.drawable.bg_w;
        public static final int ic_menu_help = R.drawable.ic_menu_help;
        public static final int ico_notification_administration = R.drawable.ico_notification_administration;
        public static final int ico_notification_list_call_filter = R.drawable.ico_notification_list_call_filter;
        public static final int ico_notification_list_eos = R.drawable.ico_notification_list_eos;
        public static final int ico_notification_list_ongoing = R.drawable.ico_notification_list_ongoing;
        public static final int ico_notification_list_sms_filter = R.drawable.ico_notification_list_sms_filter;
        public static final int ico_notification_list_update = R.drawable.ico_notification_list_update;
        public static final int icon_logo_mobilesecurity = R.drawable.icon_logo_mobilesecurity;
        public static final int icon_notification = R.drawable.icon_notification;
        public static final int sym_app_on_sd_unavailable_icon = R.drawable.sym_app_on_sd_unavailable_icon;
    }

    /** View and menu ids. */
    public static final class IdRes {
        public static final int admin_msg = R.id.admin_msg;
        public static final int appIcon = R.id.appIcon;
        public static final int apps_blocked_list = R.id.apps_blocked_list;
        public static final int block_app_detail = R.id.block_app_detail;
        public static final int btn_block_app_item = R.id.btn_block_app_item;
        public static final int btn_password_confirm = R.id.btn_password_confirm;
        public static final int cancel = R.id.cancel;
        public static final int confirmButton = R.id.confirmButton;
        public static final int download_percent = R.id.download_percent;
        public static final int download_progress = R.id.download_progress;
        public static final int download_title = R.id.download_title;
        public static final int empty = R.id.empty;
        public static final int forget_password_link = R.id.forget_password_link;
        public static final int group_syslog_list = R.id.group_syslog_list;
        public static final int ok = R.id.ok;
        public static final int password_chk_cancel = R.id.password_chk_cancel;
        public static final int password_chk_edit = R.id.password_chk_edit;
        public static final int password_chk_notes = R.id.password_chk_notes;
        public static final int password_chk_ok = R.id.password_chk_ok;
        public static final int password_confirm_edit = R.id.password_confirm_edit;
        public static final int pb_product_down = R.id.pb_product_down;
        public static final int product_down_title = R.id.product_down_title;
        public static final int signin_account = R.id.signin_account;
        public static final int syslog_content = R.id.syslog_content;
        public static final int syslog_item_deleteall = R.id.syslog_item_deleteall;
        public static final int syslog_time = R.id.syslog_time;
        public static final int tv_product_cancel = R.id.tv_product_cancel;
        public static final int tv_product_down_per = R.id.tv_product_down_per;
    }

    /** Layout resource ids. */
    public static final class LayoutIds {
        public static final int app_block_list = R.layout.app_block_list;
        public static final int app_block_list_item = R.layout.app_block_list_item;
        public static final int download_progress = R.layout.download_progress;
        public static final int forresult = R.layout.forresult;
        public static final int password_check = R.layout.password_check;
        public static final int product_dwd_ntf = R.layout.product_dwd_ntf;
        public static final int product_dwd_ntf2 = R.layout.product_dwd_ntf2;
        public static final int system_setting_password_protect = R.layout.system_setting_password_protect;
        public static final int tmmssuite_syslog_list = R.layout.tmmssuite_syslog_list;
        public static final int tmmssuite_syslog_logitem = R.layout.tmmssuite_syslog_logitem;
    }

    /** Menu resource ids. */
    public static final class MenuIds {
        public static final int tmmssuite_syslog_menu = R.menu.tmmssuite_syslog_menu;
    }

    /** String resource ids (lower-case form used by some callers). */
    public static final class string {
        public static final int bookmark_add_exception_success = R.string.bookmark_add_exception_success;
        public static final int bookmark_delete_all_success = R.string.bookmark_delete_all_success;
        public static final int bookmark_exception_name = R.string.bookmark_exception_name;
        public static final int exit_site = R.string.exit_site;
        public static final int mars_sdk_pattern_id = R.string.mars_sdk_pattern_id;
        public static final int mars_sdk_pattern_url = R.string.mars_sdk_pattern_url;
        public static final int mars_server_pwd = R.string.mars_server_pwd;
        public static final int mars_server_url = R.string.mars_server_url;
        public static final int mars_server_username = R.string.mars_server_username;
        public static final int notification_buy = R.string.notification_buy;
        public static final int notification_license_desc = R.string.notification_license_desc;
        public static final int notification_license_desc_one_day = R.string.notification_license_desc_one_day;
        public static final int notification_license_desc_today = R.string.notification_license_desc_today;
        public static final int notification_license_expire_desc = R.string.notification_license_expire_desc;
        public static final int notification_ongoing = R.string.notification_ongoing;
        public static final int notification_renew = R.string.notification_renew;
    }

    /** Drawable resource ids (lower-case form). */
    public static final class drawable {
        public static final int bg_w = R.drawable.bg_w;
        public static final int icon_notification_warning = R.drawable.icon_notification_warning;
    }

    /** Layout resource ids (lower-case form). */
    public static final class layout {
        public static final int block_page_main = R.layout.block_page_main;
        public static final int bookmark_result = R.layout.bookmark_result;
        public static final int bookmark_result_item = R.layout.bookmark_result_item;
        public static final int custom_title_webview = R.layout.custom_title_webview;
        public static final int manage_space_dialog = R.layout.manage_space_dialog;
    }

    /** View ids (lower-case form). */
    public static final class id {
        public static final int block_page_layout = R.id.block_page_layout;
        public static final int bookmark_item_url = R.id.bookmark_item_url;
        public static final int bookmark_pc = R.id.bookmark_pc;
        public static final int bookmark_pc_result_list = R.id.bookmark_pc_result_list;
        public static final int bookmark_wrs = R.id.bookmark_wrs;
        public static final int bookmark_wrs_result_list = R.id.bookmark_wrs_result_list;
        public static final int btn_add_all_to_approved_list = R.id.btn_add_all_to_approved_list;
        public static final int btn_delete_all = R.id.btn_delete_all;
        public static final int close_button = R.id.close_button;
        public static final int webview_compontent = R.id.webview_compontent;
    }

    /** Colour resource ids (lower-case form). */
    public static final class color {
        public static final int white = R.color.white;
    }
}
