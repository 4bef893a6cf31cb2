package app.common.res;

import com.pelsavio.tmmssuite.enterprise.R;

/** String ids of the security scan's progress texts and notifications. */
public final class StringResources {
    public static final int usb_debug = R.string.usb_debug;
    public static final int rooted = R.string.rooted;
    public static final int develop_mode = R.string.develop_mode;
    public static final int scan_behavior = R.string.scan_behavior;
    public static final int scan_application_risk = R.string.scan_application_risk;
    public static final int security_status_prefix = R.string.security_status_prefix;
    public static final int scan_notification_ongoing_title = R.string.scan_notification_ongoing_title;
    public static final int scan_notification_ongoing_content = R.string.scan_notification_ongoing_content;
    public static final int scan_notification_result_title = R.string.scan_notification_result_title;
    public static final int notification_privacy_risk_scanning = R.string.notification_privacy_risk_scanning;
    public static final int dangerous = R.string.dangerous;
    public static final int looking_good = R.string.looking_good;
    public static final int risky = R.string.risky;
    public static final int scan_interrupt = R.string.scan_interrupt;

    private StringResources() {
    }
}
