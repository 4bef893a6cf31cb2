package com.pelsavio.tmmssuite.enterprise.policymanager;

public class PolicyInfo {
    
    public boolean active = false;
    public boolean allowed = false;
    public boolean required = false;
    
    public String title = null;
    public String summary = null;
    
}
