/*
 * Wraps the standard DOM API. parse reads a stream into a Document, createDocument starts an empty
 * one, getChildElements walks one level of children, and writeDocument hands output to
 * DomSerializer. A parser setup failure surfaces as SAXException from parse and as
 * IllegalStateException from createDocument.
 */
package app.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reading, building and writing small DOM documents.
 */
public class XmlUtils {

    private XmlUtils() {
    }

    /**
     * A fresh factory and builder are made on each call with the factory defaults, so parsing is
     * not namespace-aware. A configuration failure becomes SAXException so that callers handle one
     * checked type.
     */
    private static DocumentBuilder newBuilder() throws SAXException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Parses the stream, which is closed afterwards. A read failure is reported as SAXException.
     */
    public static Document parse(InputStream in) throws SAXException {
        try {
            return newBuilder().parse(in);
        } catch (IOException e) {
            throw new SAXException(e);
        } finally {
            // The close runs whether parsing succeeded or failed, and a failure to close is
            // ignored.
            try {
                in.close();
            } catch (IOException e) {
                // Nothing left to read.
            }
        }
    }

    /**
     * The direct child elements of the element with the given tag name, in document order.
     */
    public static Element[] getChildElements(Element element, String name) {
        List<Element> children = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct children are examined, and the match is on the node name, which includes
            // any prefix. With no match the result is an empty array.
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                children.add((Element) child);
            }
        }
        return children.toArray(new Element[0]);
    }

    /**
     * A new document whose root element has the given name; a document type is added when a
     * public or system id is given.
     */
    public static Document createDocument(String rootName, String namespaceUri, String publicId, String systemId) {
        try {
            DOMImplementation implementation = newBuilder().getDOMImplementation();
            // When only one id is given, the other is passed on as null.
            DocumentType documentType = publicId == null && systemId == null ? null
                    : implementation.createDocumentType(rootName, publicId, systemId);
            return implementation.createDocument(namespaceUri, rootName, documentType);
        } catch (SAXException e) {
            // Only a builder setup failure raises SAXException here; it is rethrown unchecked, so
            // callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static void writeDocument(Document document, PrintWriter writer) throws SAXException {
        DomSerializer.serialize(document, writer);
    }
}
