/*
 * Declares the queries that return cursors over phone contacts, the call log, the SMS inbox and
 * blocked records. Each query has a read method that turns the cursor's current row into a contact
 * object. lookupContactName and getDisplayNameOrUnknown turn a number into a name.
 */
package com.pelsavio.tmmssuite.antispam.contact;

import android.database.Cursor;

import com.pelsavio.tmmssuite.antispam.db.DbWrapper;

/** *
* ContactOper defines all operations related with contacts list, sms, call log info.
*/
public interface ContactOper {
    public Cursor queryPhoneContacts();
    
    public LabeledContact readContact(Cursor cursor);
    
    public Cursor queryCallLog();
    
    public RecentContact readCallLog(Cursor cursor);
    
    public String lookupContactName(String number);
    
    public Cursor querySmsInbox();
    
    public MessageContact readMessage(Cursor cursor);
    
    public BlockedContact readBlockRecord(Cursor cursor);
    
    public String getDisplayNameOrUnknown(String number);
    
    public Cursor queryBlockedRecords(DbWrapper dbWarpper);
}
