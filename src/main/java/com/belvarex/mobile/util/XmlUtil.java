package com.belvarex.mobile.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM and string helpers for XML replies and request bodies.
 */
public class XmlUtil {

    /**
     * Parses the text into a DOM document.
     */
    public static Document loadXMLFrom(String xml) throws SAXException, IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /**
     * The first direct child of parent named tag, or null.
     */
    public static Element getFirstChildElementByTag(Element parent, String tag) {
        List<Element> children = getChildElementsByTag(parent, tag);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The direct children of parent named tag, in document order.
     */
    public static List<Element> getChildElementsByTag(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && tag.equals(child.getNodeName())) {
                result.add((Element) child);
            }
        }
        return result;
    }

    /**
     * The text of the first element named tag below parent, or null when there is none.
     */
    public static String getElementText(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /**
     * The contents of the first tag element in the text, or "" when there is none.
     */
    public static String getTagValue(String xml, String tag) {
        return Utils.getXMLElementValue(xml, tag);
    }

    /**
     * Drops the white space between tags, e.g. "&lt;a&gt;\n  &lt;b/&gt;" gives "&lt;a&gt;&lt;b/&gt;".
     */
    public static String stripXmlWhiteSpace(String xml) {
        return xml.replaceAll(">\\s+<", "><").trim();
    }

    /**
     * The id a save returns, e.g. &lt;Int64&gt;123&lt;/Int64&gt;: the reply's text without its
     * markup, as a number; 0 when it is not one.
     */
    public static long getIdFromXmlResp(String xml) {
        try {
            return Long.parseLong(xml.replaceAll("<[^>]*>", "").trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
