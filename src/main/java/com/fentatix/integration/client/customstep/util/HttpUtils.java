package com.fentatix.integration.client.customstep.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;

/**
 * Contains utility functions that are use by the various HTTP service calls.
 */
public final class HttpUtils
{
    private static Logger log = Logger.getLogger( HttpUtils.class );

    /**
     * Integer.getInteger also returns this when http.proxyPort is set but not a valid integer.
     */
    private static final int DEFAULT_HTTP_PROXY_PORT = 80;

    /**
     * The order sets the scheme priority when a proxy offers several: NTLM first, then Digest,
     * then Basic.
     */
    private static final List DEFAULT_AUTH_PREFS = new ArrayList( 3 );

    static
    {
        DEFAULT_AUTH_PREFS.add( "NTLM" );
        DEFAULT_AUTH_PREFS.add( "Digest" );
        DEFAULT_AUTH_PREFS.add( "Basic" );
    }

    /**
     * Returns an HTTP client instance. The socket timeout will be disabled (i.e. no timeout).
     * 
     * @return Returns the HTTP client instance.
     */
    public static HttpClient getHttpClient()
    {
        HttpClient httpClient = new HttpClient();

        // Disable the socket timeout to allow for any bandwidth/file size.
        httpClient.getParams().setSoTimeout( 0 );

        String proxyHost = System.getProperty( "http.proxyHost" );
        Integer proxyPort = Integer.getInteger( "http.proxyPort", DEFAULT_HTTP_PROXY_PORT );
        String proxyUser = System.getProperty( "http.proxyUser" );
        String proxyPassword = System.getProperty( "http.proxyPassword" );
        // A blank host means no proxy; the port, user and password properties are then ignored.
        if ( proxyHost != null && proxyHost.trim().length() > 0 )
        {
            log.info( new StringBuffer().append( "Using HTTP proxy " ).append( proxyHost ).append( ":" ).append( proxyPort.intValue() ).toString() );

            httpClient.getHostConfiguration().setProxy( proxyHost, proxyPort );

            // A blank user skips authentication, but an empty password is accepted; only a null
            // password is refused.
            if ( proxyUser != null && proxyUser.trim().length() > 0 && proxyPassword != null )
            {
                log.info( new StringBuffer().append( "Using HTTP proxy credentials for " ).append( proxyUser ).toString() );

                // The scheme priority is set only when credentials are supplied.
                httpClient.getParams().setParameter( "http.auth.scheme-priority", DEFAULT_AUTH_PREFS );
                // AuthScope.ANY offers these credentials to any proxy host, port and realm.
                httpClient.getState().setProxyCredentials( AuthScope.ANY,
                                                           HttpUtils.createProxyCredentials( proxyUser, proxyPassword ) );
            }
        }

        return httpClient;
    }

    /**
     * Create a credentials object for the proxy. If http.proxyNTDomain is set, the credentials object is a ntlm
     * credentials object, otherwise, it is a username-password credentials object.
     * 
     * @param pUserName http.proxyUser system property
     * @param pPassword http.proxyPassword system property
     * @return credentials object
     */
    public static UsernamePasswordCredentials createProxyCredentials( String pUserName, String pPassword )
    {
        UsernamePasswordCredentials credentials;

        // NTLM credentials are only used when http.proxyNTDomain is set
        String ntDomain = System.getProperty( "http.proxyNTDomain" );
        if ( ntDomain != null && ntDomain.trim().length() > 0 )
        {
            String ntHost = System.getProperty( "http.proxyNTHost" );
            // Only a missing property triggers lookup; an empty http.proxyNTHost value is passed
            // through as-is.
            if ( ntHost == null )
            {
                try
                {
                    ntHost = InetAddress.getLocalHost().getHostName();
                }
                catch ( UnknownHostException e )
                {
                    // If the local name cannot be resolved, an empty workstation name is sent, so
                    // credentials are still built.
                    ntHost = "";
                }
            }
            // NTCredentials extends UsernamePasswordCredentials, so one return type covers both
            // branches.
            credentials = new NTCredentials( pUserName, pPassword, ntHost, ntDomain );
        }
        else
        {
            credentials = new UsernamePasswordCredentials( pUserName, pPassword );
        }

        return credentials;
    }
}
