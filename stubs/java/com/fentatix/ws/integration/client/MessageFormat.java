package com.fentatix.ws.integration.client;

/**
 * Stand-in for the integration client's message formats.
 */
public final class MessageFormat
{
    public static final Enum CSV = new Enum( "CSV" );
    public static final Enum XML = new Enum( "XML" );
    public static final Enum SQ_XML = new Enum( "SQ_XML" );
    public static final Enum T_XML = new Enum( "T_XML" );
    public static final Enum T_SOAP = new Enum( "T_SOAP" );
    public static final Enum OTHER = new Enum( "OTHER" );

    private static final Enum[] VALUES = { CSV, XML, SQ_XML, T_XML, T_SOAP, OTHER };

    private MessageFormat()
    {
    }

    /**
     * One format; formats are compared by identity.
     */
    public static final class Enum
    {
        private final String name;

        private Enum( String name )
        {
            this.name = name;
        }

        /**
         * @return The format of that name, or null for an unknown name.
         */
        public static Enum forString( String name )
        {
            for ( int i = 0; i < VALUES.length; i++ )
            {
                if ( VALUES[i].name.equals( name ) )
                {
                    return VALUES[i];
                }
            }
            return null;
        }

        public String toString()
        {
            return name;
        }
    }
}
