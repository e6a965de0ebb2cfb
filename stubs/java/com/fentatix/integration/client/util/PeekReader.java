package com.fentatix.integration.client.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Stand-in for the integration client's reader with a look-ahead buffer: the next characters can be compared before
 * they are read.
 */
public class PeekReader extends Reader
{
    private final Reader in;
    private final char[] buffer;
    /** The peeked characters not read yet are buffer[start..end). */
    private int start = 0;
    private int end = 0;

    public PeekReader( Reader in, int peekSize )
    {
        this.in = in;
        this.buffer = new char[peekSize];
    }

    /**
     * @return True when the next characters, which stay unread, start with the text.
     */
    public boolean bufferStartsWith( String text )
    {
        try
        {
            fill();
        }
        catch ( IOException e )
        {
            return false;
        }
        return text.length() <= end - start && new String( buffer, start, text.length() ).equals( text );
    }

    /**
     * @return True when no peeked character waits to be read.
     */
    public boolean bufferIsEmpty()
    {
        return start == end;
    }

    private void fill() throws IOException
    {
        System.arraycopy( buffer, start, buffer, 0, end - start );
        end -= start;
        start = 0;
        int n = 0;
        while ( end < buffer.length && ( n = in.read( buffer, end, buffer.length - end ) ) >= 0 )
        {
            end += n;
        }
    }

    public int read( char[] cbuf, int off, int len ) throws IOException
    {
        if ( bufferIsEmpty() )
        {
            return in.read( cbuf, off, len );
        }
        int n = Math.min( len, end - start );
        System.arraycopy( buffer, start, cbuf, off, n );
        start += n;
        return n;
    }

    public void close() throws IOException
    {
        in.close();
    }
}
