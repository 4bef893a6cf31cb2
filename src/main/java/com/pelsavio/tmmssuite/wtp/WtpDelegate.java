package com.pelsavio.tmmssuite.wtp;

/**
 * What the hosting app tells the URL checks: whether web threat protection is on, and the device
 * information that goes with a report.
 */
public interface WtpDelegate {
    boolean isEnabled();

    String getDelegateInfo(boolean json);
}
