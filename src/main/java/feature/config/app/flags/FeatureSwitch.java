package feature.config.app.flags;

import android.content.Context;

import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.tmmssuite.setting.ScanSettings;

/**
 * The parts of the security scan the policy switched on. They come from the security scan type
 * (ScanSettings): bit 1 the malware and device checks, 2 privacy, 4 vulnerabilities, 8 repacked
 * apps.
 */
public final class FeatureSwitch {
    private static final int FLAG_BASE = 1;
    private static final int FLAG_PRIVACY = 2;
    private static final int FLAG_VULNERABILITY = 4;
    private static final int FLAG_REPACK = 8;

    private FeatureSwitch() {
    }

    private static ScanSettings settings() {
        Context context = AppContextHolder.getContext();
        return new ScanSettings(context);
    }

    public static int getFlags() {
        return settings().getScanType();
    }

    private static boolean has(int flag) {
        return (getFlags() & flag) != 0;
    }

    public static boolean isPrivacyScanEnabled() {
        return has(FLAG_PRIVACY);
    }

    public static boolean isVulnerabilityScanEnabled() {
        return has(FLAG_VULNERABILITY);
    }

    public static boolean isRepackScanEnabled() {
        return has(FLAG_REPACK);
    }

    public static boolean isUsbDebugCheckEnabled() {
        return has(FLAG_BASE);
    }

    public static boolean isDevelopModeCheckEnabled() {
        return has(FLAG_BASE);
    }

    public static boolean isRootCheckEnabled() {
        return has(FLAG_BASE);
    }

    public static boolean isMitmCheckEnabled() {
        return has(FLAG_BASE);
    }

    public static boolean isMaliciousCertCheckEnabled() {
        return has(FLAG_BASE);
    }

    public static boolean isRogueAccessCheckEnabled() {
        return has(FLAG_BASE);
    }

    public static void setLastScanCompleted(boolean completed) {
        settings().setLastScanSuccess(completed);
    }
}
