/*
 * Holds a phone number and display name and gives contacts an identity based on the last seven
 * characters of the number. equals, hashCode, compareContacts and compareTo all use that same
 * tail, so contacts that match there are equal, hash alike and sort together. Subclasses add their
 * own fields, and some of them replace equals.
 */
package com.pelsavio.tmmssuite.antispam.contact;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;

public class Contact extends ContactBase {
    public String name;
    public String number;
    
    /**
     * Starts with the AppConfig placeholder texts, which are null until AppConfig.init has run.
     */
    public Contact() {
        name = AppConfig.getUnknownContactText();
        number = AppConfig.getUnknownNumberText();
    }
    
    /**
     * A null or empty argument falls back to the same placeholder text as the no-argument
     * constructor.
     */
    public Contact(String num, String n) {
        if (n != null && n.length() > 0) {
            name = n;
        } else {
            name = AppConfig.getUnknownContactText();
        }
        
        if (num != null && num.length() > 0) {
            number = num;
        } else {
            number = AppConfig.getUnknownNumberText();
        }
    }
    
    public enum Result2 {
    	SUCCESS, DUPLICATED, DBERROR, UNKNOWN_NUMBER
	}

    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        if (that == null || this.getClass() != that.getClass()) {
            return false;
        }
        return compareTails(this, (Contact)that) == 0 ? true : false;
    }
    
    @Override
    public int hashCode() {
    	int hashCode = 0;
    	
    	if(number != null) {
    		// Uses the same seven-character tail as compareTails, so any two contacts that equals
    		// accepts get the same hash code.
    		int compareLen = 7;
    		int numberLen = number.length();
    		
    		if(numberLen < compareLen ) {
    			compareLen = numberLen;
    		} 
    		
    		hashCode = number.substring(numberLen - compareLen).hashCode();
       	}
    	
    	return hashCode;
   	}

    /**
     * Compares the last seven characters of each number, or the whole number if it is shorter. For
     * example "+15550109999" and "0109999" both give the tail "0109999" and compare as 0.
     */
    public static int compareTails(Contact c1, Contact c2) {
        int len1 = c1.number.length();
        int compareLen1 = (len1 >= 7) ? 7 : len1;
        
        int len2 = c2.number.length();
        int compareLen2 = (len2 >= 7) ? 7 : len2;
        
        String tail1 = c1.number.substring(len1 - compareLen1);
        String tail2 = c2.number.substring(len2 - compareLen2);
        
        return tail1.compareTo(tail2);
    }
    
    @Override
    public int compareContacts(Contact that) {
        return compareTails(this, that);
    }
    
    @Override
    public int compareTo(Object that) {
        return compareContacts((Contact)that);
    }
}
