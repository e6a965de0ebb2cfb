package com.fentatix.integration.client.customstep.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.rules.ExternalResource;

/**
 * The JDK's HTTP server on a free loopback port while a test runs. A path holding "missing" gets 404 and a text body, a
 * path ending in ".txt" gets a text body, any other an XML one. Each request is kept as "METHOD path Authorization
 * X-Batch Content-Type body".
 */
public class LocalHttpServer extends ExternalResource implements HttpHandler
{
    public final List requests = new ArrayList();

    private HttpServer server;

    protected void before() throws IOException
    {
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/", this );
        server.start();
    }

    public String url( String path )
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected void after()
    {
        server.stop( 0 );
    }

    public void handle( HttpExchange exchange ) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        requests.add( exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst( "Authorization" ) + " "
            + exchange.getRequestHeaders().getFirst( "X-Batch" ) + " " + exchange.getRequestHeaders().getFirst( "Content-Type" ) + " "
            + IOUtils.toString( exchange.getRequestBody(), StandardCharsets.UTF_8 ) );
        int status = path.contains( "missing" ) ? 404 : 200;
        boolean text = status == 404 || path.endsWith( ".txt" );
        byte[] body = ( status == 404 ? "not found" : text ? "text of " + path : "<doc path=\"" + path + "\"/>" ).getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders().set( "Content-Type", text ? "text/plain" : "text/xml" );
        exchange.sendResponseHeaders( status, body.length );
        exchange.getResponseBody().write( body );
        exchange.close();
    }
}
