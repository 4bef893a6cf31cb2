package com.pelsavio.tmmssuite.wtp.data;

import com.pelsavio.tmmssuite.wtp.urlcheck.UrlResult;

/**
 * Holds one URL check: the URL, its bookmark id and the URL checker result.
 */
public class CheckResult {
	private String url = null;
	/**
	 * Stays -1 until setBookmarkId is called, and result stays null until setResult is called.
	 */
	private int bookmarkId = -1;
	private UrlResult result = null;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getBookmarkId() {
		return bookmarkId;
	}

	public void setBookmarkId(int bookmarkId) {
		this.bookmarkId = bookmarkId;
	}

	public UrlResult getResult() {
		return result;
	}

	public void setResult(UrlResult result) {
		this.result = result;
	}
}
