package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.csv.CSVReader;
import com.fentatix.integration.client.customstep.util.csv.CsvWriter;
import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.integration.client.util.QueryRuntimeHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.query.QueryDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p/>
 * Replaces all instances of character sequences in CSV columns from the response message.<br>
 * <br>
 * This step allows to replace all instances of occurrences specified via the 'strings' parameter.<br>
 * The matched strings will be replaced by the counterpart defined via the 'replaceStrings' parameter.<br>
 * <br>
 * To configure this step, the following parameters must be defined in the client configuration file:<br>
 * <br>
 * <code><pre>&lt;component class="com.fentatix.integration.client.customstep.csv.ReplaceAllPostStep"></code><br>
 * &nbsp;&nbsp;&nbsp;&nbsp;<code>&lt;property name="strings">strings&lt;/property></code> <i>// optional</i><br>
 * &nbsp;&nbsp;&nbsp;&nbsp;<code>&lt;property name="replaceStrings">replaceStrings&lt;/property></code> <i>// optional</i><br>
 * &nbsp;&nbsp;&nbsp;&nbsp;<code>&lt;property name="stringsDelimiter">stringsDelimiter&lt;/property></code> <i>// optional</i><br>
 * <code>&lt;/component></code><br>
 * <code>&lt;!-- The string sequences that will be replaced to new values. Strings without a counterpart
 * in the 'replaceStrings' parameter are replaced by an empty string.<br>
 * By default, the string sequences are comma-separated.</code><br>
 * <code>&lt;parameter name="strings" value="'","\" " /></code><br>
 *<br>
 * <code>&lt;!-- The string sequences to which the strings in the above parameter will be replaced.
 * By default, the string sequences are comma-separated.</code><br>
 * <code>&lt;parameter name="replaceStrings" value="','," /></code><br>
 * <br>
 * &lt;!-- the delimiter character for 'strings' and 'replaceStrings' parameters. --><br>
 * &lt;parameter name="stringsDelimiter" value="," /><br>
 * <br>
 * <br>
 * <b>prepareExecution</b>: Not Supported<br>
 * <b>execute</b>: Supported<br>
 * <br>
 */
public class ReplaceAllPostStep extends BaseCustomCsvPostStep {
    private static Logger log = Logger.getLogger(ReplaceAllPostStep.class);

    public static final char DEFAULT_STRING_DELIMITER = ',';
    
    /**
     * With both arrays empty, replace returns every value unchanged.
     */
    private String[] strings = new String[0];
    private String[] replaceStrings = new String[0];

    public ReplaceAllPostStep() {
        registerParameterName("strings");
        registerParameterName("replaceStrings");
        registerParameterName("stringsDelimiter");
    }

    public String[] getStrings() {
        return this.strings;
    }

    public void setStrings( String[] strings ) {
        // A null array fails with NullPointerException. Each entry must be non-empty.
        for(int i=0; i<strings.length; i++) {
            if ( strings[i] == null || "".equals(strings[i]) ){
                throw new IllegalArgumentException("Argument strings[" + i + "] cannot be empty or null.");
            }
        }
        this.strings = strings;
    }

    public String[] getReplaceStrings() {
        return this.replaceStrings;
    }

    public void setReplaceStrings( String[] replacedStrings ) {
        // Entries may be empty, which deletes the matched string, but must not be null.
        for(int i=0; i<replacedStrings.length; i++) {
            if ( replacedStrings[i] == null ){
                throw new IllegalArgumentException("Argument replaceStrings[" + i + "] cannot be null.");
            }
        }
        this.replaceStrings = replacedStrings;
    }

    /**
     * {@inheritDoc}
     */
    public String getIdentifier() {
        return ReplaceAllPostStep.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "Post-processing step to replace strings all over in a CSV file.";
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return ReplaceAllPostStep.class.getSimpleName();
    }

    public void init( GlobalConfig config ) {

        super.init(config);

        if ( !isActive() ) {
            return;
        }

        char stringsDelimiter = DEFAULT_STRING_DELIMITER;

        String sDelimiter = parameters.getProperty("stringsDelimiter");
        // A whitespace-only value counts as blank and keeps ','. A space or tab therefore cannot
        // be the delimiter, and values like ";;" are rejected.
        if ( !StringUtils.isBlank(sDelimiter) ) {
            char chars[] = sDelimiter.toCharArray();
            if ( chars.length > 1 ) {
                throw new IllegalArgumentException("The 'stringsDelimiter' parameter must be a single character.");
            }
            stringsDelimiter = chars[0];
        }

        // Blank parameters keep the current (empty by default) arrays.
        String sString = StringEscapeUtils.unescapeJava(parameters.getProperty("strings"));
        if ( !StringUtils.isBlank(sString) ) {
            // Empty tokens are kept: "a,,b" gives ["a", "", "b"], and setStrings then rejects the
            // empty entry. A trailing delimiter yields a trailing empty token.
            setStrings( StringUtils.splitPreserveAllTokens(sString, stringsDelimiter) );
        }

        String sReplacedString = StringEscapeUtils.unescapeJava(parameters.getProperty("replaceStrings"));
        if ( !StringUtils.isBlank(sReplacedString) ) {
            // Here empty tokens are allowed: "x,,y" deletes the second search string.
            setReplaceStrings( StringUtils.splitPreserveAllTokens(sReplacedString, stringsDelimiter) );
        }
    }

    public void execute( Pipeline pipeline ) throws StepException {
        if ( !isActive() ) {
            log.info("The step is inactive.");
            return;
        }

        super.execute(pipeline);

        try {
            Message request = pipeline.getRequestMessage();
            File fileReq = new File(request.getOriginalFile());
            // CSV delimiter and quote come from the query in the request's original file, and only
            // their first character is used. A null value keeps the current setting. An empty
            // value throws StringIndexOutOfBoundsException, which is wrapped as StepException.
            QueryDocument.Query query = QueryRuntimeHelper.loadQueryInStep(fileReq, super.productCode);
            if(query.getCsvdelimiter() != null) {
                setCsvDelimiter(query.getCsvdelimiter().charAt(0));
            }
            if(query.getCsvquote() != null) {
                setCsvQuoteCharacter(query.getCsvquote().charAt(0));
            }

            Message response = pipeline.getResponseMessage();
            
            File fileIn = null;
            // Prefers the current file so this step works on the output of earlier steps, falling
            // back to the original file.
            if ( response.isSetCurrentFile() ) {
                fileIn = new File(response.getCurrentFile());
            }
            else {
                fileIn = new File(response.getOriginalFile());
            }

            File fileOut = createTempFile();

            execute(fileIn, fileOut);

            // Later steps read the replaced data from the temp file.
            response.setCurrentFile(fileOut.getAbsolutePath());
        }
        catch (Exception e) {
            throw new StepException(e);
        }
    }

    /**
     * Transformation method
     *
     * @param in the file holding the source to be transformed
     * @param out the file to write the modified datas into
     * @throws IOException if an I/O exception occurs.
     */
    public void execute( File in, File out ) throws IOException, InvalidCSVFileFormat {
        CSVReader reader = null;
        CsvWriter writer = null;

        try {
            // Reader and writer share the delimiter and quote, so the output keeps the input's CSV
            // layout.
            reader = new CSVReader(new InputStreamReader(IOHelper.getInputStream(in), getEncoding()), false, getCsvDelimiter(), getCsvQuoteCharacter());
            writer = new CsvWriter(new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(out), getClass().getName()), getEncoding())), getCsvDelimiter(), getCsvQuoteCharacter());

            // Applies the replacements to every column of every line
            List<String> values = new ArrayList<String>();

            while( reader.readLine(values) ) {

                for (int i=0; i<values.size(); i++) {
                    values.set(i, replace(values.get(i)));
                }

                writer.writeLine(values);
                writer.flush();
            }
            
        }
        finally {
            if ( reader != null ) {
                reader.close();
            }
            if ( writer != null) {
                writer.close();
            }
        }
    }

    protected String replace(String value){
        // Replacements run in order, each on the result of the previous one. With strings "a,b"
        // and replaceStrings "b,c", "a" becomes "b" and then "c". A search string without a
        // counterpart is deleted, and extra replaceStrings are ignored.
        for(int i=0; i<strings.length; i++) {
            String repl = "";
            if ( i < replaceStrings.length) {
                repl = replaceStrings[i];
            }
            value = StringUtils.replace(value, strings[i], repl);
        }

        return value;
    }
}
