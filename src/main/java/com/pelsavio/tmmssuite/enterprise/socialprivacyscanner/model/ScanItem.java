package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.model;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One privacy setting found by a scan: its id, title and description, the values it may take
 * (option index to label), the value it has now and the values that count as a risk.
 */
public class ScanItem {
    private String id;
    private String title;
    private String desc;
    private TreeMap<Integer, String> options = new TreeMap<Integer, String>();
    private String current;
    private Set<String> risk;
    private String updateState;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The id that the option filters of the result screens test against.
     */
    public String getFilterId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setPossibleValue(TreeMap<Integer, String> possibleValue) {
        this.options = possibleValue;
    }

    public Map<Integer, String> getOptions() {
        return options;
    }

    public String getCurrent() {
        return current;
    }

    /**
     * The index of the value the setting has now, as text.
     */
    public String getCurrentOption() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public void setRisk(Set<String> risk) {
        this.risk = risk;
    }

    public Set<String> getRiskValues() {
        return risk;
    }

    public void setRiskValues(Set<String> riskValues) {
        this.risk = riskValues;
    }

    /**
     * The option indexes, as text, that are a privacy risk.
     */
    public Set<String> getRiskOptions() {
        return risk;
    }

    /**
     * True when the current value is one of the risky ones.
     */
    public boolean isRisk() {
        return risk != null && current != null && risk.contains(current);
    }

    public String getUpdateState() {
        return updateState;
    }

    public void setUpdateState(String updateState) {
        this.updateState = updateState;
    }
}
