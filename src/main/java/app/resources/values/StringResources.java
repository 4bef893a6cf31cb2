package app.resources.values;

import com.pelsavio.tmmssuite.R;

/**
 * String ids used by the web threat protection actions.
 */
public final class StringResources {
    public static final int wtp_enable_accessibility_title = R.string.wtp_enable_accessibility_title;
    public static final int wtp_enable_accessibility_content = R.string.wtp_enable_accessibility_content;
    public static final int risk_type_on_blocked_list = R.string.risk_type_on_blocked_list;
    public static final int protect_desc = R.string.protect_desc;

    private StringResources() {
    }
}
