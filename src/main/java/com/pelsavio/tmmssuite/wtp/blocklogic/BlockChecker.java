package com.pelsavio.tmmssuite.wtp.blocklogic;

import com.pelsavio.tmmssuite.wtp.urlcheck.UrlResult;

/**
 * Decides whether a checked URL is blocked.
 */
public interface BlockChecker {
	/**
	 * check if the url should be blocked
	 * @param result result of url checker
	 * @return true if the url is blocked
	 */
	boolean check(UrlResult result);
}
