package com.pelsavio.tmmssuite.antispam.service;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.antispam.policy.PolicyCheckerImpl;
import com.pelsavio.tmmssuite.antispam.model.CallRecord;
import com.pelsavio.tmmssuite.antispam.telephony.MmsOper;
import com.pelsavio.tmmssuite.antispam.telephony.MmsOper.MmsRecord;
import com.pelsavio.tmmssuite.antispam.telephony.MmsOperImpl;
import com.pelsavio.tmmssuite.antispam.telephony.SMSOper;
import com.pelsavio.tmmssuite.antispam.telephony.SMSOperImpl;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Watches for MMS changes and screens only the first unread MMS returned by the provider. The
 * block and server flags are static and are set by AntiSpamServiceControl.
 */
public class MyMMSContentObserver extends ContentObserver {
	private static final String LOG_TAG = LogTagUtil.getLogTag(MyMMSContentObserver.class);
    public static long lastMmsTime = 0;

	private static boolean blockEnabled = false;
	private static boolean serverFilteringEnabled = false;

    private Context context = null;
    private MmsOper mmsProvider = null;
    private SMSOper smsOper = null;
    private ContactDao dbOper = null;
	private PolicyCheckerImpl policyChecker = null;
	private CallSmsSettings settings = null;

	public MyMMSContentObserver(Context c, Handler handler) {
        super(handler);
        Log.d(LOG_TAG, "MyMMSContentObserver()\n");

        this.context = c;
        this.smsOper = new SMSOperImpl(this.context);
        this.mmsProvider = new MmsOperImpl(this.context);
        this.dbOper = DBOperImpl.getInstance();
        this.policyChecker = new PolicyCheckerImpl(dbOper, c);
        this.settings = new CallSmsSettings(c);
    }

	public static void setBlockEnabled(boolean enable) {
    	MyMMSContentObserver.blockEnabled = enable;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

		// onChange can fire before the app context is set. Nothing can be checked until it is.
		if (AppConfig.getContext() == null) {
			return;
		}

        if (LicenseStatus.isLicenseExpired(AppConfig.getContext())) {
            Log.d(LOG_TAG, "MyMMSContentObserver.onChange License expired!");
            LicenseStatus.startProtectionServices(AppConfig.getContext());
            return;
        }

        Log.d(LOG_TAG, "MyMMSContentObserver-onChange()");

        ArrayList<MmsOper.MmsRecord> mmsList = new ArrayList<MmsOper.MmsRecord>();
        boolean serverPolicyFirst = !LockOption.isLockOptionEnabled();
        if (this.mmsProvider.loadUnreadMms(mmsList)) {
            // only the first unread message is examined
            Iterator<MmsRecord> iterator = mmsList.iterator();
            if (iterator.hasNext()) {
                MmsRecord mms = iterator.next();
                // MMS without any address are skipped, because both handlers key on
                // addresses.get(0).
                if (null != mms.addresses && mms.addresses.size() != 0) {
                    Log.d(LOG_TAG, "\n\nCapture one unread MMS message - \n");
                    Log.d(LOG_TAG, "MMS ID = " + String.valueOf(mms.id));
                    Log.d(LOG_TAG, "MMS From = " + mms.addresses.get(0));
                    Log.d(LOG_TAG, "MMS Date = " + mms.date.toString());
                    Log.d(LOG_TAG, "\n");

					// Both the server and local checks run only while server filtering is enabled.
					// A result of 1 or 2 from the first check skips the second.
					if (serverFilteringEnabled) {
						if(serverPolicyFirst) {
							int result = handleServerMms(mms);
							if (result != 1 && result != 2) {
								handleLocalMms(mms);
							}
						} else {
							int result = handleLocalMms(mms);
							if (result != 1 && result != 2) {
								handleServerMms(mms);
							}
						}
					}
                }
            }
        }
    }

    /**
     * Returns 2 when the sender is not blocked and the WAP push option is 2, otherwise 0. A
     * blocked MMS is recorded and deleted, and 1 is returned for it. The record is typed 2 for
     * option 2 and 0 otherwise.
     */
    private int handleServerMms(MmsRecord mms) {
        if (null != mms.addresses && mms.addresses.size() > 0) {
            String address = mms.addresses.get(0);

            if (ServerMsgFilteringPolicy.isWapPushBlocked(address)) {
                Contact contact = new Contact(address, "");
                int blockType = 0;
                if (ServerMsgFilteringPolicy.getWapPushOption() == 2) {
                    blockType = 2;
                }
                addMmsRecord(mms, address, contact.name, blockType);
                if (this.mmsProvider.deleteMms(mms.id)) {
                    Log.d(LOG_TAG, "the above message - " + String.valueOf(mms.id) + " has been deleted.\n");
                }
                SmsRecordNotifier.showUnreadSmsNotification(context, 1);
                return 1;
            } else if (ServerMsgFilteringPolicy.getWapPushOption() == 2) {
                return 2;
            }
        }

        return 0;
    }

	/**
	 * lastMmsTime makes a message be checked only once. For example, with lastMmsTime = 1000, an
	 * MMS dated 1000 is skipped and one dated 1001 is checked, after which lastMmsTime becomes
	 * 1001. It also requires a nonzero block type. Callers must ensure addresses is non-empty.
	 */
	private int handleLocalMms(MmsRecord mms) {
		long mmsTime = mms.date.getTime();
		String address = mms.addresses.get(0);

        if (mmsTime > lastMmsTime && settings.getBlockSmsType() != 0) {
            // The timestamp is advanced before the check, so a failed or non-blocking check is not
            // repeated on the next onChange.
            lastMmsTime = mmsTime;
            StringBuffer contactName = new StringBuffer();
            Contact contact = new Contact(address, "");
            int result = policyChecker.checkSms(contact, contactName);
            Log.d(LOG_TAG, "the check return type is " + String.valueOf(result) + "\n");
            if (result == 1) {
                if (settings.getBlockSmsAction() == 0) {
                    Log.d(LOG_TAG, "the above message has been blocked - DeclineMessage.\n");
                    addMmsRecord(mms, address, contactName.toString(), settings.getBlockSmsType());
                    if (this.mmsProvider.deleteMms(mms.id)) {
                        Log.d(LOG_TAG, "the above message - " + String.valueOf(mms.id) + " has been deleted.\n");
                    }
                } else if (settings.getBlockSmsAction() == 1) {
                    Log.d(LOG_TAG, "the above message has been blocked - DeclineMessage.\n");
                    // Action 1 swaps the subject for a fixed placeholder before the record is
                    // written.
                    mms.subject = context.getString(R.string.no_log_mms_subject);
                    addMmsRecord(mms, address, contactName.toString(), settings.getBlockSmsType());
                    if (this.mmsProvider.deleteMms(mms.id)) {
                        Log.d(LOG_TAG, "the above message - " + String.valueOf(mms.id) + " has been deleted.\n");
                    }
                } else if (settings.getBlockSmsAction() == 2) {
                    Log.d(LOG_TAG, "the above message has been blocked - DeclineAndReply.\n");
                    addMmsRecord(mms, address, contactName.toString(), settings.getBlockSmsType());
                    if (this.mmsProvider.deleteMms(mms.id)) {
                        Log.d(LOG_TAG, "the above message - " + String.valueOf(mms.id) + " has been deleted.\n");
                    }
                    // The reply goes out after the record and the delete. Unlike the SMS path, no
                    // reply-suffix check is done here.
                    this.smsOper.sendReplyMessage(address, 0);
                }
                SmsRecordNotifier.showUnreadSmsNotification(context, 1);
            }

            return result;
        }

		return 0;
	}

    /**
     * The MMS id is stored in the timestamp field and fixed placeholder strings go in number/content.
     * Only the contact fields carry the real sender. Empty strings leave the contact defaults, and
     * the address and contact name must be non-null.
     */
    private boolean addMmsRecord(MmsRecord mms, String address, String contactName, int blockType) {
        boolean bRet = false;
        CallRecord call = new CallRecord();

        call.timestamp = mms.id;
        call.isRead = false;
        call.number = context.getString(R.string.no_log_mms_subject);
        call.content = context.getString(R.string.no_content_msg);

        call.blockInfo.blockType = blockType;
        call.blockInfo.blockTime = new Date();

        if (address.length() > 0) {
            call.contact.number = address;
        }

        if (contactName.length() > 0) {
            call.contact.name = contactName;

        }

        boolean bRes = dbOper.addMmsRecord(call);
        if (bRes == true) {
            bRet = true;
            Log.d(LOG_TAG, " - Add Mms Record - " + contactName + " - " + address);
        }

        return bRet;
    }

	public static void setServerFilteringEnabled(boolean enable) {
		MyMMSContentObserver.serverFilteringEnabled = enable;
	}
}
