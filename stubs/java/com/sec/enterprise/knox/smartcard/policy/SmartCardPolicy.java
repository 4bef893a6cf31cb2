/*
 * Stand-in for the Samsung Knox SDK's smart card policy base class, which the device provides;
 * the browser and email smart card policies in the project extend it.
 */
package com.sec.enterprise.knox.smartcard.policy;

public abstract class SmartCardPolicy {
}
