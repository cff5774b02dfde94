package de.zalrivel.menuxml;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XmlMenuLoader {

	private static final String TAG = "XmlMenuLoader";

	private XmlMenuLoader() {}

	/**
	 * Fetches and parses the menu document. Returns null on any failure: a malformed url, a
	 * network error or a document that does not parse.
	 */
	public static Document loadMenuDocument(final String url) {
		try {
			final InputStream in = new URL(url).openStream();
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "menu not loaded: " + url + " (" + e + ")");
			return null;
		}
	}
}
