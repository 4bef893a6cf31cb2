/*
 * Abstract contract that subclasses implement for a contact list store: loading state, cursors
 * over all and blocked records, matching, merging and block checks for a Contact, and reading
 * contacts from a cursor or by index.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.database.Cursor;

import com.pelsavio.tmmssuite.antispam.contact.Contact;

public abstract class BWListHelper {

    public abstract void reload();

    public abstract boolean isLoaded();

    public abstract Contact.Result2 findMatch(Contact contact);

    public abstract Cursor getAllRecords();

    public abstract Cursor getBlockedRecords();

    public abstract boolean isBlocked(Contact contact);

    public abstract Contact.Result2 mergeMatch(Contact contact, Contact contact2);

    public abstract Contact contactFromCursor(Cursor cursor);

    public abstract Contact getContact(int i);
}
