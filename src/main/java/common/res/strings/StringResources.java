package common.res.strings;

import com.pelsavio.tmmssuite.enterprise.R;

/**
 * Named access to the string resources that the device admin receiver shows.
 */
public final class StringResources {
    public static final int deactivate_admin_warning_ent = R.string.deactivate_admin_warning_ent;

    private StringResources() {
    }
}
