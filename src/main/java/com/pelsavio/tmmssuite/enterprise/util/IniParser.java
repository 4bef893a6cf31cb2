/*
 * Reads INI-style text line by line into a map from each section name to a Properties table, and
 * answers lookups by section and key. The constructor runs parseReader, which passes each line to
 * parseLine. parseLine keeps the section being filled in currentSection and currentProperties, so
 * each key line joins the most recent header. A null stream leaves the map empty, so every lookup
 * returns null.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public class IniParser {
	private HashMap<String, Properties> sections = new HashMap<String, Properties>();
	private String currentSection = null;
	private Properties currentProperties = null;

	public IniParser(InputStream input) throws IOException {

		if(input == null)
			return;

		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		parseReader(reader);
		reader.close();
	}

	private void parseReader(BufferedReader reader) throws IOException {
		String line;
		while((line = reader.readLine()) != null)
		{
			parseLine(line);
		}
	}

	private void parseLine(String line) {
		line = line.trim();
		if(line.matches("\\[(.*)\\]")) { // is section title 
			// The text between the brackets becomes the name; a repeated header replaces the
			// earlier section's table.
			currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
			currentProperties = new Properties();
			sections.put(currentSection, currentProperties);
		}
		else { // is key-value pair
			int eqIndex = line.indexOf("=");

			// eqIndex > 0 skips blank lines, lines without '=' and lines starting with '='; key
			// and value keep inner spaces, so "a = b" stores "a " and " b"; pairs before any
			// header are dropped.
			if(eqIndex > 0) {
				String key = line.substring(0, eqIndex);
				String value = line.substring(eqIndex+1);
				if (currentProperties != null) {
					currentProperties.setProperty(key, value); 
				}
			}
		}
	}
	

	public String getValue(String sectionName, String propertyKey) {
		Properties properties = sections.get(sectionName);
		if (properties == null) {
			return null;
		}
		else {
			return properties.getProperty(propertyKey, null);
		}
	}

}
