package com.pelsavio.tmmssuite.service;

/**
 * Plain bookmark holder. Unset ids and ports are -1.
 */
public class TmmsBookmarkEntry {

	private int bookmarkId = -1;
	private String url = null;
	private String title = null;
	private String summary = null;
	private int port = -1;
	private String portFlag = null;
	
	
	
	
	
	/**
	 * The text fields start empty rather than null, except portFlag, which stays null until set.
	 */
	public TmmsBookmarkEntry() {
		bookmarkId = -1;
		url = "";
		title = "";
		summary = "";
	}

	/**
	 * @return the port flag
	 */
	public String getPortFlag() {
		return portFlag;
	}

	/**
	 * @param portFlag the port flag to set
	 */
	public void setPortFlag(String portFlag) {
		this.portFlag = portFlag;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param summary the summary to set
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	
	
	public void setBookmarkId(int bookmarkId) {
		this.bookmarkId = bookmarkId;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	

}
