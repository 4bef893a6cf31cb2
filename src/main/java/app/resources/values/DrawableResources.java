package app.resources.values;

import com.pelsavio.tmmssuite.R;

/**
 * Drawable ids used by the web threat protection actions.
 */
public final class DrawableResources {
    public static final int ico_notification_administration = R.drawable.ico_notification_administration;
    public static final int ico_notifi = R.drawable.ico_notifi;

    private DrawableResources() {
    }
}
