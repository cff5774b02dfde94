/*
 * Holds one menu entry: a name, an optional URL with the legacy host rewritten, named text
 * properties and an optional list of child entries that the parser fills.
 */
package de.zalrivel.menuxml;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlMenuItem {
	private final String name;
	private String url = null;
	/**
	 * Keyed by property name; adding the same name twice keeps only the last value.
	 */
	private HashMap<String, String> properties = new HashMap<String, String>();
	private ArrayList<XmlMenuItem> subNavMenuItems;
	
	public XmlMenuItem(String name, String url) {
		this.name = name;
		
		if (url != null) {
			this.url = fixUrl(url);
		}
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getName() {
		return name;
	}
	
	// Rewrites URLs of the legacy host to the current one
	private String fixUrl(String url) {
		return url.replace("legacy.news-host.example", "news-host.example");
	}
	
	public void addProp(String name, String value) {
		properties.put(name, value);
	}
	
	public String getProp(String name) {
		return properties.get(name);
	}

	public void addSubMenu(XmlMenuItem subNavMenuItem) {
		if (subNavMenuItems == null) {
			subNavMenuItems = new ArrayList<XmlMenuItem>();
		}
		subNavMenuItems.add(subNavMenuItem);
	}

	/**
	 * Returns null until addSubMenu has been called once, because the list is created lazily.
	 */
	public ArrayList<XmlMenuItem> getSubNavMenuItems() {
		return subNavMenuItems;
	}
}
