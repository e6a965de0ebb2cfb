/*
 * Wraps one delimited text file for Velocity templates, reporting its name, path, timestamp, size,
 * content and row counts. Row counts come from a single lazy pass: the first lineCount call runs
 * initialize, which reads the file through CSVReader with the configured delimiter, quote
 * character and encoding, and recordCount builds on lineCount. When a target file is given, name
 * and path describe that file, while timestamp, size, content and counting still use the source
 * file.
 */
package com.fentatix.integration.client.customstep.velocity;

import com.fentatix.integration.client.customstep.util.csv.CSVReader;
import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.util.IOHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Provides file specific functionality to Velocity scripts.
 */
public class CsvExportFileTool extends FileTool {
    private int lineCount = 0;
    private File file;
    /**
     * When set, this file replaces file only in what name and path report.
     */
    private File targetFile;
    private boolean headerPresent;
    private char csvDelimiter;
    private char csvQuoteCharacter;
    /**
     * The constructor always overwrites this default with its encoding argument.
     */
    private String encoding = "UTF-8";
    private boolean initialized = false;

    public CsvExportFileTool( File file, boolean csvHeaderPresent, char csvDelimiter, char csvQuoteCharacter, String encoding) {
        this.file = file;
        this.headerPresent = csvHeaderPresent;
        this.csvDelimiter = csvDelimiter;
        this.csvQuoteCharacter = csvQuoteCharacter;
        this.encoding = encoding;
    }

    public  CsvExportFileTool(File file, boolean csvHeaderPresent, char csvDelimiter, char csvQuoteCharacter, String encoding, File targetFile) {
        this(file, csvHeaderPresent, csvDelimiter, csvQuoteCharacter, encoding);
        this.targetFile = targetFile;
    }


    public String name() {
        if(targetFile != null)  return targetFile.getName();
        return file.getName();
    }

    public String path() {
        if(targetFile != null) return targetFile.getAbsolutePath();
        return file.getAbsolutePath();
    }

    public Date lastModified() {
        return new Date(file.lastModified());
    }

    public long size() {
        return file.length();
    }

    public String content() throws IOException {
        return content(file.getAbsolutePath(),encoding);
    }

    /**
     * returns the number of lines in the file.
     * @return Count of lines.
     * @throws IOException 
     */
    public int lineCount() throws IOException {
        // The pass runs again on each call until one completes, because initialized is set only at
        // the end of a full read.
        if (!initialized) initialize();
        return lineCount;
    }

    /**
     * Returns number of records in the file.
     * @return number of records.
     * @throws IOException
     */
    public int recordCount() throws IOException {
        int recordCount = lineCount();
        // With a header, one line is not a record, so 10 lines give 9 records; an empty file with
        // a header gives -1.
        if(headerPresent){
            recordCount = recordCount -1;
        }
        return recordCount;
    }

    private void initialize() throws IOException {
        CSVReader reader = null;
        try {
            reader = new CSVReader(new InputStreamReader(IOHelper.getInputStream(file), encoding), false, csvDelimiter, csvQuoteCharacter);
            List values = new ArrayList();
            // Each readLine call that returns true counts as one line, whatever the row holds.
            while (reader.readLine(values)) {
                lineCount++;
            }
            initialized = true;
        }
        catch (InvalidCSVFileFormat e) {
            throw new RuntimeException(e);
        }
        finally {
            if (reader != null) reader.close();
        }
    }
}
