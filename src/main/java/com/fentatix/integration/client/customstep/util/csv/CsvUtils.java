/*
 * Reads single CSV rows, maps column references to indexes, and turns Java-serialized objects into
 * Base64 text and back. readLine wraps the caller's reader in a CSVReader, reads forward to the
 * requested row and then closes the reader, so each call uses up its reader. getColumnIndex
 * resolves a column given either as digits or as a header name, and getColumnIndexes applies it to
 * each entry in turn. serializeBase64 and deserializeBase64 are inverses of each other.
 */
package com.fentatix.integration.client.customstep.util.csv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class CsvUtils {

    /**
     * Passing 1 means the loop in readLine skips nothing and reads only one row.
     */
    public static String[] readFirstLine(Reader reader, char csvDelimiter, char csvQuoteCharacter) throws IOException, InvalidCSVFileFormat {
        return readLine(reader, csvDelimiter, csvQuoteCharacter, 1);
    }

    public static String[] readLine(Reader reader, char csvDelimiter, char csvQuoteCharacter, int lineNumber) throws IOException, InvalidCSVFileFormat {
        CSVReader csvReader = null;
        try {
            csvReader = new CSVReader(reader, false, csvDelimiter, csvQuoteCharacter);      
            List values = new ArrayList();

            // lineNumber is 1-based: for 3, rows 1 and 2 are read into values before the final
            // read.
            for (int i = 1; i < lineNumber; i++) {
                csvReader.readLine(values);
            }
            csvReader.readLine(values);
            return (String[])values.toArray(new String[0]);
        } finally {
            // The reader is closed even when parsing throws, so callers cannot reuse it to read a
            // later line.
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static int getColumnIndex(String column, String[] header) throws ArrayIndexOutOfBoundsException {
        // If we can parse the column name to an int, it's a direct
        // reference by column number, otherwise it's a direct reference by
        // column name present in the header.
        if (StringUtils.isNumeric(column)) {
            // A digit-only name such as "2" is used as the index directly, with no check against
            // the header length.
            int index = new Integer(column).intValue();
            if (index < 0) {
                throw new IllegalArgumentException("Argument 'column' (" + column + ") must be >= 0.");
            }
    
            return index;
        } else {
            if (header == null) { 
                throw new IllegalArgumentException("Argument 'column' (" + column + ") must be numeric if the file has no header.");
            }
            
            // Search for the index of the column in the header.
            for (int i = 0; i < header.length; i++) {
                // Matching ignores case and the first match wins, so "name" finds "NAME" and
                // duplicate header names resolve to the lower index.
                if (column.equalsIgnoreCase(header[i])) {
                    return i;
                }
            }
                
            throw new ArrayIndexOutOfBoundsException("Column not found: " + column + " in header " + ArrayUtils.toString(header) + ".");
        }
    }
    
    public static int[] getColumnIndexes(String[] columns, String[] header) {
        int[] indexes = new int[columns.length];
        for (int c = 0; c < indexes.length; c++) {
            // The result keeps the order of columns; the first unresolved name throws and no
            // partial array is returned.
            indexes[c] = getColumnIndex(columns[c], header);
        }
        return indexes;
    }
    
    public static String serializeBase64(Object pObject) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        
        try {
            oos.writeObject(pObject);
            // The flush pushes the stream's buffered bytes into bos before toByteArray reads them.
            oos.flush();
            
            return new String(Base64.encodeBase64(bos.toByteArray()));
        } finally {
            oos.close();
        }
    }
    
    public static Object deserializeBase64(String pBase64) throws IOException, ClassNotFoundException {
        // The text must decode to a Java object stream, such as one written by serializeBase64,
        // and the object's class must be loadable here.
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(pBase64.getBytes())));
        
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }
}
