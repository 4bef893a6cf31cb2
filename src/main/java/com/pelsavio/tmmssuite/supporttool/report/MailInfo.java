/*
 * Holds a mail's recipient, subject and body through setters only; each stays null until set.
 */
package com.pelsavio.tmmssuite.supporttool.report;

public class MailInfo {
    private String recipient;
    private String subject;
    private String body;

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }
}
