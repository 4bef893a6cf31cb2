/*
 * Holds a report's title, summary, count and path through setters only; strings stay null and
 * count stays 0 until set.
 */
package com.pelsavio.tmmssuite.supporttool.report;

public class ReportInfo {
	private String title;
	private String summary;
	private int count;
	private String path;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
