package com.fentatix.integration.client.workflow;

import com.fentatix.integration.client.step.BaseCustomStep;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the integration client's run of one workflow (see the README for the workflow file). It creates,
 * configures and inits each component, executes the pre-process steps, takes the response file as the web service's
 * answer, and executes the post-process steps.
 */
public class WorkflowRunner
{
    private static Logger log = Logger.getLogger( WorkflowRunner.class );

    /**
     * Runs the workflow file given as the only argument; a failure ends the JVM with code 1.
     */
    public static void main( String[] args )
    {
        try
        {
            Pipeline pipeline = run( new File( args[0] ) );
            System.out.println( "Request: " + currentFile( pipeline.getRequestMessage() ) );
            System.out.println( "Response: " + currentFile( pipeline.getResponseMessage() ) );
        }
        catch ( Exception e )
        {
            log.error( "The workflow failed.", e );
            System.err.println( "The workflow failed: " + e.getMessage() );
            System.exit( 1 );
        }
    }

    private static String currentFile( Message message )
    {
        return message.isSetCurrentFile() ? message.getCurrentFile() : message.getOriginalFile();
    }

    /**
     * Runs a workflow file.
     * 
     * @return The pipeline, with the messages' files where the steps left them.
     */
    public static Pipeline run( File workflowFile ) throws Exception
    {
        // XMLBeans logs through the Log4j 2 API, which then needs a provider: its simple one serves
        if ( System.getProperty( "log4j2.loggerContextFactory" ) == null )
        {
            System.setProperty( "log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory" );
        }
        if ( !Logger.getRootLogger().getAllAppenders().hasMoreElements() )
        {
            Logger.getRootLogger().addAppender( new ConsoleAppender( new PatternLayout( "%d{HH:mm:ss} %-5p %c{1} %X - %m%n" ) ) );
            Logger.getRootLogger().setLevel( Level.INFO );
        }
        Element workflow = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( workflowFile ).getDocumentElement();
        Element general = (Element) workflow.getElementsByTagName( "general" ).item( 0 );
        Element request = (Element) general.getElementsByTagName( "request" ).item( 0 );
        Element response = (Element) general.getElementsByTagName( "response" ).item( 0 );

        GlobalConfig config = new GlobalConfig( new GlobalConfig.General( new Message( null, format( request ) ),
                                                                          new Message( null, format( response ) ),
                                                                          general.getAttribute( "configurationIdentifier" ),
                                                                          !"false".equals( general.getAttribute( "deleteTemporaryFiles" ) ) ) );
        String tempFolder = StringUtils.trimToNull( general.getAttribute( "tempFolder" ) );
        if ( tempFolder != null )
        {
            new File( tempFolder ).mkdirs();
        }
        String productCode = StringUtils.trimToNull( general.getAttribute( "productCode" ) );
        List preSteps = createSteps( workflow, "preProcess", config, tempFolder, productCode );
        List postSteps = createSteps( workflow, "postProcess", config, tempFolder, productCode );

        Pipeline pipeline = new Pipeline( new Message( absolutePath( request ), format( request ) ),
                                          new Message( null, format( response ) ) );
        for ( int i = 0; i < preSteps.size(); i++ )
        {
            ( (BaseCustomStep) preSteps.get( i ) ).execute( pipeline );
        }
        // The web service's answer
        pipeline.getResponseMessage().setOriginalFile( absolutePath( response ) );
        pipeline.getResponseMessage().setCurrentFile( absolutePath( response ) );
        for ( int i = 0; i < postSteps.size(); i++ )
        {
            ( (BaseCustomStep) postSteps.get( i ) ).execute( pipeline );
        }
        return pipeline;
    }

    private static List createSteps( Element workflow, String phase, GlobalConfig config, String tempFolder,
                                     String productCode ) throws Exception
    {
        List steps = new ArrayList();
        NodeList phases = workflow.getElementsByTagName( phase );
        if ( phases.getLength() == 0 )
        {
            return steps;
        }
        NodeList components = ( (Element) phases.item( 0 ) ).getElementsByTagName( "component" );
        for ( int i = 0; i < components.getLength(); i++ )
        {
            Element component = (Element) components.item( i );
            BaseCustomStep step = (BaseCustomStep) Class.forName( component.getAttribute( "class" ) ).getDeclaredConstructor().newInstance();
            Properties parameters = new Properties();
            NodeList properties = component.getElementsByTagName( "property" );
            for ( int j = 0; j < properties.getLength(); j++ )
            {
                Element property = (Element) properties.item( j );
                parameters.setProperty( property.getAttribute( "name" ), property.getTextContent() );
            }
            step.configure( parameters, tempFolder, productCode );
            step.init( config );
            steps.add( step );
        }
        return steps;
    }

    private static MessageFormat.Enum format( Element message )
    {
        return message == null ? null : MessageFormat.Enum.forString( message.getAttribute( "format" ) );
    }

    private static String absolutePath( Element message )
    {
        String file = message == null ? null : StringUtils.trimToNull( message.getAttribute( "file" ) );
        return file == null ? null : new File( file ).getAbsolutePath();
    }
}
