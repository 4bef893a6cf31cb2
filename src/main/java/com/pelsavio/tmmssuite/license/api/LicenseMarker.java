/*
 * Declares an empty interface that has no methods, fields or constants.
 */
package com.pelsavio.tmmssuite.license.api;

public interface LicenseMarker {}
