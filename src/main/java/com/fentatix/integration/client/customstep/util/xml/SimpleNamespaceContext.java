package com.fentatix.integration.client.customstep.util.xml;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Maps each namespace prefix found in a parsed document to its namespace, for use by XPath. Only
 * the prefix-to-URI direction is supported.
 */
public class SimpleNamespaceContext implements NamespaceContext {
private static Logger log = Logger.getLogger(SimpleNamespaceContext.class);


    /**
     * A mapping of prefixes to namespace URIs
     */
    private Map namespaces = new Hashtable();

    /**
     * Initialize the prefix/namespace URI mapping using the assumption that
     * the first namespace prefix encountered is the default namespace for
     * the XML document.
     * @param xml InputStream
     */
    public SimpleNamespaceContext(InputStream xml) {
        // Unprefixed elements are registered under the empty prefix.
        this(xml, "");
    }

    /**
     * Initialize the prefix/namespace URI mapping with the given default
     * namespace prefix.
     * @param xml InputStream
     * @param defaultNamespacePrefix String
     */
    public SimpleNamespaceContext(InputStream xml, String defaultNamespacePrefix) {
        SAXReader reader = new SAXReader();
        Document document;
        try {
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = reader.read(xml);
        } catch (DocumentException e) {
            // Parse failures surface as unchecked exceptions, so the constructors declare none.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }

        // Select all element nodes. Must search using "//*"
        // otherwise namespaces declared in the root node are not returned.
        List elements = document.selectNodes("//*");

        // for each element node found                                      
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();

            // determine what namespace is associated with the element.
            Namespace ns = element.getNamespace();
            String nsPrefix = ns.getPrefix();
            if (ns != null) {
                // an element without prefix gets the given default namespace prefix
                if ("".equals(ns.getPrefix())) {
                    // Trimmed, so a default prefix made only of spaces becomes the empty prefix. A
                    // null default prefix fails here as soon as an unprefixed element is met.
                    nsPrefix = defaultNamespacePrefix.trim();
                }

                // if we haven't encountered the namespace before, then
                // log the prefix and URI
                if (!namespaces.containsKey(nsPrefix)) {
                    namespaces.put(nsPrefix, ns);
                    if (log.isDebugEnabled()) {
                        log.debug("Adding namespace 'xmlns" + (nsPrefix.equals("") ? "" : ":" + nsPrefix) +
                                '=' + ns.getURI() +
                                "'");
                    }
                }
            }
        }
    }

    /**
     * An unknown prefix throws instead of returning null, so an expression using an unmapped
     * prefix fails rather than silently matching nothing.
     */
    public String getNamespaceURI(String prefix) {
        Namespace ns = (Namespace) namespaces.get(prefix);
        if (ns == null) {
            throw new RuntimeException("Undefined namespace prefix '" + prefix + "'.");
        }
        return ns.getURI();
    }

    /**
     * @param nsuri String
     * @return String
     */
    public String getPrefix(String nsuri) {
        throw new UnsupportedOperationException("This class was designed for XPath processing only.");
    }

    /**
     * @param nsuri String
     * @return Iterator
     */
    public Iterator getPrefixes(String nsuri) {
        throw new UnsupportedOperationException("This class was designed for XPath processing only.");
    }
}
