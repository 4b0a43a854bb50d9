/*
 * Stand-in for the vendor XML parser's DOM document (outside code that cannot be had): a
 * org.w3c.dom.Document that hands on to a document of the JDK, with setEncoding and print.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Wraps a new, empty DOM document built by the JDK's DocumentBuilderFactory and passes every
 * org.w3c.dom.Document and Node call straight to it, so a tree built through this object is the
 * inner tree. Apart from that forwarding, it keeps an encoding name, which is UTF-8 until
 * setEncoding changes it. The print method gives that name to a default identity Transformer as
 * its output encoding, serializes the whole inner tree into a StringWriter, then writes the text
 * to the given PrintWriter and flushes it. Because the output is characters rather than bytes, the
 * encoding only changes the name in the XML declaration. A TransformerException during print is
 * rethrown as an IOException that keeps only the exception's text, and a parser configuration
 * failure in the constructor is rethrown as IllegalStateException.
 */
public class XMLDocument implements Document {
  private final Document mDocument;
  private String mEncoding = "UTF-8";

  public XMLDocument() {
    try {
      mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** The encoding the XML declaration names when the document is printed. */
  public void setEncoding(String encoding) {
    mEncoding = encoding;
  }

  /** Prints the document as XML text. */
  public void print(PrintWriter out) throws IOException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, mEncoding);
      StringWriter text = new StringWriter();
      t.transform(new DOMSource(mDocument), new StreamResult(text));
      out.print(text);
      out.flush();
    } catch (TransformerException ex) {
      throw new IOException(ex.toString());
    }
  }

  public org.w3c.dom.DocumentType getDoctype() { return mDocument.getDoctype(); }
  public org.w3c.dom.DOMImplementation getImplementation() { return mDocument.getImplementation(); }
  public org.w3c.dom.Element getDocumentElement() { return mDocument.getDocumentElement(); }
  public org.w3c.dom.Element createElement(String a0) throws org.w3c.dom.DOMException { return mDocument.createElement(a0); }
  public org.w3c.dom.DocumentFragment createDocumentFragment() { return mDocument.createDocumentFragment(); }
  public org.w3c.dom.Text createTextNode(String a0) { return mDocument.createTextNode(a0); }
  public org.w3c.dom.Comment createComment(String a0) { return mDocument.createComment(a0); }
  public org.w3c.dom.CDATASection createCDATASection(String a0) throws org.w3c.dom.DOMException { return mDocument.createCDATASection(a0); }
  public org.w3c.dom.ProcessingInstruction createProcessingInstruction(String a0, String a1) throws org.w3c.dom.DOMException { return mDocument.createProcessingInstruction(a0, a1); }
  public org.w3c.dom.Attr createAttribute(String a0) throws org.w3c.dom.DOMException { return mDocument.createAttribute(a0); }
  public org.w3c.dom.EntityReference createEntityReference(String a0) throws org.w3c.dom.DOMException { return mDocument.createEntityReference(a0); }
  public org.w3c.dom.NodeList getElementsByTagName(String a0) { return mDocument.getElementsByTagName(a0); }
  public org.w3c.dom.Node importNode(org.w3c.dom.Node a0, boolean a1) throws org.w3c.dom.DOMException { return mDocument.importNode(a0, a1); }
  public org.w3c.dom.Element createElementNS(String a0, String a1) throws org.w3c.dom.DOMException { return mDocument.createElementNS(a0, a1); }
  public org.w3c.dom.Attr createAttributeNS(String a0, String a1) throws org.w3c.dom.DOMException { return mDocument.createAttributeNS(a0, a1); }
  public org.w3c.dom.NodeList getElementsByTagNameNS(String a0, String a1) { return mDocument.getElementsByTagNameNS(a0, a1); }
  public org.w3c.dom.Element getElementById(String a0) { return mDocument.getElementById(a0); }
  public String getInputEncoding() { return mDocument.getInputEncoding(); }
  public String getXmlEncoding() { return mDocument.getXmlEncoding(); }
  public boolean getXmlStandalone() { return mDocument.getXmlStandalone(); }
  public void setXmlStandalone(boolean a0) throws org.w3c.dom.DOMException { mDocument.setXmlStandalone(a0); }
  public String getXmlVersion() { return mDocument.getXmlVersion(); }
  public void setXmlVersion(String a0) throws org.w3c.dom.DOMException { mDocument.setXmlVersion(a0); }
  public boolean getStrictErrorChecking() { return mDocument.getStrictErrorChecking(); }
  public void setStrictErrorChecking(boolean a0) { mDocument.setStrictErrorChecking(a0); }
  public String getDocumentURI() { return mDocument.getDocumentURI(); }
  public void setDocumentURI(String a0) { mDocument.setDocumentURI(a0); }
  public org.w3c.dom.Node adoptNode(org.w3c.dom.Node a0) throws org.w3c.dom.DOMException { return mDocument.adoptNode(a0); }
  public org.w3c.dom.DOMConfiguration getDomConfig() { return mDocument.getDomConfig(); }
  public void normalizeDocument() { mDocument.normalizeDocument(); }
  public org.w3c.dom.Node renameNode(org.w3c.dom.Node a0, String a1, String a2) throws org.w3c.dom.DOMException { return mDocument.renameNode(a0, a1, a2); }
  public String getNodeName() { return mDocument.getNodeName(); }
  public String getNodeValue() throws org.w3c.dom.DOMException { return mDocument.getNodeValue(); }
  public void setNodeValue(String a0) throws org.w3c.dom.DOMException { mDocument.setNodeValue(a0); }
  public short getNodeType() { return mDocument.getNodeType(); }
  public org.w3c.dom.Node getParentNode() { return mDocument.getParentNode(); }
  public org.w3c.dom.NodeList getChildNodes() { return mDocument.getChildNodes(); }
  public org.w3c.dom.Node getFirstChild() { return mDocument.getFirstChild(); }
  public org.w3c.dom.Node getLastChild() { return mDocument.getLastChild(); }
  public org.w3c.dom.Node getPreviousSibling() { return mDocument.getPreviousSibling(); }
  public org.w3c.dom.Node getNextSibling() { return mDocument.getNextSibling(); }
  public org.w3c.dom.NamedNodeMap getAttributes() { return mDocument.getAttributes(); }
  public org.w3c.dom.Document getOwnerDocument() { return mDocument.getOwnerDocument(); }
  public org.w3c.dom.Node insertBefore(org.w3c.dom.Node a0, org.w3c.dom.Node a1) throws org.w3c.dom.DOMException { return mDocument.insertBefore(a0, a1); }
  public org.w3c.dom.Node replaceChild(org.w3c.dom.Node a0, org.w3c.dom.Node a1) throws org.w3c.dom.DOMException { return mDocument.replaceChild(a0, a1); }
  public org.w3c.dom.Node removeChild(org.w3c.dom.Node a0) throws org.w3c.dom.DOMException { return mDocument.removeChild(a0); }
  public org.w3c.dom.Node appendChild(org.w3c.dom.Node a0) throws org.w3c.dom.DOMException { return mDocument.appendChild(a0); }
  public boolean hasChildNodes() { return mDocument.hasChildNodes(); }
  public org.w3c.dom.Node cloneNode(boolean a0) { return mDocument.cloneNode(a0); }
  public void normalize() { mDocument.normalize(); }
  public boolean isSupported(String a0, String a1) { return mDocument.isSupported(a0, a1); }
  public String getNamespaceURI() { return mDocument.getNamespaceURI(); }
  public String getPrefix() { return mDocument.getPrefix(); }
  public void setPrefix(String a0) throws org.w3c.dom.DOMException { mDocument.setPrefix(a0); }
  public String getLocalName() { return mDocument.getLocalName(); }
  public boolean hasAttributes() { return mDocument.hasAttributes(); }
  public String getBaseURI() { return mDocument.getBaseURI(); }
  public short compareDocumentPosition(org.w3c.dom.Node a0) throws org.w3c.dom.DOMException { return mDocument.compareDocumentPosition(a0); }
  public String getTextContent() throws org.w3c.dom.DOMException { return mDocument.getTextContent(); }
  public void setTextContent(String a0) throws org.w3c.dom.DOMException { mDocument.setTextContent(a0); }
  public boolean isSameNode(org.w3c.dom.Node a0) { return mDocument.isSameNode(a0); }
  public String lookupPrefix(String a0) { return mDocument.lookupPrefix(a0); }
  public boolean isDefaultNamespace(String a0) { return mDocument.isDefaultNamespace(a0); }
  public String lookupNamespaceURI(String a0) { return mDocument.lookupNamespaceURI(a0); }
  public boolean isEqualNode(org.w3c.dom.Node a0) { return mDocument.isEqualNode(a0); }
  public Object getFeature(String a0, String a1) { return mDocument.getFeature(a0, a1); }
  public Object setUserData(String a0, Object a1, org.w3c.dom.UserDataHandler a2) { return mDocument.setUserData(a0, a1, a2); }
  public Object getUserData(String a0) { return mDocument.getUserData(a0); }
}
