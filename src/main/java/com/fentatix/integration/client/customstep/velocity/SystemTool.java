package com.fentatix.integration.client.customstep.velocity;

/**
 * Exposes any JVM system property to templates. An unset key yields null.
 */
public class SystemTool {
    /**
     * Returns the value of the java system property with the given key.
     * <br>eg: $system.getProperty('java.io.tmpdir')
     * <br>eg: any properties set with System.setProperty(key, value)
     * @param key
     * @return
     */
    public String getProperty(String key) {
        return System.getProperty(key);
    }
}
