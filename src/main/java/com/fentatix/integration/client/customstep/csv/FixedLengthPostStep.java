package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.csv.CSVReader;
import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This post-processing step converts a CSV file to a fixed-length format.
 * <p/>
 * The 'columnsFile' parameter is used to specify the properties file that describes the columns.
 * The property keys are the numeric column indexes '0', '1', ... The values specify a method and a length:
 * <ul>
 * <li>rightPad(20) will pad the column to 20 characters (default pad character is the space).</li>
 * <li>rightPad(20, "X") will pad the column to 20 characters with the X character.</li>
 * <li>leftPad(20) will pad the column to 20 characters (default pad character is the space).</li>
 * <li>leftPad(20, "X") will pad the column to 20 characters with the X character.</li>
 * </ul>
 * <p>
 * The 'truncate' parameter is used to specify if the data can be truncated.  Otherwise an exception is thrown.
 */
public class FixedLengthPostStep extends BaseCustomCsvPostStep {

    /** The logger. */
    private static Logger log = Logger.getLogger(FixedLengthPostStep.class);
    
    /** The specification of the columns */
    private List columns;
    
    /** 
     * Indicates whether the data can be truncated or not. 
     * Default value is true.
     */
    private boolean truncate = true;
    
    /**
     * Constructs a new instance of FixedLengthPostStep.
     */
    public FixedLengthPostStep() {

        registerParameterName("columnsFile");
        registerParameterName("truncate");
    }

    /**
     * Returns the specification of the columns. 
     * 
     * @return the specification of the columns.
     */
    public List getColumns() {
        return columns;
    }

    /**
     * Sets the specification of the columns.  
     *
     * @param columns the specification of the columns.
     */
    public void setColumns(List columns) {
        this.columns = columns;
    }
    
    /**
     * Returns whether the data can be truncated or not.
     * 
     * @return whether the data can be truncated or not. The default value is true.
     */
    public boolean isTruncate() {
        return truncate;
    }

    /**
     * Sets whether the data can be truncated or not. The default value is true. 
     * 
     * @param truncate specifies whether the data can be truncated or not.
     */
    public void setTruncate(boolean truncate) {
        this.truncate = truncate;
    }

    /**
     * {@inheritDoc}
     */
    public String getIdentifier() {
        return "FixedLengthPostStep";
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {

        return "Post-processing step to convert to a fixed length format.";      
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "FixedLengthPostStep";
    }
    
    /**
     * {@inheritDoc}
     */
    public void init(GlobalConfig config) {

        super.init(config);

        if (!isActive()) {
            return;
        }

        // Checked only for active steps, because an inactive step has already returned.
        String columnsFile = parameters.getProperty("columnsFile");
        if (StringUtils.isBlank(columnsFile)) {
            throw new IllegalArgumentException("The 'columnsFile' parameter is mandatory.");
        }
        
        try {
            if (isActive()) {
                columns = getColumns(columnsFile);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        // Truncation is on unless the parameter is present and not "true".
        truncate = Boolean.valueOf(parameters.getProperty("truncate", "true")).booleanValue();
    }

    /**
     * {@inheritDoc}
     */
    public void execute(Pipeline pipeline) throws StepException {

        if (!isActive()) {
        	log.info("The step is inactive.");
            return;
        }
        
        super.execute(pipeline);
        
        try {
        	
        	Message responseMessage = pipeline.getResponseMessage();
        	File inFile = new File(responseMessage.getCurrentFile());
        	File outFile = createTempFile();
            
        	execute(inFile, outFile);
        	
        	responseMessage.setCurrentFile(outFile.getAbsolutePath());
            
        } catch (Exception e) {
        	
            throw new StepException(e);
        }
    }
    
    /**
     * Converts the CSV file to a fixed-length format.
     *
     * @param inFile  The file to convert.
     * @param outFile The converted file.
     * @throws IOException if something goes wrong.
     */
    public void execute(File inFile, File outFile) throws IOException, InvalidCSVFileFormat {

        CSVReader reader = null;
        Writer writer = null;
        
        try {

            // The reader and the writer use the same encoding, so characters are not converted
            // between input and output.
            reader = new CSVReader(new InputStreamReader(IOHelper.getInputStream(inFile), getEncoding()), false, getCsvDelimiter(), getCsvQuoteCharacter());
            writer = new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(outFile), getClass().getName()), getEncoding()));
            
            // Get the formatters
            List formatters = new ArrayList();
            // One formatter per configured column, in index order, built once per file.
            Iterator iter = columns.iterator();
            while(iter.hasNext()) {
                String column = (String) iter.next();
                formatters.add(new Formatter(column));
            }
            
            List values = new ArrayList();
            int row = 0;

            // Formatted fields are joined with no delimiter, and each row ends with "\n" whatever
            // the platform.
            while (reader.readLine(values)) {
                
                row ++;
                
                // A row with more values than configured columns fails. A row with fewer values
                // simply produces a shorter line.
                for(int i=0; i<values.size(); i++) {
                    
                    String value = (String) values.get(i);
                    
                    // Format the value
                    Formatter formatter = null;
                    try {
                        formatter = (Formatter) formatters.get(i);
                        value = formatter.format(value, truncate); 
                    } catch (IndexOutOfBoundsException e) {
                        // Column indexes in this message are zero-based.
                        throw new IllegalArgumentException("No pattern was specified for column " + i + ".");
                    } catch (ValueTooLargeException e) {
                        // The row count starts at 1 and counts every line the reader returns.
                        throw new RuntimeException("The value '" + value + "' found in row " + row  + " at column " + i 
                                + " is too large to fit in the specified width: " + formatter.width + ".");
                    }
                    writer.write(value);
                }
                
                writer.write("\n");
            }

        } finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }

        }

    }
    
    /**
     * Parses the columns file.
     * 
     * @param columnsFile the properties file.
     * @return a list containing the columns.
     * @throws IOException if something goes wrong.
     */
    protected List getColumns(String columnsFile) throws FileNotFoundException, IOException {
        
        // The keys must be exactly 0 to n-1. A gap, a negative key or a key of n or more makes
        // set() throw IndexOutOfBoundsException. For example, keys 0 and 2 fail on 2.
        Properties props = new Properties();
        InputStream in = new FileInputStream(columnsFile);
        try {
            props.load(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        
        Set keys = props.keySet();
        List columns = new ArrayList(keys.size());
        for (int i=0; i<keys.size(); i++) {
            columns.add(null);
        }

        Iterator iter = keys.iterator();
        while(iter.hasNext()) {
            String key = (String) iter.next();
            
            int index = -1;
            try {
                index = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("The column index: " + key + " is not numeric.");
            }
            columns.set(index, (String) props.get(key));
        }
        
        return columns;
    }
    
    /**
     * The column formatter based on a pattern.
     */
    private class Formatter {
        
        private String operation;
        
        private int width;
        
        private String padString = " ";
        
        /**
         * Matches rightPad(20, "X") as groups "rightPad", "20", "X". The quotes are optional, and
         * at most one whitespace character may follow the comma.
         */
        private final Pattern regExWithPad = Pattern.compile("([^\\(]*)\\((\\d*),\\s?\"?([^\"]*)\"?\\)");
        
        /**
         * Matches the form without a pad string, e.g. leftPad(20), which keeps the default space
         * pad.
         */
        private final Pattern regExWithoutPad = Pattern.compile("([^\\(]*)\\((\\d*)\\)");
        
        public Formatter(String pattern) {
            
            Matcher matcher = regExWithPad.matcher(pattern);
            // find() allows leading text, and that text becomes part of the operation name, so "
            // rightPad(20)" is rejected by the check below.
            boolean matchFound = matcher.find();
            if (matchFound) {
                this.operation = matcher.group(1);
                // An empty width such as rightPad() makes parseInt throw NumberFormatException.
                this.width = Integer.parseInt(matcher.group(2));
                this.padString = matcher.group(3);
            } else {
                matcher = regExWithoutPad.matcher(pattern);
                matchFound = matcher.find();
                if (matchFound) {
                    this.operation = matcher.group(1);
                    this.width = Integer.parseInt(matcher.group(2));
                } else {
                    throw new IllegalArgumentException("Invalid pattern: " + pattern);
                }
            }
            
            if (!(operation.equals("rightPad") || operation.equals("leftPad"))) {
                 throw new IllegalArgumentException("Invalid pattern: " + pattern + ". The operation must be rightPad or leftPad.");
            }
        }
        
        /**
         * With width 5: "abcdefg" becomes "abcde" when truncating, "ab" right-padded becomes "ab
         * ", and "ab" left-padded with "0" becomes "000ab".
         */
        public String format(String value, boolean truncate) throws ValueTooLargeException {
            
            if (value.length() > width) {
                if (truncate) {
                    value = value.substring(0, width);
                } else {
                    throw new ValueTooLargeException();
                }     
            }
            
            if (operation.equals("rightPad")) {
                return StringUtils.rightPad(value, width, padString);
            } else {
                return StringUtils.leftPad(value, width, padString);
            }
            
        }
    }
    
    /**
     * Checked, so the caller can rethrow it with the row, the column and the width.
     */
    private class ValueTooLargeException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
