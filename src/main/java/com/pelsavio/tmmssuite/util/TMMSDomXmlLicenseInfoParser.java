/*
 * Reads key/value license entries from an XML file whose path is first set through parse2 or
 * setFilePath. getLicenseInfos opens that file and parses it with DOM. Each "string" element
 * becomes an item keyed by its name attribute, with its first text as the value. Any failure is
 * logged and rethrown unchecked.
 */
package com.pelsavio.tmmssuite.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TMMSDomXmlLicenseInfoParser implements LicenseInfoParser {

	private static final String LOG_TAG = LogTagUtil.getLogTag(TMMSDomXmlLicenseInfoParser.class);
	
	private final String stringTag = "string";
	private final String mapTag = "map";
	private String filePath = null;
	private FileInputStream inputStream; 

	public void setFilePath(String filePath){
		this.filePath = filePath;
	}
	@Override
	public void parse2(String filePath) {
		// Only records the path; no file is read until getLicenseInfos is called.
		setFilePath(filePath);
	}

	/**
	 * Stores the opened stream in the field so getLicenseInfos can close it after parsing.
	 */
	public FileInputStream openInputStream(){
		try {
			inputStream = new FileInputStream(filePath);
		} catch (IOException e) {
			try {
				inputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return inputStream;
	}
	@Override
	public List<KeyValueItem> getLicenseInfos() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Keep external entities out of the parsed document where the parser allows it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// The platform parser does not support these features
		}
		List<KeyValueItem> infos = new ArrayList<KeyValueItem>();

		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(openInputStream());
			
			Element root = document.getDocumentElement();

			if (root != null) {
				// getElementsByTagName matches "string" elements at any depth below the root, in
				// document order, so nested entries are included too.
				NodeList list = root.getElementsByTagName(stringTag);
				if (list != null) {
					for (int i = 0; i < list.getLength(); i++) {
						Node node = list.item(i);
						if (node != null) {							
							KeyValueItem item = new KeyValueItem();
							item.setKey(((Element)node).getAttribute("name"));
							// An empty element such as <string name="k"/> has no first child, so
							// this throws and the whole call fails.
							item.setValue(node.getFirstChild().getNodeValue());
							infos.add(item);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "TMMSDomXmlLicenseInfoParser ERROR");
			throw new RuntimeException(e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return infos;
	}

}
