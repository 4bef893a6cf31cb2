/*
 * Applies an app control policy read as INI text. Settings from the AppControl and SyncFlag
 * sections go into the private AppPolicy preferences, while the required web, native and external
 * app lists go into AppPushDatabase. Each list is a comma-separated set of section names, and each
 * named section supplies that app's fields. The preferences are committed before the database
 * steps run. getSyncFlag reads back the stored sequence number, and clearPolicy empties the
 * preferences but leaves the database alone.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;
import com.pelsavio.tmmssuite.enterprise.util.IniParser;
import com.pelsavio.tmmssuite.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;

public class AppPolicySharedPref {
    
    private static final String TAG = "AppPolicySharedPref";

    /**
     * Does nothing for a null stream. A key missing from the INI keeps its previously stored
     * value, except Block_System_App, which is written as false. A non-numeric
     * Radio_AppControlType throws NumberFormatException out of this method before the commit,
     * since only IOException is caught.
     */
    public static void applyPolicy(InputStream is, Context context) {

        if(is == null) return;
        
        SharedPreferences settings = context.getSharedPreferences("AppPolicy", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        AppPushDatabase dbHelper = AppPushDatabase.getInstance(context);

        try {
            IniParser parser = new IniParser(is);
            
            String syncFlag = parser.getValue("SyncFlag", "AppControlSequenceNumber");
            if(syncFlag != null){
                prefEditor.putString("APP_CONTROL_SYNC_FLAG", syncFlag);
            }

            String enableAppControl = parser.getValue("AppControl", "Enable_AppControl");
            if(enableAppControl != null){
                // Only the exact string "1" enables app control, so "true" or " 1" store false.
                prefEditor.putBoolean("ENABLE_APP_CONTROL", enableAppControl.equals("1"));                
            }

            String appControlType = parser.getValue("AppControl", "Radio_AppControlType");
            if(appControlType != null){
                prefEditor.putInt("APP_CONTROL_TYPE", Integer.parseInt(appControlType));
            }
            String approvedAppList = parser.getValue("AppControl", "Approved_App_List");
            if(approvedAppList != null){
                prefEditor.putString("APP_CONTROL_APPROVED_LIST", approvedAppList);
            }
            String blockedAppList = parser.getValue("AppControl", "Blocked_App_List");
            if(blockedAppList != null){
                prefEditor.putString("APP_CONTROL_BLOCKED_LIST", blockedAppList);
            }
            
            String deniedPermission = parser.getValue("AppControl", "Denied_Permission");
            if(deniedPermission != null){
                prefEditor.putString("APP_CONTROL_DENIED_PERMISSION", deniedPermission);
            }
            
            String permApprovedList = parser.getValue("AppControl", "PermissionApproved_App_List");
            if(permApprovedList != null){
                prefEditor.putString("APP_CONTROL_PERM_APPROVED_LIST", permApprovedList);
            }
            String permBlockedList = parser.getValue("AppControl", "PermissionBlocked_App_List");
            if(permBlockedList != null){
                prefEditor.putString("APP_CONTROL_PERM_BLOCKED_LIST", permBlockedList);
            }
            
            String deniedCategory = parser.getValue("AppControl", "Denied_Category");
            if(deniedCategory != null){
                prefEditor.putString("APP_CONTROL_DENIED_CATEGORY", deniedCategory);
            }
            
            String categoryApprovedList = parser.getValue("AppControl", "CategoryApproved_App_List");
            if(categoryApprovedList != null){
                prefEditor.putString("APP_CONTROL_CATEGORY_APPROVED_LIST", categoryApprovedList);
            }
            String categoryBlockedList = parser.getValue("AppControl", "CategoryBlocked_App_List");
            if(categoryBlockedList != null){
                prefEditor.putString("APP_CONTROL_CATEGORY_BLOCKED_LIST", categoryBlockedList);
            }
            
            // Calling equals on the literal makes a missing key yield false rather than a
            // NullPointerException.
            boolean blockSystemApp = "1".equals(parser.getValue("AppControl", "Block_System_App"));
            prefEditor.putBoolean("APP_CONTROL_BLOCK_SYSTEM_APP", blockSystemApp);
            
            prefEditor.commit();
            
            // Runs after the preference commit and before any web clip or external app is saved
            // below.
            dbHelper.clearWebClipAndExternal();  
            
            String urlApps = parser.getValue("AppControl", "Required_Web_App");
            Log.d(TAG, "Required_Web_App : " + urlApps);
            if(urlApps != null && urlApps.length() > 0){
                // Each name is used as a section name, so "Clip1,Clip2" reads Name, URL and ICON
                // from sections Clip1 and Clip2. Names are passed on untrimmed.
                String[] urls = urlApps.split(",");
                for(String url : urls){
                    String name = parser.getValue(url, "Name");
                    String linkURL = parser.getValue(url, "URL");
                    String icon = parser.getValue(url, "ICON");
                    Log.d(TAG, String.format("%s : name[%s], url[%s], icon[%s]", url, name, linkURL, icon));
                    dbHelper.saveWebClip(url, name, linkURL, icon);
                }
            }
            
            String binaryApps = parser.getValue("AppControl", "Required_App_List");
            Log.d(TAG, "Required_App_List : " + binaryApps);
            
            // The in-memory push list is emptied first so it holds only this policy's native apps;
            // with no Required_App_List it stays empty.
            AppUtils.appPushEntries.clear();
            
            if(binaryApps != null && binaryApps.length() > 0){
                String[] binaries = binaryApps.split(",");
                for(String binary : binaries){
                    String fileName = parser.getValue(binary, "File");
                    String packageName = parser.getValue(binary, "PackageName");
                    String version = parser.getValue(binary, "Version");
                    Log.d(TAG, String.format("%s : file[%s], pkgname[%s], version[%s]", binary, fileName, packageName, version));
                    dbHelper.saveNativeApp(binary, fileName, packageName, version);
                    
                    // Each native app goes both to the database and to AppUtils' push entries.
                    AppUtils.addPushEntry(binary, fileName, packageName, version);
                }
            }
            
            String externalApps = parser.getValue("AppControl", "Required_External_App");
            Log.d(TAG, "Required_External_App : " + externalApps);
            if(externalApps != null && externalApps.length() > 0){
                String[] externals = externalApps.split(",");
                for(String external : externals){
                    String url = parser.getValue(external, "URL");
                    String packageName = parser.getValue(external, "PackageName");
                    String version = parser.getValue(external, "Version");
                    String name = parser.getValue(external, "Name");
                    String icon = parser.getValue(external, "ICON");
                    Log.d(TAG, String.format("%s : url[%s], pkgname[%s], name[%s], version[%s], icon[%s]", 
                            external, url, packageName, name, version, icon));
                    dbHelper.saveExternalApp(external, url, packageName, name, version, icon);
                }
            }
            
            dbHelper.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    public static void clearPolicy(Context context){

        SharedPreferences settings = context.getSharedPreferences("AppPolicy", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();

        prefEditor.clear();

        prefEditor.commit();
    }
    
    /**
     * Returns "0" when no sequence number has been stored, including after clearPolicy.
     */
    public static String getSyncFlag(Context context){
        SharedPreferences settings = context.getSharedPreferences("AppPolicy", Context.MODE_PRIVATE);
        return settings.getString("APP_CONTROL_SYNC_FLAG", "0");
    }

}
