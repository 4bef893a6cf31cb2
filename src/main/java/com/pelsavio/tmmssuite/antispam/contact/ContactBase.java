package com.pelsavio.tmmssuite.antispam.contact;

/**
 * By default every pair of contacts orders as equal; compareTo casts its argument to Contact.
 */
public class ContactBase implements Comparable {
    public int compareContacts(Contact that) {
        return 0;
    }
    
    @Override
    public int compareTo(Object that) {
        return compareContacts((Contact)that);
    }
}
