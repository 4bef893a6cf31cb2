/*
 * Receives ordered SMS broadcasts and decides, for each sender, whether the message is blocked,
 * then aborts the broadcast only when every sender was blocked. PDUs are merged per sender. When
 * the block SMS type is 1, each message passes through server and local policy checks, in an order
 * set by the lock option, and then through the anti-annoy check. Check results use 1 for blocked
 * and final, 2 for final but not blocked, and anything else to fall through to the next check. A
 * blocked message is written as a BlockRecord and raises an unread notification before the abort
 * decision. Unordered broadcasts are ignored, and an expired license starts the protection
 * services instead of filtering.
 */
package com.pelsavio.tmmssuite.antispam.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.contact.ContactOper;
import com.pelsavio.tmmssuite.antispam.contact.ContactOperImpl;
import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.antispam.policy.PolicyCheckerImpl;
import com.pelsavio.tmmssuite.antispam.model.BlockRecord;
import com.pelsavio.tmmssuite.antispam.telephony.SMSOper;
import com.pelsavio.tmmssuite.antispam.telephony.SMSOperImpl;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessageBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = LogTagUtil.getLogTag(MessageBroadcastReceiver.class);
    public static long lastMessageTime = 0;

    private Context context = null;
    private SMSOper smsOper = null;
    private ContactOper contactOper = null;
    private ContactDao dbOper = null;
    private CallSmsSettings settings = null;
    private PolicyCheckerImpl policyChecker = null;

    /**
     * Helpers are built once per receiver instance. dbOper is the shared DBOperImpl instance,
     * which the policy checker also uses.
     */
    public MessageBroadcastReceiver(Context context) {
        Log.d(TAG, "Message blocker construct!");

        this.context = context;
        this.smsOper = new SMSOperImpl(this.context);
        this.contactOper = new ContactOperImpl(this.context);
        this.dbOper = DBOperImpl.getInstance();
        this.policyChecker = new PolicyCheckerImpl(dbOper, context);
        this.settings = new CallSmsSettings(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Receive new Message broadcast, isOrdered: " + isOrderedBroadcast());

        // Only an ordered broadcast can be aborted, so unordered ones skip all checks.
        if (isOrderedBroadcast()) {
            if (!LicenseStatus.isLicenseExpired(AppConfig.getContext())) {
                Map<String, String> messages = extractMessages(intent);
                // count is the number of distinct senders, not the number of PDUs, because a
                // multipart message from one sender becomes one entry.
                final int count = messages.size();
                if (count > 1) {
                    Log.e(TAG, "Receive more than one SMS at the same time! " + count);
                }

                // Each entry starts at 2, and only 1 counts as blocked when tallying.
                final int results[] = new int[count];
                // The index starts at -1 and is raised before any continue, so results[i] always
                // matches the current sender.
                int i = -1;
                // One record object is reused for every sender. Body and address are reassigned on
                // each pass.
                SMSOper.SmsRecord sms = new SMSOper.SmsRecord();
                // With the lock option off, server policy runs first. With it on, local policy
                // runs first.
                boolean serverPolicyFirst = !LockOption.isLockOptionEnabled();
                for (String sender : messages.keySet()) {
                    String body = messages.get(sender);
                    ++i;
                    results[i] = 2;
                    Log.d(TAG, "SMS details: " + sender + " " + body);

                    // handle with local policy and server policy
                    sms.body = body;
                    sms.address = sender;
                    // Policy checks run only for block SMS type 1. Otherwise the message goes
                    // straight to the anti-annoy check.
                    if (settings.getBlockSmsType() == 1) {
                        int result;
                        if (serverPolicyFirst) {
                            result = checkServerPolicy(sms);
                            // A result of 1 or 2 is final for this message. The remaining checks
                            // are skipped by moving on to the next sender.
                            if (result == 1 || result == 2) {
                                results[i] = result;
                                continue;
                            }

                            result = checkLocalPolicy(sms);
                            if (result == 1 || result == 2) {
                                results[i] = result;
                                continue;
                            }
                        } else {
                            result = checkLocalPolicy(sms);
                            if (result == 1 || result == 2) {
                                results[i] = result;
                                continue;
                            }

                            result = checkServerPolicy(sms);
                            if (result == 1 || result == 2) {
                                results[i] = result;
                                continue;
                            }
                        }
                    }

                    // handle with annoy filter settings
                    if (settings.isAntiAnnoySms()) {
                        // This is reached only while results[i] still holds 2, and the anti-annoy
                        // result replaces that value.
                        Log.d(TAG, "Start to check Anti-Annoy SMS\n");
                        results[i] = policyChecker.checkAntiAnnoy(sms.address, sms.body);
                        if (1 == results[i]) {
                            Log.d(TAG, "the above message has been blocked - Anti-Annoy.\n");
                            sms.person = AppConfig.getUnknownContactText();
                            // When "no_annoy_block_log" is true, the record is still written with
                            // type 4, but its body is cleared and the sender is shown as a generic
                            // title.
                            boolean birlBlockLog = context.getSharedPreferences(
                                    "share_preference",
                                    Context.MODE_PRIVATE).getBoolean(
                                    "no_annoy_block_log", false);
                            if (birlBlockLog) {
                                sms.body = "";
                                sms.person = context
                                        .getString(R.string.no_log_text_annoy_title);
                            }
                            addSmsRecord(sms, 4);
                            SmsRecordNotifier.showUnreadSmsNotification(context, 1);
                        }
                    }
                }

                // Only entries equal to 1 count as blocked, so results of 2 or 0 leave the message
                // delivered.
                int blockCount = 0;
                for (int result : results) {
                    if (1 == result) {
                        blockCount++;
                    }
                }

                if (blockCount != 0) {
                    // Example: three senders with two blocked gives count 3 and blockCount 2, so
                    // nothing is aborted and all three messages go on to other receivers. Block
                    // records and notifications for the two were already written by then.
                    if (blockCount == count) {
                        abortBroadcast();
                    } else {
                        Log.e(TAG, " " + count + " " + blockCount + " !!");
                        Log.e(TAG, "Won't do block for reduce false positive!");
                    }
                }

            } else {
                // With an expired license, no message is checked or blocked.
                LicenseStatus.startProtectionServices(AppConfig.getContext());
                Log.d(TAG, "MessageBroadcastReceiver License expired!");
            }
        }

    }

    /**
     * Groups PDU bodies by originating address, appending bodies from the same address in PDU
     * order. A null address is stored under "". The result is an empty map when the intent has no
     * extras or no "pdus" entry. HashMap iteration does not keep arrival order.
     */
    private static Map<String,String> extractMessages(Intent intent) {
        Map<String,String> msgs = new HashMap<String,String>();
        Bundle bundle = intent.getExtras();
        SmsMessage[] msg = null;
        String info;

        if (null != bundle && bundle.containsKey("pdus")) {
            final Object[] pdus = (Object[]) bundle.get("pdus");

            if (null != pdus) {
                int num = pdus.length;
                msg = new SmsMessage[num];
                for (int i = 0; i < num; i++) {
                    msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                    String msgAddress = msg[i].getOriginatingAddress();
                    if (null == msgAddress) {
                        Log.w(TAG, "Empty msgAddress!!");
                        msgAddress = "";
                    }

                    info = msgs.get(msgAddress);

                    if (null == info) {
                        msgs.put(msgAddress, msg[i].getMessageBody());
                    } else {
                        info = info + msg[i].getMessageBody();
                        msgs.put(msgAddress, info);
                    }
                }
            }
        }

        return msgs;
    }

    /**
     * Address and person are copied only when non-empty, and option becomes the stored block type.
     * Returns whatever the DAO reports.
     */
    private boolean addSmsRecord(SMSOper.SmsRecord sms, int option) {
        boolean bRet = false;

        BlockRecord r = new BlockRecord();
        r.content = sms.body;
        r.blockInfo.blockType = option;
        r.blockInfo.blockTime = new Date();

        if (null != sms.address && sms.address.length() > 0) {
            r.contact.number = sms.address;
        }

        if (null != sms.person && sms.person.length() > 0) {
            r.contact.name = sms.person;

        }

        bRet = dbOper.addSmsRecord(r);
        if (bRet == true) {
            Log.d(TAG, " - Add Sms Record - " + r.contact.name + " - " + r.contact.number);
        }

        return bRet;
    }

    /**
     * Compares the tail of the body with SMSOperImpl.replyString, ignoring case. A body shorter
     * than that string returns false before any substring is taken.
     */
    private boolean endsWithSmsSuffix(String body) {
        boolean bRet = false;

        int len = SMSOperImpl.replyString.length();
        int len2 = body.length();
        if (len2 < len) {
            return bRet;
        }

        String sub = body.substring(len2 - len, len2);
        if (sub.equalsIgnoreCase(SMSOperImpl.replyString)) {
            bRet = true;
        } else {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Returns 0 for an empty address. A blocked sender is logged with record type 3 for option 1,
     * 2 for option 2 and 0 otherwise, and the method returns 1. An unblocked sender under option 2
     * returns 2, which ends checking for that message and skips the anti-annoy check.
     */
    private int checkServerPolicy(SMSOper.SmsRecord sms) {
        if (null == sms.address || sms.address.length() <= 0) {
            return 0;
        }

        if (ServerMsgFilteringPolicy.isSmsBlocked(sms.address)) {
            sms.person = contactOper.getDisplayNameOrUnknown(sms.address);
            int blockType = 2;
            if (ServerMsgFilteringPolicy.getSmsOption() == 1) {
                blockType = 3;
            } else if (ServerMsgFilteringPolicy.getSmsOption() != 2) {
                blockType = 0;
            }
            addSmsRecord(sms, blockType);
            SmsRecordNotifier.showUnreadSmsNotification(context, 1);

            return 1;
        } else if (ServerMsgFilteringPolicy.getSmsOption() == 2) {
            return 2;
        }

        return 0;
    }

    /**
     * Returns the checker's result unchanged. Only a result of 1 writes a record. The name filled
     * in by the checker overrides the display name when it is non-empty.
     */
    private int checkLocalPolicy(SMSOper.SmsRecord sms) {
        if (null == sms.address || sms.address.length() <= 0) {
            return 0;
        }

        StringBuffer contactName = new StringBuffer();
        Contact contact = new Contact(sms.address, "");
        int result = policyChecker.checkSms(contact, contactName);
        Log.w(TAG, "Check sms by local setting result is:" + String.valueOf(result));
        if (result == 1) {
            sms.person = contactOper.getDisplayNameOrUnknown(sms.address);
            if (contactName.toString().length() > 0) {
                sms.person = contactName.toString();
            }
            // Action 0 keeps the full content, action 1 hides the body and sender, and action 2
            // also sends a reply.
            if (settings.getBlockSmsAction() == 0) {
                Log.d(TAG, "the above message has been blocked - DeclineMessage.\n");
            } else if (settings.getBlockSmsAction() == 1) {
                sms.body = "";
                sms.person = this.context.getString(R.string.no_log_text_title);
                Log.d(TAG, "the above message has been blocked - DeclineMessage.\n");
            } else if (settings.getBlockSmsAction() == 2) {
                Log.d(TAG, "the above message has been blocked - DeclineAndReply.\n");
                // A message that already ends with the reply text gets no reply, so two phones
                // that both auto-reply do not keep answering each other.
                if (!endsWithSmsSuffix(sms.body)) {
                    this.smsOper.sendReplyMessage(sms.address, 0);
                }
            }

            // On the calls shown, the block SMS type is 1, so the record is stored with type 1.
            addSmsRecord(sms, settings.getBlockSmsType());
            SmsRecordNotifier.showUnreadSmsNotification(context, 1);
        }

        return result;
    }
}
