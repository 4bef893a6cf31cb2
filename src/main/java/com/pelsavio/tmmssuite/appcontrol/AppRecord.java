/*
 * Serializable record of an app's use: its package, name, version, first and last use times,
 * permissions and category ids. equals checks the scalars exactly and compares permissions as sets
 * by testing containment both ways. It requires category lists of equal size with every element
 * present, and any exception during the comparison yields false. hashCode covers the scalars and
 * only the category count, so equal records hash alike.
 */
package com.pelsavio.tmmssuite.appcontrol;

import java.io.Serializable;
import java.util.ArrayList;

public class AppRecord  implements Serializable {

	public String packageName = "";
	public String appName = "";
	public String versionName = "";
	public long firstUseTime = 0;
	public long lastUseTime = 0;
	/**
	 * Null is a distinct value here, since equals matches a null list only against null.
	 */
	public ArrayList<String> permissions = null;
	public ArrayList<Integer> categoryIds = null;
	
	
	public AppRecord(){

	}
	
	
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof AppRecord) {
            try {
            	AppRecord object = (AppRecord)o;
                // Null fields can throw NullPointerException. The catch below turns that into
                // false. A null appName matches only another null appName.
                if ((packageName == null && object.packageName == null || (object.packageName.equals(this.packageName)))
                		
                		&& (appName == null && object.appName == null || (object.appName != null && object.appName.equals(this.appName)))
                		&& (versionName == null && object.versionName == null || (object.versionName.equals(this.versionName)))
                		&&  object.firstUseTime == this.firstUseTime 
                        && object.lastUseTime == this.lastUseTime  
                         
                        && containsAllStrings(this.permissions, object.permissions)
                        && containsAllStrings(object.permissions, this.permissions)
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
     * One-way test that is true when both lists are null or every element of list2 is in list1.
     * equals calls it twice with the lists swapped, so [a, b] and [b, a, a] compare equal.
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
            if(list1==null || !list1.contains(obj)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Requires equal size plus every element of list2 in list1. Occurrence counts are not
     * compared, so [1, 1, 2] and [1, 2, 2] match.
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
     * Uses the 17*37 scheme (629 = 17*37). Permissions are left out of the hash. A null name
     * or version throws here.
     */
    @Override
    public int hashCode() {
        
    	int hash = 629 + packageName.hashCode();
 
        hash = hash * 37 + appName.hashCode();
        hash = hash * 37 + versionName.hashCode();
        // XOR of the high and low 32 bits folds each long time into the int hash.
        hash = hash * 37 + (int) (firstUseTime ^ (firstUseTime >>> 32));
        hash = hash * 37 + (int) (lastUseTime ^ (lastUseTime >>> 32));
        // equals ignores category order, so only the number of category ids is hashed.
        hash = hash * 37 + (categoryIds == null ? 0 : categoryIds.size());
        
        return hash;
    }
}
