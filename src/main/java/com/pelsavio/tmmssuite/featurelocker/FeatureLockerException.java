package com.pelsavio.tmmssuite.featurelocker;

/**
 * When some feature controlled by FeatureLocker is not supported, this exception
 * will be thrown.
 */
public class FeatureLockerException extends Exception {

}
