package com.renvolia.framework.model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The station config: an XML document whose root holds sections, each holding keyed values, e.g.
 * &lt;config&gt;&lt;misc&gt;&lt;aacDecoderMetadataDelay&gt;8000&lt;/aacDecoderMetadataDelay&gt;&lt;/misc&gt;&lt;/config&gt;
 * answers getValue("misc", "aacDecoderMetadataDelay") with "8000".
 */
public class Config {

    private final HashMap<String, HashMap<String, String>> sections = new HashMap<>();

    /**
     * Parses the document; throws when it is not XML.
     */
    public Config(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Document doc = factory.newDocumentBuilder().parse(in);
        NodeList sectionNodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < sectionNodes.getLength(); i++) {
            if (sectionNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            Element section = (Element) sectionNodes.item(i);
            HashMap<String, String> values = new HashMap<>();
            NodeList keys = section.getChildNodes();
            for (int j = 0; j < keys.getLength(); j++) {
                if (keys.item(j).getNodeType() == Node.ELEMENT_NODE) {
                    values.put(keys.item(j).getNodeName(), keys.item(j).getTextContent().trim());
                }
            }
            sections.put(section.getNodeName(), values);
        }
    }

    /**
     * The value, or null when the section or key is missing.
     */
    public String getValue(String section, String key) {
        HashMap<String, String> values = sections.get(section);
        return values != null ? values.get(key) : null;
    }
}
