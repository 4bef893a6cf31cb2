/*
 * Decides for an incoming call or message whether it is blocked, using the settings for block type
 * and list mode plus the black and white lists in the ContactDao. The check methods return 1 for
 * block and 2 for allow, as the anti-annoy log lines name them. checkCall and checkSms return 0
 * when no list rule applies. The anti-annoy checks treat a number as annoying only when it is on
 * neither list for its channel and lookupContactName finds no name for it; SMS bodies are then
 * also matched against keywords.
 */
package com.pelsavio.tmmssuite.antispam.policy;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.contact.ContactOper;
import com.pelsavio.tmmssuite.antispam.contact.ContactOperImpl;
import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.ArrayList;
import java.util.List;

public class PolicyCheckerImpl {
    private static final String LOG_TAG = LogTagUtil
            .getLogTag(PolicyCheckerImpl.class);

    private ContactDao antispamDb = null;
    private ContactOper contactOper = null;
    private Context context = null;
    /**
     * Settings getters are called on every check rather than cached in this class.
     */
    private CallSmsSettings settings;

    public PolicyCheckerImpl(ContactDao db, Context context) {
        this.antispamDb = db;
        // The contact lookup helper and the settings are built from the same context passed in.
        this.contactOper = new ContactOperImpl(context);
        this.context = context;
        this.settings = new CallSmsSettings(context);

    }

    /**
     * True only when the whitelist exception setting is on and the number is null or equals the
     * configured unknown-number text; for example a null number with the setting on gives true,
     * while 555 gives false.
     */
    public boolean isExemptUnknownNumber(Contact contact, boolean whiteListException) {
        return (contact.number == null || contact.number.equals(AppConfig.getUnknownNumberText())) && whiteListException == true;
    }

    public int checkCall(Contact contact, StringBuffer name) {
        Log.d(LOG_TAG, "CheckCall, ps.blocktype = "
                + settings.getBlockPhoneType());

        int retVal = 0;
        // Block type 0 skips all list checks and returns 0.
        if (settings.getBlockPhoneType() != 0) {
            // Mode 3 checks only the black list: a listed contact returns 1 with its name
            // appended, and any other contact returns 0 rather than 2.
            if (settings.getBlockPhoneList() == 3) {
                if (antispamDb.isCallBlacklisted(contact)) {
                    retVal = 1;
                    name.append(contact.name);
                }
            } else if (settings.getBlockPhoneList() == 2
                    || settings.getBlockPhoneList() == 5) {
                // In list mode 5 a call without a usable number returns 2 right away
                boolean isUnknown = (settings.getBlockPhoneList() == 5);
                if (isUnknown) {
                    if (contact.number == null
                            || contact.number.length() == 0
                            || contact.number.equals(context
                                    .getString(R.string.unknow_number))) {
                        retVal = 2;
                        return retVal;
                    }
                }
                
                // Modes 2 and 5 block any number that is neither exempted nor white-listed; for
                // example mode 2 with number 12345 not on the white list returns 1.
                if (isExemptUnknownNumber(contact, settings.isWhiteListException())) {
                    retVal = 2;
                } else if (antispamDb.isCallWhitelisted(contact)) {
                    retVal = 2;
                } else {
                    retVal = 1;
                }
            }
        }
        return retVal;
    }

    public int checkSms(Contact contact, StringBuffer name) {
        // Unlike checkCall, SMS checks run only for block type exactly 1, and unknown numbers get
        // no special case.
        if (settings.getBlockSmsType() == 1) {
            if (settings.getBlockSmsList() == 3) {
                if (antispamDb.isSmsBlacklisted(contact)) {
                    name.append(contact.name);
                    return 1;
                }
            } else if (settings.getBlockSmsList() == 2) {
                if (antispamDb.isSmsWhitelisted(contact))
                    return 2;
                else
                    return 1;
            }

        }
        return 0;
    }

    public int checkNumber(String number) {
        // Returns 2 when anti-annoy is off or the number is not an annoy number; otherwise
        // returns 1.
        if (!settings.isAntiAnnoyPhone() || !isCallAnnoyNumber(settings.getBlockPhoneType(), number))
            return 2;
        else
            return 1;
    }

    public int checkAntiAnnoy(String number, String body) {
        if (settings.isAntiAnnoySms()) {
            Log.d(LOG_TAG, "the Anti-Annoy is enabled.");

            if (isSmsAnnoyNumber(settings.getBlockSmsType(), number)) {
                Log.d(LOG_TAG, "the " + number + " is unknown number.");

                // Keywords are stored as one string separated by semicolons; each is lower-cased
                // and trimmed, empty ones are skipped, and any substring match in the lower-cased
                // body blocks. For example keywords Loan; WIN and body You WIN now give win, a
                // match, so 1.
                String keywords[] = settings.getKeyword().split(";");
                List<String> listKeyword = new ArrayList<String>();

                for (String str : keywords) {
                    listKeyword.add(str);
                }

                // check if the sms content has annoy keyword
                int size = listKeyword.size();
                String s = body.toLowerCase();
                Log.d(LOG_TAG, "str = " + s);
                Log.d(LOG_TAG, "size = " + String.valueOf(size));

                for (int i = 0; i < size; i++) {
                    String keyword = listKeyword.get(i).toLowerCase().trim();
                    if (keyword.length() > 0) {
                        if (s.contains(keyword)) {
                            Log.d(LOG_TAG, "Anti-Annoy - Block.");
                            return 1;
                        }
                    }
                }
            }
        }

        Log.d(LOG_TAG, "Anti-Annoy - Allow.");
        return 2;
    }

    private boolean isSmsAnnoyNumber(int blocktype, String number) {
        boolean isAnnoyNumber = false;

        Log.d(LOG_TAG, "start CheckSmsAnnoyNumber!");

        // The black list is checked before the white list, and lookupContactName runs only for
        // numbers on neither, so a black-listed number is never an annoy number.
        Contact contact = new Contact(number, "");
        if (antispamDb.isSmsBlacklisted(contact)) {
            Log.d(LOG_TAG,
                    "not a annoy number!(unkonw people in sms blacklist)");
        } else if (antispamDb.isSmsWhitelisted(contact)) {
            Log.d(LOG_TAG,
                    "not a annoy number!(unkonw people in sms whitelist)");
        } else if (contactOper.lookupContactName(number) == null) {
            isAnnoyNumber = true;
        }

        return isAnnoyNumber;
    }

    /**
     * Same order as isSmsAnnoyNumber, but checked against the call lists.
     */
    private boolean isCallAnnoyNumber(int blocktype, String number) {
        boolean isAnnoyNumber = false;

        Log.d(LOG_TAG, "start CheckCallAnnoyNumber!");

        Contact contact = new Contact(number, "");
        if (antispamDb.isCallBlacklisted(contact)) {
            Log.d(LOG_TAG,
                    "not a annoy number!(unkonw people in call blacklist)");
        } else if (antispamDb.isCallWhitelisted(contact)) {
            Log.d(LOG_TAG,
                    "not a annoy number!(unkonw people in call whitelist)");
        } else if (contactOper.lookupContactName(number) == null) {
            isAnnoyNumber = true;
        }

        return isAnnoyNumber;
    }

}
