/*
 * Wraps an exported XML file for Velocity templates. Name, path, timestamp, size, content and line
 * count come straight from the file or the FileTool helpers, with content read as UTF-8.
 * recordCount parses the file again on every call and uses XPath to count the child elements of
 * the export wrapper elements.
 */
package com.fentatix.integration.client.customstep.velocity;

import com.fentatix.integration.client.customstep.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

/**
 * Provides file specific functionality to Velocity scripts.
 */
public class XmlExportFileTool extends FileTool {

    private File file;

    public XmlExportFileTool(File file) {
        this.file = file;
    }

    public String name() {
        return file.getName();
    }

    public String path() {
        return file.getAbsolutePath();
    }

    public Date lastModified() {
        return new Date(file.lastModified());
    }

    public long size() {
        return file.length();
    }

    public String content() throws IOException {
        return content(file.getAbsolutePath());
    }

    public int lineCount() throws IOException {
        return lineCount(file.getAbsolutePath());
    }

    /**
     * Returns the number of records contained in the file.  Records can
     * consist of ExportTXML and ExportXML elements.
     * @return
     * @throws IOException
     */
    public int recordCount() throws IOException {

        // Resolves the 'itk' prefix used in the XPath expression.
        NamespaceContext nsContext = new NamespaceContext() {
            // Only the itk prefix is bound; any other prefix maps to the empty namespace URI.
            public String getNamespaceURI(String prefix) {
                if ("itk".equals(prefix)) {
                    return Constants.ITK_NAMESPACE;
                }
                else {
                    return "";
                }
            }

            public String getPrefix(String namespaceURI) {
                throw new UnsupportedOperationException();
            }

            public Iterator getPrefixes(String namespaceURI) {
                throw new UnsupportedOperationException();
            }
        };


        int recordCount = 0;
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        xPath.setNamespaceContext(nsContext);
        FileInputStream in = new FileInputStream(file);
        InputSource inputSource = new InputSource(in);
        try {
            // Counts element children of every ExportTXML and ExportXML element anywhere in the
            // document, e.g. two ExportXML children plus three ExportTXML children give 5.
            XPathExpression xPathExpression = xPath.compile("count(//itk:ExportTXML/*) + count(//itk:ExportXML/*)");

            // XPath renders a whole number without a fraction, e.g. "5" rather than "5.0", so
            // parseInt accepts the result.
            recordCount = Integer.parseInt(xPathExpression.evaluate(inputSource));
        }
        catch (XPathExpressionException e) {
            // An invalid expression or unreadable XML surfaces as an unchecked exception; the
            // finally block still closes the stream.
            throw new RuntimeException(e);
        }
        finally {
            in.close();
        }

        return recordCount;
    }
}
