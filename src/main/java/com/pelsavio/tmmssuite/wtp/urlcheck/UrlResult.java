/*
 * Carries one URL verdict as public mutable fields, starting enabled with score 100, risk 0, not
 * blocked, blockedType -1, unchecked and not a cache hit.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

/**
 * WTP URL check result.
 */
public class UrlResult {

    // default true
    public boolean enabled = true;

    public int type = 0;

    public int score = 100;

    public int risk = 0;

    public boolean blocked = false;

    public int blockedType = -1;

    public boolean pcException = false;

    public boolean wtpException = false;

    public boolean checked = false;

    public boolean cacheHit = false;
}
