/*
 * Declares the storage contract for logged call and message records and for separate call and text
 * black and white lists of contacts. Query methods hand back a Cursor, and the methods that take a
 * Cursor build a record or Contact object from a row of it, so callers query first and then read.
 * Deletes, flag updates and table setup report success as a boolean. Adding or modifying a list
 * contact reports a Contact.Result2 value.
 */
package com.pelsavio.tmmssuite.antispam.db;

import android.database.Cursor;

import com.pelsavio.tmmssuite.antispam.model.BlockRecord;
import com.pelsavio.tmmssuite.antispam.model.CallRecord;
import com.pelsavio.tmmssuite.antispam.model.ContactRecord;
import com.pelsavio.tmmssuite.antispam.contact.Contact;

public interface ContactDao {
    /**
     * The record type differs by method: addCallRecord and readCallRecord use ContactRecord, the
     * Mms pair uses CallRecord and the Sms pair uses BlockRecord.
     */
    public boolean addCallRecord(ContactRecord record);
    
    public boolean addMmsRecord(CallRecord record);
    
    public boolean addSmsRecord(BlockRecord record);
    
    /**
     * Takes the new flag value first and the row id second; setSmsReadFlag uses the same order.
     */
    public boolean setCallReadFlag(boolean flag, int id);
    
    public Cursor queryMmsRecord(int id);

    public boolean delCallRecordById(int id);

    public boolean delMmsRecordById(int id);

    public boolean initTables(int nType);

    public boolean delSmsRecordById(int id);
    
    /**
     * Returns the number of rows in the named table, so 0 means the list is empty.
     */
    public int getRowCount(String tableName);
    
    public Cursor getCallBlackListCursor();
    
    public Cursor getTextWhiteListCursor();
    
    public boolean deleteTextBlackContact(Contact contact);
    
    public boolean deleteCallWhiteContact(Contact contact);
    
    public boolean deleteTextWhiteContact(Contact contact);
    
    public boolean deleteCallBlackContact(Contact contact);
    
    public boolean isCallWhitelisted(Contact contact);
    
    public boolean isCallBlacklisted(Contact contact);
    
    public boolean isSmsWhitelisted(Contact contact);
    
    public boolean isSmsBlacklisted(Contact contact);
    
    public boolean deleteAllCallWhiteContacts();

    public boolean delAllCallRecords();

    public boolean deleteAllTextWhiteContacts();

    public boolean delAllMmsRecords();

    public boolean delAllSmsRecords();

    public boolean isReady();

    public Cursor getTextBlackListCursor();
    
    public int countCalls();
    
    public int countSms();
    
    public Cursor getCallWhiteListCursor();
    
    public int countCallTotal();
    
    public int countSmsTotal();
    
    public Cursor queryCallRecords();
    
    public Cursor queryMessageRecords();
    
    public CallRecord readMmsRecord(Cursor cursorObj);
    
    public ContactRecord readCallRecord(Cursor cursorObj);
    
    public BlockRecord readSmsRecord(Cursor cursorObj);
    
    /**
     * Both cursor readers build a Contact, one named for black-list cursors and one for white-list
     * cursors, matching the four get...ListCursor methods.
     */
    public Contact blackContactFromCursor(Cursor cursorObj);

    public Contact whiteContactFromCursor(Cursor cursorObj);
    
    public Cursor querySmsRecord(int id);
    
    public boolean setSmsReadFlag(boolean flag,int id);
    
    public boolean deleteAllCallBlackContacts();
    
    /**
     * The add and modify methods report the outcome as a Contact.Result2 value.
     */
    public Contact.Result2 addCallBlackContact(Contact contact);

    /**
     * Takes two Contact arguments, the first named server and the second client; the other three
     * modify methods follow the same two-contact form.
     */
    public Contact.Result2 modifyCallBlackContact(Contact server, Contact client);

    Contact.Result2 addCallWhiteContact(Contact server);

    Contact.Result2 addTextWhiteContact(Contact server);

    Contact.Result2 addTextBlackContact(Contact server);

    Contact.Result2 modifyTextWhiteContact(Contact server, Contact remote);

    Contact.Result2 modifyCallWhiteContact(Contact server, Contact remote);

    Contact.Result2 modifyTextBlackContact(Contact server, Contact remote);
    
    public  boolean deleteAllTextBlackContacts();

    public Contact.Result2 addToBlacklist(Contact contact);
}
