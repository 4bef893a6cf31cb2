/*
 * Keeps an in-memory table of bookmark entries keyed by an integer id, with insert-only add,
 * unconditional set, delete, and per-field getters that return null or -1 for unknown ids. Updates
 * never replace the stored object. They copy the new title and URL into it and rederive its
 * summary, port and port flag from the URL, so any caller holding the stored entry sees the
 * change.
 */
package com.pelsavio.tmmssuite.wtp.bookmark;

import android.util.Log;

import com.pelsavio.tmmssuite.service.TmmsBookmarkEntry;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class BookmarkCheck {

	private static final String LOG_TAG = LogTagUtil.getLogTag(BookmarkCheck.class);

	/**
	 * Hashtable rejects null values, so every entry stored here must be non-null, and the getters
	 * rely on get returning null only for absent ids.
	 */
	protected Hashtable<Integer, TmmsBookmarkEntry> bookmarks = null;
	
	public BookmarkCheck()
	{
		bookmarks = new Hashtable<Integer, TmmsBookmarkEntry>();
	}
	
    /**
     * Returns the live table, not a copy, so changes made through it bypass the id-0 checks of
     * addBookmark and deleteBookmark.
     */
    public Hashtable<Integer, TmmsBookmarkEntry> getBookmarks() {
        return bookmarks;
    }
    
	/**
	 * Id 0 is rejected. An existing id is left untouched and yields false, so replacing an entry
	 * needs setBookmark.
	 */
	public boolean addBookmark(int htcID, TmmsBookmarkEntry bmTmp)
	{
		if (htcID == 0 || bmTmp == null)
		{
			return false;
		}
		
		TmmsBookmarkEntry entry = (TmmsBookmarkEntry)bookmarks.get(htcID);

	 	//In bookmarkAdd, Compare if this id is already in bookmark
		//entry, not in bookmarks, add(key, value) to bookmarks.
		if ( entry == null )
		{
			//this ID is not in BookmarkCheck, so add it
			Log.d(LOG_TAG, "In bookmarkAdd, this ID is not in BookmarkCheck, so added it");
			bookmarks.put(htcID, bmTmp);
			return true;
		}
		
		return false;
	}
	
	/**
	 * An id that is not present still returns true, so false marks only id 0 or a remove that
	 * found nothing.
	 */
	public boolean deleteBookmark(int HtcId)
	{
		if (HtcId == 0)
		{
			return false;
		}

		TmmsBookmarkEntry entry = (TmmsBookmarkEntry)bookmarks.get(HtcId);
		
		if (entry != null)
		{
			entry = bookmarks.remove(HtcId);
			if ( entry == null )
			{	
				Log.e(LOG_TAG, "In bookmarkDelete, this ID is in BookmarkCheck, remove Error");
				return false;
			}
			else
			{
				return true;
			}
		}

		return true;
	}
	
	/**
	 * Returns true only when an entry for keyId was stored and at least one of its fields actually
	 * changed.
	 */
	public boolean updateBookmark(int keyId, TmmsBookmarkEntry entry)
	{
		TmmsBookmarkEntry  oldEntry  = (TmmsBookmarkEntry)bookmarks.get(keyId);
		
		if (oldEntry != null)
		{
			return syncEntryFields(entry, oldEntry);
		}
		
		return false;
	}
	
	private boolean syncEntryFields(TmmsBookmarkEntry newEntry, TmmsBookmarkEntry oldEntry)
	{
		if(newEntry == null || oldEntry == null)
		{
			return false;
		}		
		
		boolean isFix = false;
		
		String newTitle = newEntry.getTitle();
		String oldTitle = oldEntry.getTitle();
		
		String newUrl = newEntry.getUrl();
		String oldUrl = oldEntry.getUrl();
		
		// Both titles must be non-null before anything is compared, so a null title on either side
		// also skips the URL update.
		if(newTitle != null && oldTitle != null)
		{
			if(! newTitle.equals(oldTitle))
			{
				oldEntry.setTitle(newTitle);
				isFix = true;
			}
			
			if(newUrl != null && oldUrl != null)
			{
				if(! newUrl.equals(oldUrl))
				{
				    oldEntry.setUrl(newUrl);
				    isFix = true;
				    
				    try 
				    {
		    			URL url = new URL(newUrl);
		    			int port = 80;

		    			String portFlag   = "true";
		    			port = url.getPort();
		    			if(port == -1)
		    			{
		    				port     = 80;
		    			    portFlag = "false";
		    			}		    			
		    			String urlpath = url.getHost() + url.getPath();

		    			if(portFlag.contentEquals("false"))
		    			    oldEntry.setSummary(urlpath);
		    			else
		    				oldEntry.setSummary(urlpath + ":" + port);
		    			oldEntry.setPort(port);
		    			oldEntry.setPortFlag(portFlag);
		    			
					} 
					
				    catch (MalformedURLException e) 
					{
						// A URL that cannot be parsed is kept whole as the summary, with port 80
						// and flag "false", and the change still counts as made.
						oldEntry.setSummary(newUrl);
						oldEntry.setPort(80);
						oldEntry.setPortFlag("false");
						
						Log.d(LOG_TAG, "In setReturnedEntryInfo, Bookmark URL MalFormedException");
						e.printStackTrace();
					}
				}
			}
		}

		return isFix;
	}

	public void setBookmark(int key, TmmsBookmarkEntry bookmark)
	{
		// Overwrites any existing entry for key, id 0 included.
		bookmarks.put(key, bookmark);
	}

	public String getBookmarkUrl(int key)
	{
		String keyUrl = null;
		TmmsBookmarkEntry keyBm = bookmarks.get(key);

		if (keyBm != null)
		{
			keyUrl = keyBm.getUrl();
		}
		
		return keyUrl;
	}

	public String getBookmarkTitle(int key)
	{
		String keyTitle = null;
		TmmsBookmarkEntry keyBm = bookmarks.get(key);

		if (keyBm != null)
		{
			keyTitle = keyBm.getTitle();
		}
		
		return keyTitle;
	}

	/**
	 * Returns -1 when the key is unknown, otherwise the entry's port.
	 */
	public int getBookmarkPort(int key)
	{
		int port =-1;
		TmmsBookmarkEntry keyBm = bookmarks.get(key);

		if (keyBm != null)
		{
			port = keyBm.getPort();
		}
		
		return port;
	}
	
	/**
	 * The flag is the string "true" or "false" stored in the entry's port flag, or null for an unknown
	 * key.
	 */
	public String getBookmarkPortFlag(int key)
	{
		String portFlag = null;
		TmmsBookmarkEntry keyBm = bookmarks.get(key);

		if (keyBm != null)
		{
			portFlag = keyBm.getPortFlag();
		}
		
		return portFlag;
	}
	
	public int getBookmarkCount()
	{
		if (bookmarks != null)
		{
			return bookmarks.size();
		}
		
		// Returns -1 only if the table field has been set to null; an empty table gives 0.
		return -1;
	}
}
