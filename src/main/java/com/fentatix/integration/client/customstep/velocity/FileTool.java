package com.fentatix.integration.client.customstep.velocity;

import com.fentatix.integration.client.customstep.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Provides file specific functionality to Velocity scripts.
 */
public class FileTool {

    /**
     * Returns the date this file was last modified.
     * @param filename Full path of the file
     * @return Date file was last modified
     */
    public Date lastModified(String filename) {
        // A missing file yields the epoch date, since File.lastModified returns 0 for it.
        return new Date( new File(filename).lastModified() );
    }

    /**
     * Returns the size of the given file in bytes.
     * @param filename Full path of the file
     * @return file size in bytes
     */
    public long size(String filename) {
        // A missing file reports size 0 instead of failing.
        return new File(filename).length();
    }

    /**
     * Returns the contents of the file as a string.
     * The encoding of 'UTF-8' is assumed.
     * @param filename Full path of the file
     * @return file contents
     * @throws IOException On read error
     */
    public String content(String filename) throws IOException {
        return content(filename, "UTF-8");
    }


    /**
     * Returns the contents of the file as a string.
     * @param filename Full path of the file
     * @param encoding Encoding of the file eg: US-ASCII,UTF-8
     * @return file contents
     * @throws IOException On read error
     */
    public String content(String filename, String encoding) throws IOException {
        // Throws IOException if the file cannot be read, for example when it is missing.
        return FileUtils.readFileToString(new File(filename), encoding);
    }

    /**
     * Returns the number of lines in the given file.
     * @param filename Full path of the file
     * @return Number of lines
     * @throws IOException On read error
     */
    public int lineCount(String filename) throws IOException {
        return FileUtils.getLineCount(new File(filename));
    }

}
