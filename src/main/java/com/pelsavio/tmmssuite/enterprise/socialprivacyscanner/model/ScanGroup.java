package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one section of the scan result, under its numeric key.
 */
public class ScanGroup {
    private String id;
    private String key;
    private List<ScanItem> items = new ArrayList<ScanItem>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<ScanItem> getItems() {
        return items;
    }

    public void setItems(List<ScanItem> items) {
        this.items = items;
    }

    /**
     * The number of settings in this group whose current value is a risk.
     */
    public int getConcernCount() {
        int count = 0;
        for (ScanItem item : items) {
            if (item.isRisk()) {
                count++;
            }
        }
        return count;
    }
}
