package feature.core.app.config;

import com.pelsavio.tmmssuite.wifisecurity.utils.ArpAttackHelper;

/**
 * Switches of the core features that the Wi-Fi result handling asks for.
 */
public final class FeatureSwitch {

    private FeatureSwitch() {
    }

    /** The malicious certificate scan runs with the Wi-Fi check's certificate check. */
    public static boolean isMaliciousCertScanEnabled() {
        return ArpAttackHelper.isCertCheckEnabled();
    }
}
