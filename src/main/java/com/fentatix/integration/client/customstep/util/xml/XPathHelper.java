package com.fentatix.integration.client.customstep.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XPath helper class that abstracts off the JAXP API.
 * <br><br>
 * Includes the ability to set variables that can be used in the
 * xPath expression.  The variable name should be prefixed with '$'.
 */
public class XPathHelper {
    /**
     * Consulted for every prefix in each compiled expression.
     */
    private NamespaceContext nsContext;
    private Map variables = new HashMap();

    /**
     * No prefix is mapped by this context, so expressions should use unprefixed names, as produced
     * by stripNamespacePrefixes.
     */
    public XPathHelper() {
        this(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return null;
            }

            public String getPrefix(String namespaceURI) {
                return null;
            }

            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }
        });
    }

    public XPathHelper(NamespaceContext nsContext) {
        if (nsContext == null) {
            throw new IllegalArgumentException("Argument '" + nsContext + "' is required.");
        }
        this.nsContext = nsContext;
    }

    /**
     * Allows a variable to be specified in the xpath expression.
     * In the expression the variable name should be prefixed with a $.
     * @param name e.g., "userType"
     * @param value the variable value
     */
    public void setVariable(String name, Object value) {
        // Only the local part of a $name in the expression is looked up. Setting the same name
        // again replaces the value.
        this.variables.put(name, value);
    }

    public Object getVariable(Object key) {
        return variables.get(key);
    }

    /**
     * evaluate an xpath expression against the given xml and return the results.
     * @param xml InputStream The xml document to search against
     * @param xPath String the xpath expression
     * @param returnType QName the expected return type, one of:
     *   XPathConstants.BOOLEAN
     *   XPathConstants.STRING
     *   XPathConstants.NUMBER
     *   XPathConstants.NODESET
     *   XPathConstants.NODE
     * @return Object
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws XPathExpressionException
     */
    public Object evaluate(InputStream xml, String xPath, QName returnType)
            throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        // Load the input XML document, parse it and return an instance of the
        // Document class.
        DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes parsed elements carry their namespace URIs, so prefixed steps
        // resolved through nsContext can match them.
        dfactory.setNamespaceAware(true);
        // external entities are not resolved
        dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dfactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = dfactory.newDocumentBuilder();
        Node node = docBuilder.parse(new InputSource(xml));
        // A new factory, parser and XPath are built on every call. Only the context and variables
        // are kept, and the stream is read once per call.
        XPathFactory factory = XPathFactory.newInstance();
        XPath _xPath = factory.newXPath();
        _xPath.setNamespaceContext(nsContext);
        _xPath.setXPathVariableResolver(new XPathVariableResolver() {
            public Object resolveVariable(QName variableName) {
                // The variable's namespace is ignored. A name never set resolves to null.
                return getVariable(variableName.getLocalPart());
            }
        });
        XPathExpression xPathExpression = _xPath.compile(xPath);

        return xPathExpression.evaluate(node, returnType);
    }

    /**
     * Strips prefixes from element names in the given xPath expression.
     * Returns a version of the expression in which all prefixed elements
     * are stripped down the non-prefixed local name only.
     * Example: Input '/abc:root/def:id' yeilds output '/root/id'.
     * @param xPath String
     * @return String
     */
    public static String stripNamespacePrefixes(String xPath) {
        // matches: '/', '(' or '[' followed by 0 or more whitespace, followed by
        // word characters followed by ':' followed by more word characters
        // replaces: the leading '/', '(' or '[' followed by the right
        // most matching group which is in this case the element name
        Pattern pattern = Pattern.compile("([/\\(\\[])\\s*\\w+:(\\w+)");
        Matcher matcher = pattern.matcher(xPath);
        return matcher.replaceAll("$1$2");
    }
}
