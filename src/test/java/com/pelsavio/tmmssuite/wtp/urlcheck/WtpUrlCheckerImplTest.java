package com.pelsavio.tmmssuite.wtp.urlcheck;

import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.CoreTestRunner;
import android.content.Context;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.setting.PcSettings;
import com.pelsavio.tmmssuite.wtp.blocklogic.WtpBlockCheckerImpl;
import com.pelsavio.tmmssuite.wtp.db.WrsBlackList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.RatingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The URL check: local and server lists, the URL cache, the rating server and the block levels. */
@RunWith(CoreTestRunner.class)
public class WtpUrlCheckerImplTest {
    private Context context;
    private RatingServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the Application of a new process hands its context to AppConfig (one process here runs many)
        AppConfig.init(context);
        new Device().enrol();
        PcSettings settings = new PcSettings(context);
        settings.setWrsEnabled(true);
        settings.setWrsLevel(1);
        server = new RatingServer(18090).rate("malware.example", 93, 20, 3).rate("good.example", 7, 91, 0)
                .rate("edge.example", 7, 65, 1).rate("above.example", 7, 66, 0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private UrlResult check(WtpUrlCheckerImpl checker, String url, boolean blocked) {
        UrlResult result = new UrlResult();
        assertEquals(url, blocked, checker.shouldBlock(url, "80", "false", result, url));
        return result;
    }

    @Test
    public void listedUrlsAndRatingsUpToTheLevelsScoreAreBlocked() {
        new WrsBlackList(context).addUrl("listed.example/*", "test");
        WtpUrlCheckerImpl checker = new WtpUrlCheckerImpl(context);

        assertEquals(2, check(checker, "listed.example/page", true).blockedType);
        // level 1 blocks scores up to 65
        UrlResult low = check(checker, "edge.example/x?y=1", true);
        assertEquals(0, low.blockedType);
        assertEquals(7, low.type);
        assertEquals(1, low.risk);
        check(checker, "above.example/", false);

        assertEquals(2, server.requests.size());
        assertEquals("edge.example", RatingServer.host(server.requests.get(0)));
        assertTrue(server.requests.get(0).query.contains("path=%2Fx%3Fy%3D1"));

        // a new checker takes the ratings from the URL cache provider, without asking the server
        UrlResult cached = check(new WtpUrlCheckerImpl(context), "edge.example/x?y=1", true);
        assertTrue(cached.cacheHit);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void unratedUrlPassesAndIsAskedAboutAgain() {
        WtpUrlCheckerImpl checker = new WtpUrlCheckerImpl(context);
        UrlResult unrated = check(checker, "unknown.example/", false);
        assertFalse(unrated.checked);
        check(checker, "unknown.example/", false);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void serverListsFromThePolicyComeBeforeTheRating() {
        context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit()
                .putBoolean("WTPServerEnabled", true).putInt("WTPServerProtectLevel", 0)
                .putString("WTPServerBlockList", "good.example/* other.example/*")
                .putString("WTPServerApprovedList", "malware.example/*").commit();
        WtpDominator.update(context);
        WtpUrlCheckerImpl checker = new WtpUrlCheckerImpl(context);

        assertEquals(5, check(checker, "good.example/a", true).blockedType);
        check(checker, "malware.example/a", false);
        // the server's protect level 0 blocks only scores up to 50, the local level 1 up to 65
        check(checker, "edge.example/", true);
        assertEquals(1, server.requests.size());

        context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit()
                .putBoolean("WTPServerEnabled", false).commit();
        WtpDominator.update(context);
        check(new WtpUrlCheckerImpl(context), "good.example/a", false);
    }

    @Test
    public void parentalControlBlocksItsCategoriesBeforeTheReputation() {
        new PcSettings(context).setPcEnabled(true);
        context.getSharedPreferences("wtppc_preference", Context.MODE_PRIVATE).edit().putInt("pclevel", 0).commit();
        UrlResult result = new UrlResult();
        result.type = 3;
        result.score = 90;
        assertTrue(new WtpBlockCheckerImpl().check(result));
        assertEquals(1, result.blockedType);
        result = new UrlResult();
        result.type = 8;
        result.score = 90;
        assertFalse(new WtpBlockCheckerImpl().check(result));
    }
}
