/*
 * Decides whether a checked URL is blocked, first by parental control category and then by web
 * reputation score, and records the outcome on the UrlResult itself. blockedType 1 marks a
 * parental control block and blockedType 0 marks a reputation block.
 */
package com.pelsavio.tmmssuite.wtp.blocklogic;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.setting.PcSettings;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlResult;
import com.pelsavio.tmmssuite.wtp.urlcheck.WtpDominator;

public class WtpBlockCheckerImpl implements BlockChecker {
	
	private static final String LOG_TAG = LogTagUtil.getLogTag(WtpBlockCheckerImpl.class);
	
	@Override
	public boolean check(UrlResult result) {
		Context context = AppConfig.getContext();
		PcSettings settings = new PcSettings(context);
		boolean isBlocked = false;

		// Parental control is checked first, and a hit skips the reputation test, so a URL that
		// fails both checks is reported as type 1.
		if(settings.isPcEnabled() && !result.pcException) {
			if (isParentControlBlocked(settings.getPcLevel(), result.type)) {
				result.blocked = true;
				result.blockedType = 1;		// parental control
				isBlocked = true;
			}
		}
		
		if (!isBlocked && !result.wtpException) {
            // The WtpDominator level takes precedence, and the PcSettings reputation level is
            // consulted only when WtpDominator is disabled or does not block.
            if (WtpDominator.isEnabled()
                    && isWebReputationBlocked(WtpDominator.getProtectLevel(), result.score)) {
                result.blocked = true;
                result.blockedType = 0;        // web reputation
                isBlocked = true;
            } else if (settings.isWrsEnabled()
                    && isWebReputationBlocked(settings.getWrsLevel(), result.score)) {
                result.blocked = true;
                result.blockedType = 0;        // web reputation
                isBlocked = true;
            }
		}
		return isBlocked;
	}
	
	/**
	 * Levels outside 0 to 2 never block. For example, type 14 is blocked from level 0 up, while
	 * type 8 is blocked only from level 1 up.
	 */
	public boolean isParentControlBlocked(int nPCLevel, int nType) {
		boolean bBlock = false;
		
		if(nPCLevel != 0 &&
				nPCLevel != 1 &&
				nPCLevel != 2
				) {
			return bBlock;
		}

		int[] pCTypes;
		if(nPCLevel == 0) {
			pCTypes = BlockConfig.parentControlTypes0;
		} else if(nPCLevel == 1) {
			pCTypes = BlockConfig.parentControlTypes1;
		} else {
			pCTypes = BlockConfig.parentControlTypes2;
		}	
		
		Log.i(LOG_TAG, "In checkParentControl, nType = " + nType);

		for(int i = 0; i < pCTypes.length; i++) {
			if(pCTypes[i] == nType) {
				bBlock = true;
				break;
			}
		}
		
		return bBlock;
	}
	
	public boolean isWebReputationBlocked(int nWRSLevel, int nScore) {
		boolean bBlock = false;
		
		// only levels 0, 1 and 2 have a score threshold
		if(nWRSLevel != 0 &&
				nWRSLevel != 1 &&
				nWRSLevel != 2
				) {
			return bBlock;
		}
		Log.i(LOG_TAG, "In checkWebReputation, nScore = " + nScore +
				" WtpBlockConfig.WRS_LEVEL_SCORES[nWRSLevel] = " + BlockConfig.scoreLevels[nWRSLevel]);

		// The comparison is inclusive: at level 1 the threshold is 65, so a score of 65 is blocked
		// and a score of 66 is not.
		if(nScore <= BlockConfig.scoreLevels[nWRSLevel]) {
			bBlock = true;
		}
		return bBlock;
	}
}
