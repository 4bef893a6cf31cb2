/*
 * Abstract contract that subclasses implement for a contact list store: requerying, cursors,
 * adding, modifying and deleting a Contact, and reading contacts from a cursor or by index.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.database.Cursor;

import com.pelsavio.tmmssuite.antispam.contact.Contact;

public abstract class BWListHelper {

    public abstract void requeryCursor();

    public abstract boolean deleteAllContacts();

    public abstract Contact.Result2 addContact(Contact contact);

    public abstract Cursor getCursor();

    public abstract Cursor forceGetCursor();

    public abstract boolean deleteContact(Contact contact);

    public abstract Contact.Result2 modifyContact(Contact contact, Contact contact2);

    public abstract Contact contactFromCursor(Cursor cursor);

    public abstract Contact getContact(int i);
}
