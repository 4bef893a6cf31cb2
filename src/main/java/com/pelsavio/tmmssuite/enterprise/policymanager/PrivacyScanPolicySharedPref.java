/*
 * Holds only a log tag constant and has no methods.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

public class PrivacyScanPolicySharedPref {
    
    private static final String TAG = "PrivacyScanPolicySharedPref";
}
