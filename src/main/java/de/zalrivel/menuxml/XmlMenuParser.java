/*
 * Converts a DOM menu document into a list of top-level items. Each element child of the first
 * menu element becomes an item with a name, an optional url, every property descendant and the
 * entries of its first submenu. Text is taken from the first child node of each element. Returns
 * null for a null document or for one without a menu element, and an empty list when the menu has
 * no element children.
 */
package de.zalrivel.menuxml;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlMenuParser {

	private XmlMenuParser() {}
	
	public static ArrayList<XmlMenuItem> parseMenuStr(final Document doc) {
		ArrayList<XmlMenuItem> menu = null;
		if (doc != null) {
			final NodeList mainNodeList = doc.getElementsByTagName("menu"); //$NON-NLS-1$
				
			if (mainNodeList != null && mainNodeList.getLength() > 0) {
				final Node menuNode = mainNodeList.item(0);
				
				final NodeList nodeList = menuNode.getChildNodes();
				
				menu = new ArrayList<XmlMenuItem>();
				for (int i = 0; i < nodeList.getLength(); i++) {
					final Node node = nodeList.item(i);
					if (node instanceof Element) {
						final Element element = (Element)node;
						
						// getElementsByTagName searches all descendants in document order, so the
						// first name element found is used; an item with no name element, or with
						// an empty one, ends in a NullPointerException here.
						final String name = element.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue(); //$NON-NLS-1$
						NodeList urlNode = element.getElementsByTagName("url");
						String urlValue = null;
						// url is optional; a missing or empty url element of the item itself (not one
						// of its submenu's entries) leaves urlValue null.
						if (urlNode != null && urlNode.getLength() > 0 && urlNode.item(0).getParentNode() == element) {
							Node urlItem = urlNode.item(0).getChildNodes().item(0);
							if (urlItem != null) {
								urlValue = urlItem.getNodeValue();
							}
							
						}
						final XmlMenuItem item = new XmlMenuItem(name, urlValue);
						
						// This also collects property elements nested inside submenu entries and
						// attaches them to this item. Empty property elements are skipped, and a
						// property without a name attribute throws.
						NodeList properties = element.getElementsByTagName("property");
						if (properties != null) {
							for (int property=0; property<properties.getLength(); property++) {
								Node propertyNode = properties.item(property);
								NodeList childNodes  = propertyNode.getChildNodes();
								if (childNodes.getLength() > 0) {
									String value = childNodes.item(0).getNodeValue();
									Node namedItem = propertyNode.getAttributes().getNamedItem("name");
									String propertyName = namedItem.getNodeValue();
									item.addProp(propertyName, value);
								}
							}
						}
												
						NodeList submenu = element.getElementsByTagName("submenu");
                        if (submenu != null && submenu.getLength() > 0) {
							// Only the first submenu element is used, and each of its element
							// children must have non-empty name and url elements.
							submenu = submenu.item(0).getChildNodes();
							for (int j = 0; j < submenu.getLength(); j++) {
								final Node snode = submenu.item(j);
								if (snode instanceof Element) {
									final Element selement = (Element)snode;
									final String name2 = selement.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue(); //$NON-NLS-1$
									final String url2 = selement.getElementsByTagName("url").item(0).getChildNodes().item(0).getNodeValue(); //$NON-NLS-1$

									item.addSubMenu(new XmlMenuItem(name2, url2));
								}
							}
						}
						
						menu.add(item);
					}
				}
			}
		}

		return menu;
	}
}
