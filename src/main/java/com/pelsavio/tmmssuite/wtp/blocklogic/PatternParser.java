/*
 * Turns a user-entered URL with * wildcards into a pair of case-insensitive regular expressions,
 * one for the host part and one for the path, which WildCardCheck matches against a URL split the
 * same way.
 */
package com.pelsavio.tmmssuite.wtp.blocklogic;

import java.util.regex.Pattern;

public class PatternParser {

	private static final Pattern SPECIAL_CHARS = Pattern
			.compile("([+\\[\\](){}\\$.?\\^|])");
	

	public static UrlPattern parse(String url) {
		UrlPattern p = new UrlPattern();
		if (url == null || url.length() == 0)
			return p;

		String[] splitted = splitDomainPath(escapeRegex(stripScheme(url)));
		
		splitted[0] = normalizePath(splitted[0]);
		
		p.domainPattern = Pattern.compile(splitted[0], Pattern.CASE_INSENSITIVE);
		p.pathPattern = Pattern.compile(splitted[1], Pattern.CASE_INSENSITIVE);

		return p;
	}

	static String escapeRegex(String s) {
		return SPECIAL_CHARS.matcher(s).replaceAll("\\\\$1").replace("*", ".*");
	}

	static String stripScheme(String url) {
		String[] protocols = new String[]{"http://", "https://"};
		String prefix = "";
		String lowercaseUrl = url.toLowerCase();
		for (String p : protocols) {
			if (lowercaseUrl.startsWith(p)) {
				prefix = p;
				break;
			}
		}
		
		return url.substring(prefix.length());
	}
	
	/**
	 * Splits the url at its first "/".
	 * 
	 * @param url url without scheme
	 * @return the part before the first "/" and the part after it, or the
	 *         whole url and "" when there is no "/" or it is the last character
	 */
	public static String[] splitDomainPath(String url) {
		int index = url.indexOf("/");
		if (index==-1 || index==url.length()-1) {
			return new String[]{url, ""};
		}
		
		String[] split = new String[2];
		split[0] = url.substring(0, index);
		split[1] = url.substring(index + 1);
		return split;
	}
	
	static String normalizePath(String path) {
		if (path.endsWith("/") || 
				path.endsWith("\\")) {
			if (path.length()==1) {
				path = "";
			} else {
				path = path.substring(0, path.length()-1);
			}
		}
		
		path = path + "/*";
		return path;
	}
	
	
	public static class UrlPattern {
		public long id;
		public Pattern domainPattern;
		public Pattern pathPattern;
		
		public UrlPattern() {
			id = 0;
			// Empty patterns match only an empty string, so the pattern returned for null or empty
			// input matches only an empty host and path, which WildCardCheck never passes.
			domainPattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);
			pathPattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);
		}
		
		@Override
		public String toString() {
			return "URLPattern [pk=" + id + ", domain=" + domainPattern.pattern() + ", path=" + pathPattern.pattern() + "]";
			
		}
		
	}
}
