package com.fentatix.integration.client.workflow;

import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes workflow files for the runner and runs them, in this JVM or in a new one.
 */
public class Workflows
{
    /**
     * @return A component element for the class, with name and value pairs as its properties.
     */
    public static String component( Class stepClass, String... properties )
    {
        StringBuffer sb = new StringBuffer( "<component class=\"" + stepClass.getName() + "\">" );
        for ( int i = 0; i < properties.length; i += 2 )
        {
            sb.append( "<property name=\"" ).append( properties[i] ).append( "\">" )
              .append( StringEscapeUtils.escapeXml( properties[i + 1] ) ).append( "</property>" );
        }
        return sb.append( "</component>" ).toString();
    }

    /**
     * Writes dir/workflow.xml, with dir/tmp as its temp folder and "test" as its configuration identifier.
     */
    public static File workflow( File dir, File request, String requestFormat, File response, String responseFormat,
                                 String preComponents, String postComponents ) throws IOException
    {
        File workflow = new File( dir, "workflow.xml" );
        FileUtils.writeStringToFile( workflow, "<workflow><general configurationIdentifier=\"test\" tempFolder=\""
            + new File( dir, "tmp" ) + "\" deleteTemporaryFiles=\"false\">"
            + ( request == null ? "" : "<request file=\"" + request + "\" format=\"" + requestFormat + "\"/>" )
            + ( response == null ? "" : "<response file=\"" + response + "\" format=\"" + responseFormat + "\"/>" )
            + "</general><preProcess>" + preComponents + "</preProcess><postProcess>" + postComponents
            + "</postProcess></workflow>", "UTF-8" );
        return workflow;
    }

    /**
     * Writes the content, in UTF-8, to the file of that name in dir.
     */
    public static File write( File dir, String name, String content ) throws IOException
    {
        File file = new File( dir, name );
        FileUtils.writeStringToFile( file, content, "UTF-8" );
        return file;
    }

    public static Pipeline run( File workflow ) throws Exception
    {
        return WorkflowRunner.run( workflow );
    }

    /**
     * Runs the workflow in a new JVM, for the steps that end it.
     * 
     * @param systemProperties "name=value" pairs.
     * @return The exit code.
     */
    public static int runInNewJvm( File workflow, String... systemProperties ) throws Exception
    {
        List command = new ArrayList();
        command.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath() );
        for ( int i = 0; i < systemProperties.length; i++ )
        {
            command.add( "-D" + systemProperties[i] );
        }
        command.addAll( Arrays.asList( new String[] { "-cp", System.getProperty( "java.class.path" ),
            WorkflowRunner.class.getName(), workflow.getPath() } ) );
        return new ProcessBuilder( command ).inheritIO().start().waitFor();
    }
}
