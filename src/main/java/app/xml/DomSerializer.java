/*
 * Writes a DOM document back out as XML text by building the whole string recursively from the
 * root element and then writing it once. Only elements, their attributes and text nodes are
 * emitted. Other node types, such as comments and processing instructions, are dropped, and no XML
 * declaration is written.
 */
package app.xml;

import java.io.PrintWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

class DomSerializer {
	private final Document document;
	private final PrintWriter writer;
	
	private DomSerializer(Document document, PrintWriter writer) {
		super();
		this.document = document;
		this.writer = writer;
	}
	
	private static CharSequence escapeXml(String text) {
		// & must be replaced first; otherwise the & in the "&lt;" produced for "<" would become
		// "&amp;lt;". Single quotes are left as they are, which suits the double-quoted attribute
		// values written below.
		return text.replaceAll("&", "&amp;")
			.replaceAll("<", "&lt;")
			.replaceAll(">", "&gt;")
			.replaceAll("\"","&quot;");
	}

	private CharSequence serializeNode(Node node) {
		if (node instanceof Element) {
			return serializeElement((Element) node);
		} else if (node instanceof Text) {
			// CDATA sections are Text nodes in DOM, so their content is written as escaped text
			// without the CDATA wrapper.
			return serializeText((Text) node);
		} else {
			return null;
		}
	}

	private CharSequence serializeElement(Element element) {
		StringBuffer result = new StringBuffer("<");
		result.append(element.getNodeName());
		
		NodeList childNodes = element.getChildNodes();
		int childNodesLength = childNodes.getLength();
		
		NamedNodeMap attributes = element.getAttributes();
		
		int attributesLength = attributes.getLength();
		for (int i = 0; i < attributesLength; i++) {
			Attr attribute = (Attr) attributes.item(i);
			result.append(' ');
			result.append(attribute.getName());
			result.append("=\"");
			result.append(escapeXml(attribute.getValue()));
			result.append('"');
		}
		
		// Emptiness counts all child nodes. An element whose only children are dropped nodes, such
		// as comments, is therefore written as <a></a> rather than <a/>.
		if (childNodesLength == 0) {
			result.append("/>");
		} else {
			result.append('>');
			for (int i = 0; i < childNodesLength; i++) {
				CharSequence child = serializeNode(childNodes.item(i));
				if (child != null) {
					result.append(child);
				}
			}
			result.append("</");
			result.append(element.getNodeName());
			result.append('>');
		}

		return result;
	}

	private CharSequence serializeText(Text node) {
		return escapeXml(node.getData());
	}
	
	private void writeDocument() throws SAXException {
		Element element = document.getDocumentElement();
		CharSequence content = serializeNode(element);
		// A document with no root element produces null here and is reported as a SAXException.
		if (content == null) {
			throw new SAXException("Internal parse error.");
		}
		
		writer.write(content.toString());
	}

	static void serialize(Document document, PrintWriter writer) throws SAXException {
		DomSerializer ds = new DomSerializer(document, writer);
		ds.writeDocument();
	}
}
