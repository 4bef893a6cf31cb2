/*
 * Mutable holder for one string, which is null until setText is called.
 */
package com.pelsavio.tmmssuite.supporttool.report;

public class TextItem {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
