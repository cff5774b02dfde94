/*
 * Loads a fixed list of menu feeds once and turns each fetched XML document into a list of menu
 * items, stored under its source URL. load works through the list only while the loaded flag is
 * false, reload clears the flag first, and getItems reads the stored results.
 */
package de.zalrivel.menuxml;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;

public class XmlMenu {

	private static final String TAG = "XmlMenu";
	
	private final String[] urls = {"",
								   "http://www.news-portal.example/xmlAppServiceNavigation", 
								   "http://www.news-portal.example/xmlAppNavigation",
								   ""};
	
	/**
	 * An entry is replaced only after both the fetch and the parse return non-null, so a failed
	 * reload keeps the earlier list for that URL.
	 */
	private Map<String, ArrayList<XmlMenuItem>> menus = new ConcurrentHashMap<String, ArrayList<XmlMenuItem>>();
	private boolean loaded = false;
	
	public XmlMenu() {
	
	}
	
	public void load() {
		Log.d(TAG, "load()");
		if (! loaded) {
			for (String url : urls) {
				Log.d(TAG, "loading menu: " + url);
				loadUrl(url);
			}
			
			loaded = true;
		}
	}
	
	public void loadUrl(final String url) {
		if (url != null) {
			Document doc = XmlMenuLoader.loadMenuDocument(url);
			
			if (doc != null) {
				ArrayList<XmlMenuItem> items = XmlMenuParser.parseMenuStr(doc);
				if (items != null) {
					Log.d(TAG, "put menu to map: " + url);
					menus.put(url, items);
				}
			}
		}
	}
	
	public void reload() {
		Log.d(TAG, "reload()");
		loaded = false;
		load();
	}
	
	/**
	 * Returns null for any URL that has never loaded successfully.
	 */
	public ArrayList<XmlMenuItem> getItems(String url) {
		return menus.get(url);
	}
	
	
}
