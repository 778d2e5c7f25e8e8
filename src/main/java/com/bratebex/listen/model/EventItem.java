/*
 * Fills a plain record from one DOM element describing a timed event. The element's tag name
 * becomes type, and its timestamp and type attributes are read. The text of child elements named
 * html, pasthtml, social, pastsocial or fullscreenhtml, matched case-insensitively, is
 * concatenated into the matching field. A field stays null when its child element is absent.
 */
package com.bratebex.listen.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventItem {

	public String type = null;
	public String panelType = null;
	public String html = null;
	public String pasthtml = null;
	public String fullscreenhtml = null;
	public String social = null;
	public String pastSocial = null;
	/**
	 * Stays 0 when the element carries no timestamp attribute.
	 */
	public int timestamp = 0;
	
	private static final String HTML_TAG = "html";
	private static final String PAST_HTML_TAG = "pasthtml";
	private static final String FULL_SCREEN_HTML_TAG = "fullscreenhtml";
	private static final String SOCIAL_TAG = "social";
	private static final String PAST_SOCIAL_TAG = "pastsocial";
	
	public void populate(Node node){
		// Non-element nodes such as text or comments leave every field untouched.
		if (node.getNodeType() != Node.ELEMENT_NODE) return;
		Element element = (Element) node;
		type = node.getNodeName();
		if (element.hasAttribute("timestamp")){
			String str = element.getAttribute("timestamp");
			// Integer.parseInt throws NumberFormatException on an empty or non-numeric attribute,
			// and populate lets it propagate, leaving later fields unset.
			timestamp = Integer.parseInt(str);
		}
		if (element.hasAttribute("type")){
			panelType = element.getAttribute("type");
		}		
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) nodeList.item(i);
				if (el.getNodeName().equalsIgnoreCase(HTML_TAG)){
					// Reset before appending, so a second html child replaces the first rather
					// than adding to it. Text "a" followed by a CDATA section "b" gives "ab".
					html = "";
					NodeList nl = el.getChildNodes();		
					for (int j = 0; j < nl.getLength(); j++) {
						Node nd = (Node) nl.item(j);
						String title = nd.getNodeValue();
						// Element children return a null node value and are skipped, so markup
						// nested inside html is lost unless it is escaped or in CDATA.
						if (title != null) html += title;
					}
				} else if (el.getNodeName().equalsIgnoreCase(PAST_HTML_TAG)){
					pasthtml = "";
					NodeList nl = el.getChildNodes();		
					for (int j = 0; j < nl.getLength(); j++) {
						Node nd = (Node) nl.item(j);
						String title = nd.getNodeValue();
						pasthtml += title;
					}
				} else if (el.getNodeName().equalsIgnoreCase(SOCIAL_TAG)){
					social = "";
					NodeList nl = el.getChildNodes();		
					for (int j = 0; j < nl.getLength(); j++) {
						Node nd = (Node) nl.item(j);
						String title = nd.getNodeValue();
						social += title;
					}
				} else if (el.getNodeName().equalsIgnoreCase(PAST_SOCIAL_TAG)){
					pastSocial = "";
					NodeList nl = el.getChildNodes();		
					for (int j = 0; j < nl.getLength(); j++) {
						Node nd = (Node) nl.item(j);
						String title = nd.getNodeValue();
						pastSocial += title;
					}
				} else if (el.getNodeName().equalsIgnoreCase(FULL_SCREEN_HTML_TAG)){
					fullscreenhtml = "";
					NodeList nl = el.getChildNodes();		
					for (int j = 0; j < nl.getLength(); j++) {
						Node nd = (Node) nl.item(j);
						String title = nd.getNodeValue();
						fullscreenhtml += title;
					}
				} 
			}
		}
	}
}
