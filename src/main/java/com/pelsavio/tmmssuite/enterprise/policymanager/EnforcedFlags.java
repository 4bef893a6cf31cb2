/*
 * Mutable holder for a single public flag, enforced, which starts false.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

public class EnforcedFlags {
    public boolean enforced = false;
}
