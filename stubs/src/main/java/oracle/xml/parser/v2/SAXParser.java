/*
 * Stand-in for the vendor XML parser's SAX parser (outside code that cannot be had): a SAX1
 * parser over the JDK's SAX parser. Each text node reaches the document handler in one
 * characters() call; exceptions that the handler throws come out unchanged.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("deprecation")
public class SAXParser {
  private DocumentHandler mDocumentHandler;
  private ErrorHandler mErrorHandler;

  public void setDocumentHandler(DocumentHandler handler) {
    mDocumentHandler = handler;
  }

  public void setErrorHandler(ErrorHandler handler) {
    mErrorHandler = handler;
  }

  public void parse(InputStream in) throws SAXException, IOException {
    parse(new InputSource(in));
  }

  public void parse(Reader in) throws SAXException, IOException {
    parse(new InputSource(in));
  }

  /**
   * This is private here, while the Oracle parser also takes an InputSource, a URL or a system id
   * publicly; each call builds a fresh JDK reader with the factory defaults.
   */
  private void parse(InputSource source) throws SAXException, IOException {
    XMLReader reader;
    try {
      reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    } catch (ParserConfigurationException ex) {
      throw new SAXException(ex);
    }
    Adapter adapter = new Adapter();
    reader.setContentHandler(adapter);
    if (mErrorHandler != null)
      reader.setErrorHandler(mErrorHandler);
    reader.parse(source);
  }

  /** Hands SAX2 events on to the SAX1 handler, text gathered into one call per node. */
  private class Adapter extends DefaultHandler {
    private final StringBuilder mText = new StringBuilder();

    private void flush() throws SAXException {
      if (mText.length() > 0 && mDocumentHandler != null) {
        char[] chars = mText.toString().toCharArray();
        mText.setLength(0);
        mDocumentHandler.characters(chars, 0, chars.length);
      }
    }

    public void startDocument() throws SAXException {
      if (mDocumentHandler != null)
        mDocumentHandler.startDocument();
    }

    public void endDocument() throws SAXException {
      flush();
      if (mDocumentHandler != null)
        mDocumentHandler.endDocument();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      flush();
      AttributeListImpl list = new AttributeListImpl();
      for (int i = 0; i < attributes.getLength(); i++)
        list.addAttribute(attributes.getQName(i), attributes.getType(i), attributes.getValue(i));
      if (mDocumentHandler != null)
        mDocumentHandler.startElement(qName, list);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      flush();
      if (mDocumentHandler != null)
        mDocumentHandler.endElement(qName);
    }

    public void characters(char[] ch, int start, int length) {
      mText.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      flush();
      if (mDocumentHandler != null)
        mDocumentHandler.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
      flush();
      if (mDocumentHandler != null)
        mDocumentHandler.processingInstruction(target, data);
    }
  }
}
