package com.fentatix.integration.client.customstep.util.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML utilities: DOM documents built and parsed by one namespace-aware parser, their serialization, and the removal of
 * the characters that XML forbids.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * A parser that resolves no external entity and reports errors only by exception.
     */
    private static DocumentBuilder newDocumentBuilder() {
        try {
            DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
            dfactory.setNamespaceAware(true);
            // external entities are not resolved
            dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dfactory.setExpandEntityReferences(false);
            DocumentBuilder builder = dfactory.newDocumentBuilder();
            builder.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }

                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }

                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            return builder;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return A new empty document, without a document element.
     */
    public static Document createDomDocument() {
        return newDocumentBuilder().newDocument();
    }

    /**
     * @param xml An XML text.
     * @return The parsed document.
     * @throws SAXException If the text is not well-formed.
     */
    public static Document createDomDocument(String xml) throws SAXException, IOException {
        return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * @return True if the text parses as XML.
     */
    public static boolean isWellFormed(String xml) {
        if (xml == null) {
            return false;
        }
        try {
            createDomDocument(xml);
            return true;
        } catch (SAXException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return The document as an XML text.
     */
    public static String toXml(Document doc) throws TransformerException {
        StringWriter writer = new StringWriter();
        transform(doc, new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Writes the document, with its declaration, in UTF-8. The caller closes the stream.
     */
    public static void writeXml(Document doc, OutputStream os) throws TransformerException, IOException {
        transform(doc, new StreamResult(os));
        os.flush();
    }

    private static void transform(Document doc, Result result) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), result);
    }

    /**
     * Removes the characters that XML 1.0 forbids. Surrogate code units are kept, so a character outside the Basic
     * Multilingual Plane stays whether it is given whole or one half at a time.
     */
    public static String stripInvalidXMLCharacters(String text) {
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD)) {
                result.append(c);
            }
        }
        return result.toString();
    }
}
