/*
 * Reads a compliance check policy from INI text into both a returned CompliancePolicy and the
 * private CompliancePolicy preferences. The three on/off checks are always written to preferences,
 * as false when missing. The Android version bounds and the sync flag are stored only when
 * present, so older stored values survive a policy that leaves them out.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.enterprise.compliancecheck.CompliancePolicy;
import com.pelsavio.tmmssuite.enterprise.util.IniParser;

import java.io.IOException;
import java.io.InputStream;

public class CompliancePolicySharedPref {
    
    /**
     * Returns null only for a null stream. Otherwise the object is returned even when an
     * IOException cuts the read short, holding the fields set before it; in that case the commit
     * is skipped and nothing is saved.
     */
    public static CompliancePolicy applyPolicy(InputStream is, Context context) {
        CompliancePolicy compliancePolicy = null;

        if(is == null) return compliancePolicy;
        
        SharedPreferences settings = context.getSharedPreferences("CompliancePolicy", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();

        compliancePolicy = new CompliancePolicy();

        try {
            IniParser parser = new IniParser(is);
            
            String syncFlag = parser.getValue("SyncFlag", "ComplianceCheckSequenceNumber");
            if(syncFlag != null){
                prefEditor.putString("COMPLIANCE_SYNC_FLAG", syncFlag);
            }

            String checkOSVersion = parser.getValue("Compliance_Check", "Check_OSVersion");
            if(checkOSVersion != null){
                // Only "1" counts as on. When the key is missing, the object's field keeps its
                // default while the stored value becomes false.
                compliancePolicy.checkOsVersion = checkOSVersion.equals("1");
                prefEditor.putBoolean("CHECK_OS_VERSION", compliancePolicy.checkOsVersion);
            }else{
                prefEditor.putBoolean("CHECK_OS_VERSION", false);
            }
            compliancePolicy.androidVersionLower = parser.getValue("Compliance_Check", "Android_Version_Lower");
            if(compliancePolicy.androidVersionLower != null){
                prefEditor.putString("ANDROID_VERSION_LOWER", compliancePolicy.androidVersionLower);
            }
            compliancePolicy.androidVersionUpper = parser.getValue("Compliance_Check", "Android_Version_Upper");
            if(compliancePolicy.androidVersionUpper != null){
                prefEditor.putString("ANDROID_VERSION_UPPER", compliancePolicy.androidVersionUpper);
            }
            String checkRooted = parser.getValue("Compliance_Check", "Disable_RootDevice");
            if(checkRooted != null){
                compliancePolicy.disableRootDevice = checkRooted.equals("1");
                prefEditor.putBoolean("DISABLE_ROOT_DEVICE", compliancePolicy.disableRootDevice);
            }else{
                prefEditor.putBoolean("DISABLE_ROOT_DEVICE", false);
            }
            
            String enableEncryption = parser.getValue("Compliance_Check", "Enable_Encryption");
            if(enableEncryption != null){
                compliancePolicy.enableEncryption = enableEncryption.equals("1");
                prefEditor.putBoolean("ENABLE_ENCRYPTION", compliancePolicy.enableEncryption);                
            }else{
                prefEditor.putBoolean("ENABLE_ENCRYPTION", false);
            }

            prefEditor.commit();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return compliancePolicy;

    }
    
    /**
     * Returns "0" when no compliance sequence number has been stored.
     */
    public static String getSyncFlag(Context context){
        SharedPreferences preference = context.getSharedPreferences("CompliancePolicy", Context.MODE_PRIVATE);
        return preference.getString("COMPLIANCE_SYNC_FLAG", "0");
    }
    
}
