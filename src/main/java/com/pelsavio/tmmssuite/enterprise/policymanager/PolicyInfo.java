/*
 * Plain holder for one policy's on switch, its block and approved lists, and a switch for each
 * list.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

public class PolicyInfo {
    
    public boolean enabled = false;
    public boolean blockListEnabled = false;
    public boolean approvedListEnabled = false;
    
    public String blockList = null;
    public String approvedList = null;
    
}
