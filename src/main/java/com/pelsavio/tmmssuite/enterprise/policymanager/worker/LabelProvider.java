/*
 * Interface for any object that can supply a text label through getLabel.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

public interface LabelProvider {
    public String getLabel();
}
