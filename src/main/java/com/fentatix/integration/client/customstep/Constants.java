/*
 * Holds the namespace URIs and the charset name shared by the custom steps; the base step's
 * default encoding comes from UTF8.
 */
package com.fentatix.integration.client.customstep;

/**
 * Constants used throughout the application. 
 */
public abstract class Constants {
	
	public static final String ITK_NAMESPACE = "http://www.fentatix.com/ws/integration/toolkit/2005/07";
	public static final String CLI_NAMESPACE = "http://www.fentatix.com/ws/integration/client";
	
	public static final String UTF8 = "UTF-8";	
}
