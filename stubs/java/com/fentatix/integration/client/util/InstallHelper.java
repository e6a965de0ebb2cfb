package com.fentatix.integration.client.util;

import java.io.File;

/**
 * Stand-in for the integration client's installation folders: the folder of the last-run-date files is the system
 * property com.fentatix.integration.client.lrdFolder, by default "lrd" in the working directory.
 */
public class InstallHelper
{
    public static File getLRDFolder()
    {
        return new File( System.getProperty( "com.fentatix.integration.client.lrdFolder", "lrd" ) );
    }
}
