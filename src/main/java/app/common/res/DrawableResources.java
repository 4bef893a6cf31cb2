package app.common.res;

import com.pelsavio.tmmssuite.enterprise.R;

/** Drawable ids of the security scan's notifications. */
public final class DrawableResources {
    public static final int ico_notification_list_scan = R.drawable.ico_notification_list_scan;

    private DrawableResources() {
    }
}
