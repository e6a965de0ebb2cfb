package com.fentatix.integration.client.util;

import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.query.QueryDocument;

import java.io.File;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in for the integration client's query loader: it parses an SQ_XML query file.
 */
public class QueryRuntimeHelper
{
    public static QueryDocument.Query loadQueryInStep( File queryFile, String productCode ) throws StepException
    {
        try
        {
            XmlCursor cursor = XmlObject.Factory.parse( queryFile ).newCursor();
            cursor.toFirstChild();
            if ( !QueryDocument.QUERY_NAME.equals( cursor.getName() ) )
            {
                throw new StepException( "The file " + queryFile + " is not a query: its root is " + cursor.getName() + "." );
            }
            return new QueryDocument.Query( cursor.getObject() );
        }
        catch ( StepException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new StepException( e );
        }
    }
}
