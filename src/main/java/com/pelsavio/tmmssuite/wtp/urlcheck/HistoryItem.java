package com.pelsavio.tmmssuite.wtp.urlcheck;

/**
 * The result of checking one URL, as cached, logged and posted. type is the block type when the
 * URL is blocked (0 web reputation, 1 parental control, 2 blocked list, 3 parental control blocked
 * list) and -1 when it is not; state is the URL list that matched (0 and 1 approved, 2 and 3
 * blocked, 10 and 12 the server's approved and blocked lists) or -1.
 */
public class HistoryItem {
    public String packageName;
    public String appInfo;
    public String source;
    public int state = -1;
    public int type = -1;
    public int category = -1;
    public int level = -1;
    public int score = -1;
    public int wildcardLevel = -1;
    public long ttl = 0;
    public int ip = 0;
    public int port = 80;
    public int pathDepth = -1;
    public long timestamp = 0;
    public String pathSuffix = "";
    public boolean updated = false;

    public boolean isBlocked() {
        return type >= 0;
    }

    public static HistoryItem createDefault() {
        return new HistoryItem();
    }

    @Override
    public String toString() {
        return "HistoryItem[pkg=" + packageName + ", source=" + source + ", state=" + state + ", type=" + type
                + ", category=" + category + ", level=" + level + ", score=" + score + ", wildcard=" + wildcardLevel
                + ", ttl=" + ttl + ", port=" + port + ", depth=" + pathDepth + "]";
    }
}
