package com.fentatix.integration.client.util;

import java.io.File;

/**
 * Stand-in for the integration client's configuration board: its file is the system property
 * com.fentatix.integration.client.configBoardFile, by default "configboard.xml" in the working directory.
 */
public class ConfigurationBoardRuntimeHelper
{
    public static File getDefaultConfigBoardFile()
    {
        return new File( System.getProperty( "com.fentatix.integration.client.configBoardFile", "configboard.xml" ) );
    }
}
