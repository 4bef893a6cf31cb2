/*
 * Decides whether a URL request is blocked, writing the verdict details into the caller's
 * UrlResult as it goes. Server lists (4 approved, 5 blocked) and local lists (0 approved, 2
 * blocked) are checked first, in the reverse order when the lock option is on, and a list match
 * returns at once. Otherwise a cached rating is tried. On a miss the rating server is queried and
 * a successful rating is cached. In both cases blockChecker turns the rating into the decision.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.setting.PcSettings;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.blocklogic.BlockChecker;
import com.pelsavio.tmmssuite.wtp.blocklogic.WildCardCheck;
import com.pelsavio.tmmssuite.wtp.blocklogic.WtpBlockCheckerImpl;
import com.pelsavio.tmmssuite.wtp.db.PcBlackList;
import com.pelsavio.tmmssuite.wtp.db.PcExceptionList;
import com.pelsavio.tmmssuite.wtp.db.WrsBlackList;
import com.pelsavio.tmmssuite.wtp.db.WrsExceptionList;

public class WtpUrlCheckerImpl {
    private static final String LOG_TAG = LogTagUtil.getLogTag(WtpUrlCheckerImpl.class);

    /**
     * Keyed by the URL alone, or by URL plus ":" plus port when portFlag is "true". For example,
     * url "a.com", port "8080" and portFlag "true" give the key "a.com:8080".
     */
    protected UrlCacher cacher = null;

    protected BlockChecker blockChecker = null;

    protected WildCardCheck wildCard = WildCardCheck.getInstance();

    private PcSettings pcSettings;

    private Context context;

    /**
     * These list objects are built only for what their constructors load; the instances are not
     * kept.
     */
    public WtpUrlCheckerImpl(Context context) {
        // try to load local white and black list
        new WrsExceptionList(context);

        new PcExceptionList(context);

        new WrsBlackList(context);

        new PcBlackList(context);

        pcSettings = new PcSettings(context.getApplicationContext());

        // Loading WtpDominator here sets the enabled flag that checkServerList needs before it
        // consults lists 4 and 5.
        if (AppConfig.getDefaultMode() == 2) {
            // load the server white and black lists
            WtpDominator.getInstance(context);
        }

        this.context = context;
        this.cacher = new WtpUrlCacherImpl();
        this.blockChecker = new WtpBlockCheckerImpl();
    }

    /**
     * Returns false when url is empty or any argument is null. port and portFlag go to the cacher
     * to form the cache key, and port is also sent to the rating server.
     */
    public boolean shouldBlock(String url, String port, String portFlag, UrlResult result,
            String fullUrl) {
        boolean blocked = false;

        if ((url != null) && (url.length() > 0) && (port != null) && (portFlag != null)
                && (result != null) && (fullUrl != null)) {
            // With the lock option off, the server lists win over the user's lists. With it on,
            // the user's lists are consulted first.
            boolean unlocked = !LockOption.isLockOptionEnabled();

            if (unlocked) {
                /* check server white list */
                if (checkServerList(url, result)) {
                    Log.d(LOG_TAG, fullUrl
                            + " in white list of Server WTP white list.");
                    return blocked;
                } else if (result.blocked && (result.blockedType == 5)) {
                    Log.d(LOG_TAG, fullUrl
                            + " in white list of Server WTP black list.");
                    return !blocked;
                }

                /* check local black&white list */
                if (checkLocalList(url, result)) {
                    Log.d(LOG_TAG, fullUrl
                            + " in white list of user's WTP white list.");
                    return blocked;
                } else if (result.blocked && (result.blockedType == 2)) {
                    Log.d(LOG_TAG, fullUrl
                            + " in black list of user's WTP black list.");
                    return !blocked;
                }
            } else {
                /* check local black&white list */
                if (checkLocalList(url, result)) {
                    Log.d(LOG_TAG, fullUrl
                            + " in white list of user's WTP white list.");
                    return blocked;
                } else if (result.blocked && (result.blockedType == 2)) {
                    Log.d(LOG_TAG, fullUrl
                            + " in white list of user's WTP white list.");
                    return !blocked;
                }
                /* check server white list */
                if (checkServerList(url, result)) {
                    Log.d(LOG_TAG, fullUrl
                            + " in white list of Server WTP white list.");
                    return blocked;
                } else if (result.blocked && (result.blockedType == 5)) {
                    Log.d(LOG_TAG, fullUrl
                            + " in white list of Server WTP black list.");
                    return !blocked;
                }
            }

            // A hit copies the stored rating into result and sets cacheHit. The same block checker
            // then decides, so cached and fresh ratings are judged alike.
            if (this.cacher.checkUrl(url, port, portFlag, result)) {

                if (this.blockChecker.check(result)) {

                    Log.d(LOG_TAG, "in m_urlCacher, nBlockedType = " + result.blockedType
                            + " nResType = " + result.type + " nResScore = " + result.score
                            + " nResRisk = " + result.risk);

                    blocked = !blocked;
                }

            } else {

                // Only a successful rating is cached. When the query fails, the method returns
                // false and the URL is not blocked.
                if (WtpUrlJniHelper.checkUrlFromRatingServer(url, port, result, context)) {
                    this.cacher.addUrl(url, port, portFlag, result);

                    if (this.blockChecker.check(result)) {

                        Log.d(LOG_TAG, "in m_blockChecker, nBlockedType = " + result.blockedType
                                + " nResType = " + result.type + " nResScore = " + result.score
                                + " nResRisk = " + result.risk);

                        blocked = !blocked;
                    }
                }
            }

        }

        return blocked;
    }

    /**
     * Matches nothing while WtpDominator is disabled. It returns result.wtpException rather than
     * the match itself, so an exception flag already set on the incoming result also counts as
     * approved.
     */
    private boolean checkServerList(String urlS, UrlResult result) {
        boolean underDominate = WtpDominator.isEnabled();
        Log.d(LOG_TAG, "underDominate: " + underDominate);
        // list 4: server white list, list 5: server black list
        if (underDominate && wildCard.isWildcardMatch(4, urlS)) {
            result.wtpException = true;
            Log.d(LOG_TAG, "DM.WRS exception: " + urlS);
        } else if (underDominate
                && wildCard.isWildcardMatch(5, urlS)) {
            result.blocked = true;
            result.wtpException = false;
            result.blockedType = 5;

            Log.d(LOG_TAG, "DM.WRS blacklist: " + urlS);
        }
        return result.wtpException;
    }

    /**
     * The approved list 0 is checked regardless of settings, while the block list 2 applies only
     * when pcSettings reports WRS enabled. Like checkServerList, it returns the result's
     * wtpException flag.
     */
    private boolean checkLocalList(String urlS, UrlResult result) {
        // list 0: local white list, list 2: local black list
        if (wildCard.isWildcardMatch(0, urlS)) {
            result.wtpException = true;
            Log.d(LOG_TAG, "url match local wrs white list: " + urlS);
        } else if (pcSettings.isWrsEnabled()
                && wildCard.isWildcardMatch(2, urlS)) {
            result.blocked = true;
            result.wtpException = false;
            result.blockedType = 2;

            Log.d(LOG_TAG, "url match local wrs black list: " + urlS);
        }
        return result.wtpException;
    }
}
