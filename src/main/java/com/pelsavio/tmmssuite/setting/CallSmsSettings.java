package com.pelsavio.tmmssuite.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.defaults.AntispamIni;
import com.pelsavio.tmmssuite.defaults.BlockPhoneSettings;
import com.pelsavio.tmmssuite.defaults.SmsSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone/SMS block settings.
 */
public class CallSmsSettings {
    private SharedPreferences.Editor editor;
    private static SharedPreferences preferences = null;

    private BlockPhoneSettings defaults;
    private SmsSettings smsDefaults;
 
    /**
     * Constructor, create shared preferences.
     */
    public CallSmsSettings(Context context) {
        preferences = context.getSharedPreferences("callsms_preference", Context.MODE_PRIVATE);
        defaults = BlockPhoneSettings.getInstance(AntispamIni.getInstance());
        smsDefaults = SmsSettings.getInstance(AntispamIni.getInstance());
        // One Editor is reused across all setters. Access is serialized only through the interned
        // literal lock below.
        editor = preferences.edit();
    }

    /**
     * Is white list exception or not.
     */
    public boolean isWhiteListException() {
        // Locking on a string literal uses the single interned instance, so every class that locks
        // on "callsms_preference" shares this monitor.
        synchronized ("callsms_preference") {
            // A stored value wins; otherwise the antispam ini defaults apply.
            return preferences.getBoolean("WhiteListException",
                    defaults.isWhiteListException());            
        }
    }
    
    /**
     * Get block phone type.
     */
    public int getBlockPhoneType() {
        synchronized ("callsms_preference") {
            return preferences.getInt("BlockPhoneType",
                    defaults.getBlockPhoneType());
        }
    }

    /**
     * Set block phone type.
     * 
     * @param nType, phone block phone type.
     */
    public void setBlockPhoneType(int nType) {
        synchronized ("callsms_preference") {
            editor.putInt("BlockPhoneType", nType);
            editor.commit();
        }
    }

    /**
     * Get block phone action.
     */
    public int getBlockPhoneAction() {
        synchronized ("callsms_preference") {
            return preferences.getInt("BlockPhoneAction",
                    defaults.getBlockPhoneAction());
        }
    }

    /**
     * Set block phone action.
     * 
     * @param nAction, block phone or block all
     */
    public void setBlockPhoneAction(int nAction) {
        synchronized ("callsms_preference") {
            editor.putInt("BlockPhoneAction", nAction);
            editor.commit();
        }
    }

    /**
     * Get block phone list.
     * 
     * @return blacklist or white list.
     */
    public int getBlockPhoneList() {
        synchronized ("callsms_preference") {
            return preferences.getInt("BlockPhoneList", defaults.getBlockPhoneList());
        }
    }

    /**
     * Set block phone list.
     * 
     * @param nListType, black list type or white list type
     */
    public void setBlockPhoneList(int nListType) {
        synchronized ("callsms_preference") {
            editor.putInt("BlockPhoneList", nListType);
            editor.commit();
        }
    }
    
    /**
     * Is anti-annoy phone.
     */
    public boolean isAntiAnnoyPhone() {
        synchronized ("callsms_preference") {
            return preferences.getBoolean("AntiAnnoyPhone",
                    defaults.isAntiAnnoyPhone());
        }
    }

    /**
     * Set anti-annoy phone state.
     * @param isAntiAnnoy
     */
    public void setAntiAnnoyPhone(boolean isAntiAnnoy) {
        synchronized ("callsms_preference") {
            editor.putBoolean("AntiAnnoyPhone", isAntiAnnoy);
            editor.commit();
        }
    }
    
    /**
     * @return Phone index.
     */
    public int getPhoneIndex() {
        synchronized ("callsms_preference") {
            return preferences.getInt("phoneindex", defaults.getPhoneIndex());
        }
    }

    /**
     * Get block SMS type.
     */
    public int getBlockSmsType() {
        synchronized ("callsms_preference") {
            return preferences.getInt("BlockSmsType",
                    smsDefaults.getBlockSmsType());           
        }
    }

    /**
     * Set block SMS type.
     * 
     * @param nType, block SMS type.
     */
    public void setBlockSmsType(int nType) {
        synchronized ("callsms_preference") {
            editor.putInt("BlockSmsType", nType);
            editor.commit();
        }
    }

    /**
     * Get block SMS action.
     */
    public int getBlockSmsAction() {
        synchronized ("callsms_preference") {
            return preferences.getInt("BlockSmsAction",
                    smsDefaults.getBlockSmsAction());
        }
    }

    /**
     * set block SMS action.
     * 
     * @param nAction, block type, block SMS or block all
     */
    public void setBlockSmsAction(int nAction) {
        synchronized ("callsms_preference") {
            editor.putInt("BlockSmsAction", nAction);
            editor.commit();
        }
    }

    /**
     * Get block SMS list.
     * 
     * @return blacklist or white list.
     */
    public int getBlockSmsList() {
        synchronized ("callsms_preference") {
            return preferences.getInt("BlockSmsList",
                    smsDefaults.getBlockSmsList());
        }
    }

    /**
     * Set SMS block list, black list or white list.
     * 
     * @param nListType
     */
    public void setBlockSmsList(int nListType) {
        synchronized ("callsms_preference") {
            editor.putInt("BlockSmsList", nListType);
            editor.commit();
        }
    }

    /**
     * Is anti-annoy SMS enabled.
     */
    public boolean isAntiAnnoySms() {
        synchronized ("callsms_preference") {
            return preferences.getBoolean("AntiAnnoySms",
                    smsDefaults.isAntiAnnoySms());
        }
    }

    /**
     * Set anti-annoy SMS enabled or not.
     * param isAntiAnnoySms, anti-annoy SMS or not
     */
    public void setAntiAnnoySms(boolean isAntiAnnoySms) {
        synchronized ("callsms_preference") {
            editor.putBoolean("AntiAnnoySms", isAntiAnnoySms);
            editor.commit();
        }
    }
    
    /**
     * @return SMS keyword.
     */
    public String getKeyword() {
        synchronized ("callsms_preference") {
            return preferences.getString("Keyword", smsDefaults.getKeyword());
        }
    }
    
    /**
     * Set SMS keyword.
     * 
     * @param smsKeyword
     */
    public void setKeyword(String smsKeyword) {
        synchronized ("callsms_preference") {
            editor.putString("Keyword", smsKeyword);
            editor.commit();
        }
    }
    
    /**
     * @return SMS index.
     */
    public int getSmsIndex() {
        synchronized ("callsms_preference") {
            return preferences.getInt("smsindex", smsDefaults.getSmsIndex());
        }
    }
    
    /**
     * Get SMS block list, stopping at the first empty entry.
     * 
     * @return String array of SMS block contents.
     */
    public String[] getSmsContents() {
        synchronized ("callsms_preference") {
            List<String> listSms = new ArrayList<String>();
            String sms = null;
            // Reads at most 10 slots and stops at the first null or empty entry, so a gap hides
            // every later slot.
            for (int i = 0; i < 10; i++) {
                sms = "SmsContent" + String.valueOf(i);
                String strContent = preferences.getString(sms,
                        defaults.getConfigValue(sms));
                if (strContent != null && strContent.length() != 0) {
                    listSms.add(strContent);
                } else {
                    break;
                }
            }

            return listSms.toArray(new String[listSms.size()]);
        }
    }

    /** 
     * Set SMS block list.
     * 
     * @param contentArray, relative sms block content
     */
    public void setSmsContents(String[] contentArray) {
        synchronized ("callsms_preference") {
            // A null array writes nothing. An empty slot is written after the last entry, so
            // older slots above the new length are not read back.
            if (contentArray != null) {
                String content;
                String sms;
                for (int i = 0; i < contentArray.length; i++) {
                    sms = "SmsContent" + String.valueOf(i);
                    content = contentArray[i];
                    // The editor is shared, so a null array entry is written as null and ends
                    // reading at that slot.
                    editor.putString(sms, content);
                }
                editor.putString("SmsContent" + String.valueOf(contentArray.length), "");

                editor.commit();
            }
        }
    }
}
