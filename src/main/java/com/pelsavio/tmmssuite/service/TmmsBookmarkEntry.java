package com.pelsavio.tmmssuite.service;

/**
 * Plain bookmark holder. Unset ids and positions are -1.
 */
public class TmmsBookmarkEntry {

	private int bookmarkId = -1;
	private String url = null;
	private String title = null;
	private String summary = null;
	private int position = -1;
	private String note = null;
	
	
	
	
	
	/**
	 * The text fields start empty rather than null, except note, which stays null until set.
	 */
	public TmmsBookmarkEntry() {
		bookmarkId = -1;
		url = "";
		title = "";
		summary = "";
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @param note the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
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
