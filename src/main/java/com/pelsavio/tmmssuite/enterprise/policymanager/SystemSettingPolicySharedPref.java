/*
 * Applies the Android system settings policy from INI text. The password protection switch and the
 * password go into the private SystemSettingPolicy preferences, and the scan white list is both
 * stored and loaded through WhiteListUtil. isPolicyChanged compares a new policy against the
 * stored switch and password without writing anything, and clearPolicy empties the preferences.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.enterprise.util.IniParser;
import com.pelsavio.tmmssuite.util.WhiteListUtil;

import java.io.IOException;
import java.io.InputStream;

public class SystemSettingPolicySharedPref {
    
    private static final String TAG = "SystemSettingPolicySharedPref";

    /**
     * A missing Enable_Password_Protection keeps the stored switch, but the password is always
     * written; SharedPreferences treats a null string as removing the key.
     */
    public static void applyPolicy(InputStream is, Context context) {
        if(is == null) return;

        SharedPreferences settings = context.getSharedPreferences("SystemSettingPolicy", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        
        try {
            IniParser parser = new IniParser(is);
            String enabled = parser.getValue("AndroidSystemSettings", "Enable_Password_Protection");
            
            if(enabled != null){
                prefEditor.putBoolean("SYSTEM_SETTING_PROTECTED_ENABLED", enabled.equals("1"));                
            }
            
            String pwd = parser.getValue("AndroidSystemSettings", "Password");                
            prefEditor.putString("SYSTEM_SETTING_PROTECTED_PASSWORD", pwd);
            
            String whiteList = parser.getValue("Scan", "android_scan_white_list");
            // A missing white list loads an empty one, while any previously stored white list
            // string stays in the preferences.
            if (whiteList != null) {
                prefEditor.putString("android_scan_white_list", whiteList);
                WhiteListUtil.loadWhiteList(whiteList, context);
            } else {
                WhiteListUtil.loadWhiteList("", context);
            }
            
            prefEditor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearPolicy(Context context){
        SharedPreferences settings = context.getSharedPreferences("SystemSettingPolicy", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.clear();
        prefEditor.commit();
    }
    
    /**
     * Returns true when the policy's switch differs from the stored one (default false), or when
     * the switch is "1" and the password differs from the stored one (default ""). Stored true
     * with "abc" against a policy of 1 with "abd" gives true, and a policy without the switch key
     * gives false. Any exception is logged and yields false.
     */
    public static boolean isPolicyChanged(InputStream is, Context context){
        if(is == null) return false;
        
        SharedPreferences settings = context.getSharedPreferences("SystemSettingPolicy", Context.MODE_PRIVATE);
        
        try {
            IniParser parser = new IniParser(is);
            String enabled = parser.getValue("AndroidSystemSettings", "Enable_Password_Protection");            
            boolean locEnabled = settings.getBoolean("SYSTEM_SETTING_PROTECTED_ENABLED", false);  
            
            if(enabled != null){
                if(enabled.equals("1") && locEnabled == false){
                    return true;
                }

                if(!enabled.equals("1") && locEnabled == true){
                    return true;
                }   
            }

            String pwd = parser.getValue("AndroidSystemSettings", "Password");
            String locPwd = settings.getString("SYSTEM_SETTING_PROTECTED_PASSWORD", "");
            if(enabled != null && enabled.equals("1") && pwd != null && !pwd.equals(locPwd)){
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }
}
