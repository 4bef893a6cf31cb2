/*
 * Serializable value object describing one installed app: its name, version, installer, signing
 * data, install, update and use times, permissions and category ids. equals compares each scalar
 * exactly and treats the permission list as a set. It requires category lists of equal size with
 * every element present, and it turns any exception into false. hashCode hashes only the scalars
 * and the category count, so objects that are equal but list items in another order still hash
 * alike.
 */
package com.pelsavio.tmmssuite.appcontrol;

import java.io.Serializable;
import java.util.ArrayList;

public class AppDetail  implements Serializable{

	public String packageName = "";
	public String appName = "";
	public String versionName = "";
	public String installerPackage = "";
	public String signature = "";
	public String certificateHash = "";
	public long firstInstallTime = 0;
	public long lastUpdateTime = 0;
	public long lastUsedTime = 0;
	/**
	 * Null means no list; equals matches null only against null, so an empty list and null differ.
	 */
	public ArrayList<String> permissions = null;
	public ArrayList<Integer> categoryIds = null;
	
	
	public AppDetail(){

	}
	
	
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof AppDetail) {
            try {
                AppDetail object = (AppDetail)o;
                // Most string fields match when both sides are null, and a null on the other
                // object throws, which the catch turns into false. appName has no null branch, so
                // a null appName on either side always ends as false.
                if ((packageName == null && object.packageName == null || (object.packageName.equals(this.packageName)))
                		
                		&& (object.appName.equals(this.appName))
                		&& (versionName == null && object.versionName == null || (object.versionName.equals(this.versionName)))
                		&& (installerPackage == null && object.installerPackage == null || (object.installerPackage.equals(this.installerPackage)))
                		&& (signature == null && object.signature == null || (object.signature.equals(this.signature)))
                		&& (certificateHash == null && object.certificateHash == null || (object.certificateHash.equals(this.certificateHash)))
                		&&  object.firstInstallTime == this.firstInstallTime 
                        && object.lastUpdateTime == this.lastUpdateTime 
                         && object.lastUsedTime == this.lastUsedTime
                        && containsAllStrings(this.permissions, object.permissions)
                        && containsAllInts(this.categoryIds, object.categoryIds) ) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Containment test in both directions: every element of list2 must be in list1 and every
     * element of list1 must be in list2.
     */
    public boolean containsAllStrings(ArrayList<String> list1, ArrayList<String> list2) {
    	if(list1 == null && list2 == null) {
    		//both null match
    		return true;
    	} else if(list1 == null && list2 != null) {
    		return false;
    	} else if(list1 != null && list2 == null){
    		return false;
    	}
    	
        for (String obj : list2) {
            if(!list1.contains(obj)) {
                return false;
            }
        }
        // Only membership is tested, so duplicates do not matter: [a, a, b] and [b, a] count as
        // equal.
        return list2.containsAll(list1);
    }
    /**
     * Lists match when both are null, or when they have equal size and every element of list2
     * occurs in list1. Occurrence counts are not compared, so [1, 1, 2] and [1, 2, 2] match.
     */
    public boolean containsAllInts(ArrayList<Integer> list1, ArrayList<Integer> list2) {
    	if(list1 == null && list2 == null) {
    		//both null match
    		return true;
    	} else if(list1 == null && list2 != null) {
    		return false;
    	} else if(list1 != null && list2 == null){
    		return false;
    	} else if(list1.size() != list2.size()) {
    		return false;
    	}
    	
        for (Integer obj : list2) {
            if(!list1.contains(obj)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Every string field must be non-null here, or hashCode throws. Permissions
     * are not part of the hash.
     */
    @Override
    public int hashCode() {
        
    	// The starting value is 17 * 37 plus packageName's hash. Each later field multiplies by 37
    	// first, so the order of the fields changes the result.
    	int hash = 629 + packageName.hashCode();
 
        hash = hash * 37 + appName.hashCode();
        hash = hash * 37 + versionName.hashCode();
        hash = hash * 37 + installerPackage.hashCode();
        hash = hash * 37 + signature.hashCode();
        hash = hash * 37 + certificateHash.hashCode();
        // XOR of the high and low halves folds the 64-bit time into 32 bits, as Long.hashCode
        // does; for example, 1L << 32 contributes 1.
        hash = hash * 37 + (int) (firstInstallTime ^ (firstInstallTime >>> 32));
        hash = hash * 37 + (int) (lastUpdateTime ^ (lastUpdateTime >>> 32));
        hash = hash * 37 + (int) (lastUsedTime ^ (lastUsedTime >>> 32));
        // equals ignores category order, so only the number of category ids is hashed.
        hash = hash * 37 + (categoryIds == null ? 0 : categoryIds.size());
        
        return hash;
    }
}
