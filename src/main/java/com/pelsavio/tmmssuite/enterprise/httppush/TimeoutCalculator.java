/*
 * Works out the pacing of long-poll requests from their result codes. Each updateTimeouts call
 * passes the result code and a success flag to adjustInterval, which doubles the interval on error
 * codes up to a cap and resets it on 0 or 10, and then to adjustWaitTime, which moves waitTime by
 * halving the gap between minWaitTime and previousWaitTime. nextInterval is then set from the
 * interval, raised when interval plus total wait falls below the minimum total time. loadSettings
 * replaces the static limits, which are shared by all instances.
 */
package com.pelsavio.tmmssuite.enterprise.httppush;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class TimeoutCalculator
{
    private static final String LOG_TAG = "tmmssuite.TimeoutCalculator";

    private int interval = 5;
    private int nextInterval = 5;
    private int previousWaitTime = 1800;
    private int minWaitTime = 60;
    private int waitTime = 1800;
    private int totalWaitTime = 1980;

    /**
     * When true, the next updateTimeouts call clears it and changes nothing else.
     */
    private volatile boolean skipNextUpdate = false;

    /**
     * Static, so loadSettings changes these limits for every instance.
     */
    private static int minTotalTime = 300;
    private static int maxIntervalSeconds = 1800;

    public final int getNextInterval()
    {
        return this.nextInterval;
    }

    /**
     * Codes 4, 7, 12 and any code not listed leave the interval unchanged. Starting at 5 and
     * repeating code 2 gives 10, 20, 40 and so on up to 1280, then 1800.
     */
    private void adjustInterval(int resultCode, boolean success)
    {
        switch (resultCode)
        {
        case 0:
        case 10:
            if(success)
            {
                this.interval = 5;
            }
            else
            {
                this.interval = 600;
            }
            break;
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 8:
        case 11:
            // Comparing with half the cap keeps doubling from passing it, e.g. 1280 is not below
            // 900, so the interval becomes 1800 instead of 2560.
            if (this.interval < maxIntervalSeconds / 2)
            {
                this.interval *= 2;
            }
            else
            {
                this.interval = maxIntervalSeconds;
            }
            break;
        }
        Log.i(LOG_TAG, "LongHTTP interval: "+ this.interval);
    }

    public final int getTotalWaitTime()
    {
        return this.totalWaitTime;
    }

    public final int getWaitTime()
    {
        return this.waitTime;
    }

    /**
     * From the defaults, success with code 4 gives previousWaitTime 1800 and waitTime
     * 1800-(1800-60)/2 = 930; success with code 10 then gives minWaitTime 930 and waitTime
     * 930+(1800-930)/2 = 1365, with a total of 1545.
     */
    private void adjustWaitTime(int resultCode, boolean success)
    {
        if (success)
        {
            switch (resultCode)
            {
            case 4:
            case 5:
            case 7:
            case 8:
                if (this.waitTime > 60 && this.waitTime > this.minWaitTime)
                {
                    // If the wait time can be decreased, we should divide the
                    // range in half which is the distance of the previous wait
                    // time and the current wait time.
                    this.previousWaitTime = this.waitTime;
                    this.waitTime = this.previousWaitTime - (this.previousWaitTime - this.minWaitTime)/2;
                }
                break;
            case 10:
                if (this.waitTime < 1800 && this.waitTime < this.previousWaitTime)
                {
                    // If the wait time can be increased, we should divide the
                    // range in half which is the distance of the previous wait
                    // time and the current wait time.
                    this.minWaitTime = this.waitTime;
                    this.waitTime = this.minWaitTime + (this.previousWaitTime - this.minWaitTime)/2;
                }
                break;
            }
            this.totalWaitTime = this.waitTime + 180; // Add 3 minutes to the total wait time
        }
        else
        {
            // On failure waitTime becomes 180 and the total 240, while minWaitTime and
            // previousWaitTime keep their values.
            this.waitTime = 180;
            this.totalWaitTime = this.waitTime + 60;
        }
        Log.i(LOG_TAG, "LongHTTP wait time: "+ this.waitTime);
    }

    /**
     * A stored maximum of zero or less falls back to 1800; the minimum total time is taken as
     * stored.
     */
    public static void loadSettings(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(
                "TMMS_ENT_SETTINGS", Context.MODE_PRIVATE);

        minTotalTime = settings.getInt("Min_Total_Request_Time", 300);
        maxIntervalSeconds  = settings.getInt("Max_Interval_Request_Time", maxIntervalSeconds);
        if(maxIntervalSeconds <=0)
        {
            maxIntervalSeconds = 1800;
        }
    }

    /**
     * Returns false only when the update is skipped.
     */
    public boolean updateTimeouts(int resultCode,boolean succ)
    {
        if (this.skipNextUpdate)
        {
            this.skipNextUpdate = false;
            return false;
        }

        adjustInterval(resultCode, succ);
        adjustWaitTime(resultCode, succ);
        // From the defaults, a failure with code 2 gives interval 10 and total 240; 250 is below
        // 300, so nextInterval becomes 300-240 = 60. Code 0 never has its interval raised this
        // way.
        if (this.interval + this.totalWaitTime < minTotalTime 
            && resultCode != 0)
        {
            this.nextInterval = minTotalTime - this.totalWaitTime;
            
            Log.i(LOG_TAG, "LongHTTP wait interval is adjusted to : "
                    + this.interval);
        }
        else
        {
            this.nextInterval = this.interval;
        }
        return true;
    }
}
