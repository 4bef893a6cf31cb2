package wifi.checker.core;

import com.pelsavio.tmmssuite.R;

/**
 * String ids that the Wi-Fi checker reports its scan results with.
 */
public final class StringResources {
    public static final int scan_network = R.string.scan_network;
    public static final int mitm_attack = R.string.mitm_attack;
    public static final int rogue_access = R.string.rogue_access;

    private StringResources() {
    }
}
