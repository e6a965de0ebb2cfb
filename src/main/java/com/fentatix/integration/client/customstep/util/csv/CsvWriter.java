package com.fentatix.integration.client.customstep.util.csv;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A CsvWriter to write rows in a Comma Separated Value file.
 */
public class CsvWriter {

    private Writer writer;
    private char delimiter = ',';
    private char quoteCharacter = '"';
    private boolean forceQuoteCharacter = false;
    private String quoteCharacterString;
    private String lineSeparator;
    
    public CsvWriter(Writer pWriter) {  
        quoteCharacterString = new String(new char[] {quoteCharacter});
        lineSeparator = System.getProperty("line.separator");
        writer = pWriter;
    }      
    
    /**
     * Creates a writer using the given delimiter and quote character.
     * @param pWriter
     * @param pDelimiter the character delimiting the values in a line.
     * @param pQuoteCharacter
     */
    public CsvWriter(Writer pWriter, char pDelimiter, char pQuoteCharacter) {
        this(pWriter);        
        setDelimiter(pDelimiter);
        setQuoteCharacter(pQuoteCharacter);
    }  
    
    public char getDelimiter() {
        return delimiter;
    }
    
    public void setDelimiter(char pDelimiter) {
        delimiter = pDelimiter;
    }

    public char getQuoteCharacter() {
        return quoteCharacter;
    }
    
    public void setQuoteCharacter(char pQuoteCharacter) {
        quoteCharacter = pQuoteCharacter;
        quoteCharacterString = new String(new char[] {quoteCharacter});
    }
    
    public String getLineSeparator() {
        return lineSeparator;
    }
    
    public void setLineSeparator(String pLineSeparator) {
        lineSeparator = pLineSeparator;
    }
    
    public boolean isForceQuoteCharacter() {
        return forceQuoteCharacter;
    }
    
    public void setForceQuoteCharacter(boolean pForceQuoteCharacter) {
        forceQuoteCharacter = pForceQuoteCharacter;
    }
        
    public void writeLine(List pValues) throws IOException {
        // Write the values separated by the delimiter.
        int i = 0;
        for (Iterator iter = pValues.iterator(); iter.hasNext(); i++) {
            Object value = iter.next();
            write(value, i);
        }
        
        // New line.
        writer.write(lineSeparator);        
    }
        
    public void writeLine(String[] pValues) throws IOException {
        // Write the values separated by the delimiter.
        for (int i = 0; i < pValues.length; i++) {
            Object value = pValues[i];
            write(value, i);
        }
        
        // New line.
        writer.write(lineSeparator);        
    }
        
    private void write(Object pValue, int pColIndex) throws IOException {
        String value = "";
        if (pValue != null) {
            value = pValue.toString();
        }

        // Write the delimiter, if not first column.
        if (pColIndex > 0) {
            writer.write(delimiter);
        }

        // If the value must be delimited, prepend the quote character and append it
        // after the value.
        boolean needsQuote = false;
        if (forceQuoteCharacter || 
        	value.indexOf(delimiter) > -1 || 
            value.indexOf(quoteCharacter) > -1 || 
            value.indexOf('\n') > -1 || 
            value.indexOf('\r') > -1) {

            needsQuote = true;
            writer.write(quoteCharacter);
        }
        
        // Write the value, doubling existing quote character if present.
        if (value.indexOf(quoteCharacter) > -1) {
            value = StringUtils.replace(value, quoteCharacterString, quoteCharacterString + quoteCharacterString);
        }        
        writer.write(value);

        // Write a final quote character if necessary.
        if (needsQuote) {
            writer.write(quoteCharacter);
        }
    }

    public void close() throws IOException {
        writer.close();
    }

    public void flush() throws IOException {
        writer.flush();
    }
}
