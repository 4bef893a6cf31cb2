/*
 * Reads and writes pcstatus, pclevel, wrsstatus and wrslevel in the private wtppc_preference
 * SharedPreferences file, falling back to WrsSettings defaults for any key not yet stored. Every
 * getter and setter locks on the interned string literal "wtppc_preference", so all those blocks
 * share one monitor across all instances. Setters commit synchronously through the editor created
 * in the constructor.
 */
package com.pelsavio.tmmssuite.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.defaults.EncryptedIni;
import com.pelsavio.tmmssuite.defaults.WrsSettings;

public class PcSettings {
    
	/**
	 * Static but reassigned by every constructor, so all instances read through the most recently
	 * assigned preferences object, which always names the same file.
	 */
	private static SharedPreferences preferences = null;
	private WrsSettings defaults;
	private SharedPreferences.Editor editor;
	
	public PcSettings(Context context){
		preferences = context.getSharedPreferences("wtppc_preference", Context.MODE_PRIVATE);
		defaults = WrsSettings.getInstance(EncryptedIni.getInstance());
		editor = preferences.edit();
	}
	
	public void setPcEnabled(boolean enabled){
		synchronized("wtppc_preference"){
			editor.putBoolean("pcstatus", enabled);
			editor.commit();
		}
	}
	
	public boolean isPcEnabled(){
		synchronized("wtppc_preference"){
			return preferences.getBoolean("pcstatus", defaults.isPcStatus());
		}
	}
	
	public int getPcLevel(){
		synchronized("wtppc_preference"){
			return preferences.getInt("pclevel", defaults.getPcLevel());
		}
	}
    
    public void setWrsEnabled(boolean enabled){
        synchronized("wtppc_preference"){
            editor.putBoolean("wrsstatus", enabled);
            editor.commit();
        }
    }
    
    public boolean isWrsEnabled(){
        synchronized("wtppc_preference"){
            return preferences.getBoolean("wrsstatus", defaults.isWrsStatus());
        }
    }
    
    public void setWrsLevel(int level){
        synchronized("wtppc_preference"){
            editor.putInt("wrslevel", level);
            editor.commit();
        }
    }
    
    public int getWrsLevel(){
        synchronized("wtppc_preference"){
            return preferences.getInt("wrslevel", defaults.getWrsLevel());
        }
    }

}
