/*
 * Contract for parsers that read a license file into key/value items.
 */
package com.pelsavio.tmmssuite.util;

import java.util.List;

public interface LicenseInfoParser {
	public abstract void parse2(String fileName);
	public abstract List<KeyValueItem> getLicenseInfos();
}
