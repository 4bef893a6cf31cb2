/*
 * Holds a path and an ordered list of extra strings, rendering only the extras as a JSON array.
 */
package com.pelsavio.mars.marssdk.scan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScanDetail{
	private String path;
	private List<String> extras = new ArrayList<String>();
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	public Iterator<String> getExtras() {
		return extras.iterator();
	}
	public void addExtra(String str) {
		extras.add(str);
	}
	
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		// The array always opens with the literal string "null", so extras a and b give ["null",
		// "a", "b"], with values inserted unescaped.
		sb.append(
				String.format("[\"null\""));
		Iterator<String> it = extras.iterator();
		while(it.hasNext()){
			sb.append(
					String.format(", \"%s\"", it.next()));
		}
		sb.append("]");
		
		return sb.toString();
	}
}
