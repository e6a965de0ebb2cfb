package com.fentatix.ws.integration.query;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Node;

/**
 * Stand-in for the integration client's SQ_XML query document: a query element in the namespace below, with the
 * attributes csvheader, csvdelimiter, csvquote, pagingsize and attributes (see the README).
 */
public class QueryDocument
{
    public static final String NAMESPACE = "http://www.fentatix.com/ws/integration/query";
    public static final QName QUERY_NAME = new QName( NAMESPACE, "query" );

    /**
     * The query element.
     */
    public static class Query
    {
        private final XmlObject xml;

        public Query( XmlObject xml )
        {
            this.xml = xml;
        }

        private String get( String attribute )
        {
            XmlCursor cursor = xml.newCursor();
            String value = cursor.getAttributeText( new QName( attribute ) );
            cursor.dispose();
            return value;
        }

        private void set( String attribute, String value )
        {
            XmlCursor cursor = xml.newCursor();
            if ( !cursor.setAttributeText( new QName( attribute ), value ) )
            {
                cursor.toNextToken();
                cursor.insertAttributeWithValue( attribute, value );
            }
            cursor.dispose();
        }

        public boolean getCsvheader()
        {
            return Boolean.valueOf( get( "csvheader" ) ).booleanValue();
        }

        public String getCsvdelimiter()
        {
            return get( "csvdelimiter" );
        }

        public String getCsvquote()
        {
            return get( "csvquote" );
        }

        public BigInteger getPagingsize()
        {
            String value = get( "pagingsize" );
            return value == null ? null : new BigInteger( value );
        }

        public void setPagingsize( BigInteger pagingsize )
        {
            set( "pagingsize", pagingsize.toString() );
        }

        public String getAttributes()
        {
            return get( "attributes" );
        }

        public void setAttributes( String attributes )
        {
            set( "attributes", attributes );
        }

        public Node getDomNode()
        {
            return xml.getDomNode();
        }

        /**
         * Saves the query's content; the option SaveSyntheticDocumentElement names its root element.
         */
        public void save( OutputStream os, XmlOptions options ) throws IOException
        {
            xml.save( os, options );
        }
    }
}
