/*
 * Checked exception raised when CSV input breaks the expected format; each constructor passes its
 * message and cause straight to Exception.
 */
package com.fentatix.integration.client.customstep.util.csv;

public class InvalidCSVFileFormat extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidCSVFileFormat() {
        super();
    }

    public InvalidCSVFileFormat(String pMessage) {
        super(pMessage);
    }

    public InvalidCSVFileFormat(Throwable pCause) {
        super(pCause);
    }

    public InvalidCSVFileFormat(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
