/*
 * Reads one policy archive and hands each named entry to a parser or saver. Most loaders read
 * individual.ini, while the others read encrypt.ini, global.ini, DevConfig.ini, appControl.ini or
 * knox.ini. Every method follows the same path: look up the entry, open a fresh stream from the
 * ZipFile, delegate, and on an IOException print the stack trace and fall through. A missing entry
 * and an I/O failure both yield null, false or nothing, so callers cannot tell them apart. The
 * class keeps no state of its own, and the ZipFile must stay open for each call.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.server;

import android.content.Context;

import com.pelsavio.tmmssuite.enterprise.compliancecheck.CompliancePolicy;
import com.pelsavio.tmmssuite.enterprise.policymanager.AppPolicySharedPref;
import com.pelsavio.tmmssuite.enterprise.policymanager.CompliancePolicySharedPref;
import com.pelsavio.tmmssuite.enterprise.policymanager.EncryptPolicy;
import com.pelsavio.tmmssuite.enterprise.policymanager.EnforcedFlags;
import com.pelsavio.tmmssuite.enterprise.policymanager.IndividualSettings;
import com.pelsavio.tmmssuite.enterprise.policymanager.KnoxPolicy;
import com.pelsavio.tmmssuite.enterprise.policymanager.PasswordPolicy;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicyConfig;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicyInfo;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicyNotice;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySettings;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.SystemSettingPolicySharedPref;
import com.pelsavio.tmmssuite.enterprise.policymanager.devconfig.DevConfigPolicySharePref;
import com.pelsavio.tmmssuite.enterprise.policymanager.devconfig.WifiPolicyFlags;
import com.pelsavio.tmmssuite.enterprise.updateproduct.CheckUpgrade;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PolicyFileLoader {
    /**
     * Returns null when individual.ini is absent or when opening or parsing it throws an
     * IOException. Any other exception from the parser propagates to the caller.
     */
    public static PolicySettings loadGeneralPolicy(ZipFile policyFile, Context context) {
        PolicySettings policySettings = null;
        // getEntry matches the exact entry name, so the lookup is case-sensitive. Several loaders
        // below reopen this same individual.ini, and each passes the whole entry to a different
        // parser.
        ZipEntry individualEntry = policyFile.getEntry("individual.ini");
        if (individualEntry != null) {
            try {
                policySettings = PolicySharedPreference.parseGeneralPolicy(policyFile.getInputStream(individualEntry),
                        context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return policySettings;
    }

    public static EnforcedFlags loadInventoryPolicy(ZipFile policyFile, Context context) {
        EnforcedFlags enforcedFlags = null;
        // Shares individual.ini with loadGeneralPolicy but returns EnforcedFlags, or null on a
        // missing entry or an IOException.
        ZipEntry individualEntry = policyFile.getEntry("individual.ini");
        if (individualEntry != null) {
            try {
                enforcedFlags = PolicySharedPreference.parseInventoryPolicy(
                        policyFile.getInputStream(individualEntry),
                        context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return enforcedFlags;
    }

    public static PolicyConfig loadIndividualPolicy(ZipFile policyFile, Context context) {
        PolicyConfig policyConfig = null;
        ZipEntry individualEntry = policyFile.getEntry("individual.ini");
        if (individualEntry != null) {
            try {
                policyConfig = PolicySharedPreference.parseIndividualPolicy(
                        policyFile.getInputStream(individualEntry),
                        context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return policyConfig;
    }

    public static PolicyInfo loadCallFilterPolicy(ZipFile policyFile, Context context) {
        PolicyInfo policyInfo = null;
        ZipEntry individualEntry = policyFile.getEntry("individual.ini");
        if (individualEntry != null) {
            try {
                policyInfo = PolicySharedPreference.parseCallFilterPolicy(
                        policyFile.getInputStream(individualEntry),
                        context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return policyInfo;
    }

    /**
     * Reads encrypt.ini instead of individual.ini, and the parser's result is returned as an
     * EncryptPolicy.
     */
    public static EncryptPolicy loadPasswordPolicy(ZipFile policyFile, Context context) {
        EncryptPolicy encryptPolicy = null;
        ZipEntry individualEntry = policyFile.getEntry("encrypt.ini");
        if (individualEntry != null) {
            try {
                encryptPolicy = PolicySharedPreference.parsePasswordPolicy(
                        policyFile.getInputStream(individualEntry),
                        context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return encryptPolicy;
    }

    public static IndividualSettings loadSmsFilterPolicy(ZipFile policyFile, Context context) {
        IndividualSettings individualSettings = null;
        ZipEntry individualEntry = policyFile.getEntry("individual.ini");
        if (individualEntry != null) {
            try {
                individualSettings = PolicySharedPreference.parseSmsFilterPolicy(
                        policyFile.getInputStream(individualEntry),
                        context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return individualSettings;
    }

    public static PolicyNotice loadWtpPolicy(ZipFile policyFile, Context context) {
        PolicyNotice policyNotice = null;
        ZipEntry individualEntry = policyFile.getEntry("individual.ini");
        if (individualEntry != null) {
            try {
                policyNotice = PolicySharedPreference.parseWtpPolicy(
                        policyFile.getInputStream(individualEntry),
                        context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return policyNotice;
    }

    public static PasswordPolicy loadWapPushPolicy(ZipFile policyFile, Context context) {
        PasswordPolicy passwordPolicy = null;
        ZipEntry individualEntry = policyFile.getEntry("individual.ini");
        if (individualEntry != null) {
            try {
                passwordPolicy = PolicySharedPreference.parseWapPushPolicy(
                        policyFile.getInputStream(individualEntry),
                        context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return passwordPolicy;
    }

    /**
     * Returns true when either change check reported a change, and false when global.ini is
     * absent.
     */
    public static boolean loadGlobalSettings(ZipFile policyFile, Context context) {
        ZipEntry globalEntry = policyFile.getEntry("global.ini");
        // Both flags start false, so an absent entry, or an IOException before the first check
        // completes, yields false.
        boolean isChanged1 = false;
        boolean isChanged2 = false;
        if (globalEntry != null) {
            try {
                // Each call gets its own stream from getInputStream because reading consumes a
                // stream. The change check runs before saveGlobalPolicy, so it runs before
                // anything that save does.
                isChanged1 = PolicySharedPreference.hasPolicyChanged(policyFile.getInputStream(globalEntry), context);
                PolicySharedPreference.saveGlobalPolicy(policyFile.getInputStream(globalEntry), context);
                // The same check-then-apply order repeats here for the system settings.
                isChanged2 = SystemSettingPolicySharedPref.isPolicyChanged(policyFile.getInputStream(globalEntry), context);
                SystemSettingPolicySharedPref.applyPolicy(policyFile.getInputStream(globalEntry), context);
                // Runs last, after both apply steps, and receives only the context, not the
                // archive.
                CheckUpgrade.applyProxySettings(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isChanged1 || isChanged2) {
            return true;
        }
        return false;
    }

    public static WifiPolicyFlags loadDevConfigSettings(ZipFile policyFile, Context context) {
        WifiPolicyFlags policyFlags = null;
        // The entry name DevConfig.ini has mixed case and must match the name in the archive
        // exactly.
        ZipEntry wifiEntry = policyFile.getEntry("DevConfig.ini");
        if (wifiEntry != null) {
            try {
                policyFlags = DevConfigPolicySharePref.readPolicies(policyFile.getInputStream(wifiEntry), context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return policyFlags;
    }

    public static boolean loadAppControl(ZipFile policyFile, Context context) {
        ZipEntry appControlEntry = policyFile.getEntry("appControl.ini");
        if (appControlEntry != null) {
            try {
                AppPolicySharedPref.applyPolicy(policyFile.getInputStream(appControlEntry), context);
                // True is returned only after applyPolicy returns without an IOException. A
                // missing appControl.ini or an I/O failure gives false.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static CompliancePolicy loadCompliancePolicy(ZipFile policyFile, Context context) {
        ZipEntry individualEntry = policyFile.getEntry("individual.ini");
        CompliancePolicy compliancePolicy = null;
        if (individualEntry != null) {
            try {
                // Reads the same individual.ini as the loaders above, but through
                // CompliancePolicySharedPref rather than PolicySharedPreference.
                compliancePolicy = CompliancePolicySharedPref.applyPolicy(policyFile.getInputStream(individualEntry),
                        context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return compliancePolicy;
    }

    /**
     * Returns nothing, so a missing entry or a failed save shows up only in the printed stack
     * trace.
     */
    public static void applyUninstallPolicy(ZipFile policyFile, Context context) {
        ZipEntry individualEntry = policyFile.getEntry("individual.ini");
        if (individualEntry != null) {
            try {
                PolicySharedPreference.saveUninstallPolicy(policyFile.getInputStream(individualEntry), context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static KnoxPolicy loadKnoxPolicy(ZipFile policyFile, Context context) {
        KnoxPolicy policy = null;
        // knox.ini is optional; without it the method returns null rather than an empty
        // KnoxPolicy.
        ZipEntry knoxEntry = policyFile.getEntry("knox.ini");
        if (knoxEntry != null) {
            try {
                policy = PolicySharedPreference.parseKnoxPolicy(policyFile.getInputStream(knoxEntry), context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return policy;
    }
}
