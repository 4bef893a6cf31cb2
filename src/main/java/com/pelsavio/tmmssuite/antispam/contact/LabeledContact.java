package com.pelsavio.tmmssuite.antispam.contact;

/**
 * A phone contact that also keeps the type and label of its number from the contacts provider.
 */
public class LabeledContact extends Contact {
    public String label;
    public int type;
    
    public LabeledContact() {
    }
    
    public LabeledContact(String num, String n, int t, String l) {
        super(num, n);
        type = t;
        label = l;
    }
    
    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        if (that == null || this.getClass() != that.getClass()) {
            return false;
        }
        // Equality still uses only the number tail; label and type do not count, matching the
        // inherited hashCode.
        return super.equals((Contact) that);
    }
}
