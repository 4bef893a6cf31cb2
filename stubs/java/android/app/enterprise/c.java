/*
 * Stand-in for the Samsung Knox SDK's account policy (obfuscated as android.app.enterprise.c):
 * for each account type, the accounts that may and may not be added in a container.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class c {
    /** The account types a container supports. */
    private static final String[] ACCOUNT_TYPES = {"com.google", "com.android.exchange"};

    private final Map<String, List<String>> blackLists = new HashMap<String, List<String>>();
    private final Map<String, List<String>> whiteLists = new HashMap<String, List<String>>();

    public String[] a() {
        return ACCOUNT_TYPES.clone();
    }

    /** Clears the addition black list of an account type. */
    public synchronized boolean a(String type) {
        blackLists.remove(type);
        return true;
    }

    /** Clears the addition white list of an account type. */
    public synchronized boolean b(String type) {
        whiteLists.remove(type);
        return true;
    }

    public synchronized boolean a(String type, List<String> accounts) {
        return add(blackLists, type, accounts);
    }

    public synchronized boolean b(String type, List<String> accounts) {
        return add(whiteLists, type, accounts);
    }

    public synchronized List<String> getBlackList(String type) {
        List<String> list = blackLists.get(type);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    private static boolean add(Map<String, List<String>> lists, String type, List<String> accounts) {
        List<String> list = lists.get(type);
        if (list == null) {
            list = new ArrayList<String>();
            lists.put(type, list);
        }
        for (String account : accounts) {
            if (!list.contains(account)) {
                list.add(account);
            }
        }
        return true;
    }
}
