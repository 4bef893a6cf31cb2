package wifi.checker.core.config;

import android.content.Context;

import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.wifisecurity.utils.ArpAttackHelper;

/**
 * Switches of the Wi-Fi checker. The scan switches follow the checks that the security scan turned
 * on for this run; the block switches follow the policy's "block network" settings.
 */
public final class FeatureSwitch {

    private FeatureSwitch() {
    }

    public static boolean isMitmScanEnabled() {
        return ArpAttackHelper.isSslStripCheckEnabled();
    }

    public static boolean isRogueAccessScanEnabled() {
        return ArpAttackHelper.isKarmaCheckEnabled();
    }

    public static boolean isMitmBlockEnabled() {
        Context context = AppContextHolder.getContext();
        return context != null && new ScanSettings(context).isMitmBlocked();
    }

    public static boolean isRogueAccessBlockEnabled() {
        Context context = AppContextHolder.getContext();
        return context != null && new ScanSettings(context).isRogueAccessBlocked();
    }
}
