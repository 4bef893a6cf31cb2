package com.pelsavio.tmmssuite.antispam.db;

import android.database.Cursor;

import com.pelsavio.tmmssuite.antispam.model.BlockRecord;
import com.pelsavio.tmmssuite.antispam.model.CallRecord;
import com.pelsavio.tmmssuite.antispam.model.ContactRecord;
import com.pelsavio.tmmssuite.antispam.contact.Contact;

/**
 * Only the signatures are fixed here; callers rely on the boolean results for success and on the
 * returned cursors, which they must close.
 */
public interface ContactDao {
    public boolean addCallRecord(ContactRecord record);
    
    public boolean addSmsRecord(CallRecord record);
    
    public boolean addContactRecord(BlockRecord record);
    
    public boolean setFlag(boolean bFlagValue, int avoidSmsMsgID);
    
    /**
     * Returns a cursor over the row whose id matches, or whatever the implementation yields when
     * none matches.
     */
    public Cursor queryByID(int avoidSmsMsgID);

    public boolean deleteRecord(int id);

    public boolean deleteCallRecord(int id);

    public boolean deleteSmsRecord(int id);

    public boolean deleteBlockRecord(int id);
    
    /**
     * Returns the number of stored rows holding this number, so 0 means the number is not listed.
     */
    public int countByNumber(String usernumber);
    
    public Cursor queryAll();
    
    public Cursor queryCount();
    
    public boolean isAllowedContact(Contact contact);
    
    public boolean isUnknownContact(Contact contact);
    
    public boolean isWhitelistedContact(Contact contact);
    
    public boolean isBlockedContact(Contact contact);
    
    public boolean isCallWhitelisted(Contact contact);
    
    public boolean isCallBlacklisted(Contact contact);
    
    public boolean isSmsWhitelisted(Contact contact);
    
    public boolean isSmsBlacklisted(Contact contact);
    
    public boolean isEnabled();

    public boolean isLoaded();

    public boolean isClosed();

    public boolean isValid();

    public boolean isPending();

    public boolean isReady();

    public Cursor queryCallBlacklist();
    
    public int countCallBlacklist();
    
    public int countSmsBlacklist();
    
    public Cursor queryCallWhitelist();
    
    public int countCallWhitelist();
    
    public int countSmsWhitelist();
    
    public Cursor queryAllRecord();
    
    public Cursor queryUnreadRecord();
    
    /**
     * Each read method converts the current row of a cursor into a model object; the cursor must
     * already be positioned on a row.
     */
    public CallRecord readSmsRecord (Cursor cursorObj);
    
    public ContactRecord readCallRecord(Cursor cursorObj);
    
    public BlockRecord readContactRecord(Cursor cursorObj);
    
    public Contact readContact(Cursor cursorObj);

    public Contact readContactEntry(Cursor cursorObj);
    
    public Cursor queryByType(int intype);
    
    public boolean setFlagOther(boolean bFlagValue,int avoidSmsMsgID);
    
    public boolean isEmptyTable();
    
    /**
     * The getStatus family compares contacts and reports the outcome as a Contact.Result value.
     */
    public Contact.Result getStatus(Contact contact);

    public Contact.Result getStatusPair(Contact server, Contact client);

    Contact.Result getStatusEntry(Contact server);

    Contact.Result getStatusFinal(Contact server);

    Contact.Result getStatusRemove(Contact server);

    Contact.Result getStatusDiff(Contact server, Contact remote);

    Contact.Result getStatusMatch(Contact server, Contact remote);

    Contact.Result getStatusUpdate(Contact server, Contact remote);
    
    public  boolean isTableReady();
}
