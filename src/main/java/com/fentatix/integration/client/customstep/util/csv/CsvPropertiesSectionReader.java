package com.fentatix.integration.client.customstep.util.csv;

import com.fentatix.integration.client.util.PeekReader;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CsvPropertiesSectionReader {

    //
    // PRIVATE CONSTANTS
    //
    
    private static final Pattern PROPERTY_PATTERN = Pattern.compile("([.A-Za-z0-9_-]+)=(.*)");
    private static final int INITIAL_LINE_BUFFER_SIZE = 64;
    private static final int MAX_PROPERTIES_SIZE = 10 * 1024;

    //
    // PRIVATE MEMBERS
    //

    private Reader reader;

    //
    // CONSTRUCTOR
    //
    
    public CsvPropertiesSectionReader(Reader pCsvFile) {
        reader = pCsvFile;
    }

    //
    // PUBLIC API
    //
    
    public Properties readProperties() throws InvalidCSVFileFormat {
        boolean parseSection = true;
        
        // If the reader supports peeking, first check whether the section
        // is present at all.
        if (reader instanceof PeekReader) {
            parseSection = checkForSectionPresence((PeekReader)reader);
        }
        
        Properties props = null;
        
    
        if (parseSection) {
            props = new Properties();
    
            try {
                
                // The line separator isn't determined automatically. It may
                // not work with the old Macintosh file format that only used \r
                // as a line separator. It should work with the new Macintosh
                // file format that uses \n as a line separator. It should work
                // with the standard \r\n as a line separator.
                boolean done = false;
                boolean inHeader = false;
                StringBuffer line = new StringBuffer(INITIAL_LINE_BUFFER_SIZE);
                int count = readLine(line, MAX_PROPERTIES_SIZE);
                while (count < MAX_PROPERTIES_SIZE && !done) {
                    String lineStr = line.toString();
                
                    if (!inHeader) {
                        // Expecting BeginProperties.
                        assertBeginProperties(lineStr);
                        inHeader = true;
                    } else if (equalStrings(CsvPropertiesSectionConstants.ENDPROPERTIES, lineStr)) {
                        done = true;
                    } else {
                        addProperty(props, line);
                    }
                    
                    // Read next line if we're not done.
                    if (!done) {
                        count += readLine(line, MAX_PROPERTIES_SIZE - count);
                    }
                }
                
                if (!done && count > MAX_PROPERTIES_SIZE) {
                    throw new InvalidCSVFileFormat("Header is too large, a maximum of " + MAX_PROPERTIES_SIZE + " characters is allowed.");
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        
        return props;
    }

    //
    // PRIVATE METHODS
    //

    private boolean checkForSectionPresence(PeekReader pReader) {
        if (pReader.bufferStartsWith(" ") || 
            pReader.bufferStartsWith("\r") ||
            pReader.bufferStartsWith("\n") ||
            pReader.bufferStartsWith("\t")) {

            throw new IllegalStateException("[CSV_INVALID_FORMAT] The input file cannot start with spaces, new line or tab character.");
        } else {
            return pReader.bufferStartsWith(CsvPropertiesSectionConstants.BEGINPROPERTIES);    
        }
    }

    private void addProperty(Properties pProperties, StringBuffer pLine) throws InvalidCSVFileFormat{
        Matcher matcher = PROPERTY_PATTERN.matcher(pLine);
        if (!matcher.matches()) {
            throw new InvalidCSVFileFormat("Property is not well formed: " + pLine);            
        }
        String key = matcher.group(1).trim();
        String value = matcher.group(2);
        if (value != null) {
            value = value.trim();
        }
        
        pProperties.setProperty(key, value);
    }

    private int readLine(StringBuffer pBuffer, int pMaxRead) throws IOException {
        pBuffer.setLength(0);
        int ch = reader.read();
        int count = 1;
        boolean done = false;
        
        while ((ch != -1) && (count < pMaxRead) && !done) {
            char c = (char)ch;
            // Blanks are dropped up to the '=' only, so a value keeps the spaces and tabs between its
            // words; addProperty trims its ends.
            if (!isBlank(c) || pBuffer.indexOf("=") != -1) { // We keep new lines, they won't be interpreted as non-blank.
                if (isNewLine(c)) {
                    done = true;
                } else {
                    pBuffer.append(c);
                }
            }
            
            if (!done) {
                ch = reader.read();
                count++;
            }
        }
        
        if (!done) {
            count++; // For EOF or max char reached.
        }
        
        return count;
    }
    
    private void assertBeginProperties(String pLine) throws InvalidCSVFileFormat {
        if (!equalStrings(CsvPropertiesSectionConstants.BEGINPROPERTIES, pLine)) {
            throw new InvalidCSVFileFormat("Expecting a properties header section at the beginning of the file.");
        }
    }

    private boolean isNewLine(char pChar) {
        return (pChar == '\n');
    }

    private boolean isBlank(char pChar) {
        return (pChar == ' ' || pChar == '\t' || pChar == '\r');
    }

    private boolean equalStrings(String pExpected, String pActual) {
        return (pActual != null && pActual.trim().equals(pExpected));
    }
}
