/*
 * Supplies a fixed default value of 1 to its callers.
 */
package com.pelsavio.tmmssuite.enterprise.config;

public class DefaultValue {
    public static int getDefaultValue() {
        return 1;
    }    
}
