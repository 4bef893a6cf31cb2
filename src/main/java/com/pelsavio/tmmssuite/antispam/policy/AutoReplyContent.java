/*
 * Holds the auto-reply message texts in a static list shared by every instance, together with
 * static SMS and phone reply indices. The first constructor call made while the list is empty
 * loads the indices and up to ten texts from the settings; later instances reuse what is already
 * loaded. The add, set and remove methods change the shared list, and save writes its whole
 * current content back to the settings.
 */
package com.pelsavio.tmmssuite.antispam.policy;

import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.ArrayList;

public class AutoReplyContent {
    private static final String LOG_TAG = LogTagUtil
            .getLogTag(AutoReplyContent.class);
    public static ArrayList<String> replies = new ArrayList<String>();
    public static int smsReplyIndex = 0;
    public static int phoneReplyIndex = 0;
    public final int maxReplies = 10;

    CallSmsSettings settings;

    public AutoReplyContent(CallSmsSettings settings) {
        this.settings = settings;

        // The reply list is shared, so it is loaded from the settings only once
        if (!replies.isEmpty()) {
            return;
        }
        
        smsReplyIndex = this.settings.getSmsIndex();
        phoneReplyIndex = this.settings.getPhoneIndex();
        if (smsReplyIndex == -1)
            smsReplyIndex = 0;
        if (phoneReplyIndex == -1)
            phoneReplyIndex = 0;

        String[] savedReplies = this.settings.getSmsContents();
        // Loading stops at the first missing entry, so saved texts a, null, c load only a.
        for (int i = 0; i < maxReplies; i++) {
            if (savedReplies == null || i >= savedReplies.length
                    || savedReplies[i] == null) {
                break;
            }
            replies.add(savedReplies[i]);
        }
    }

    public void addReply(String reply) {
        replies.add(reply);
    }

    public void setReply(String reply, int position) {
        replies.set(position, reply);

    }

    public void removeReply(int position) {
        replies.remove(position);
    }

    public boolean save() {
        if (replies != null) {
            String[] s = replies.toArray(new String[replies.size()]);
            settings.setSmsContents(s);
        }
        return true;
    }
}
