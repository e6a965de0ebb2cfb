package com.fentatix.integration.client.customstep.lrd;

import com.fentatix.integration.client.customstep.util.DateUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Date provider backed by and stored to a file.
 */
public class FileDateProvider extends AbstractDateProvider {

	private static Logger log = Logger.getLogger(FileDateProvider.class);

	private Date date;
	private File file;

	/**
	 * Creates a new file-backed date provider.
	 * @param pFile file instance providing storage for the crd
	 * @throws IllegalArgumentException if <code>pFile</code> is
	 * <code>null</code>.
	 */
	public FileDateProvider(File pFile) {
		this(pFile, null);
	}

	/**
	 * Creates a new file-backed date provider.
	 * @param pFile file instance providing storage for the crd
     * @param pDefaultProvider default date provider, called when <code>pFile</code>
     * does not exist or is empty
     * @throws IllegalArgumentException if <code>pFile</code> is
     * <code>null</code>.
	 */
    public FileDateProvider(File pFile, DateProvider pDefaultProvider) {
    	this(pFile, pDefaultProvider, false);
    }

    /**
     * Creates a new file-backed date provider.
     * @param pFile file instance providing storage for the crd
     * @param pDefaultProvider default date provider, called when <code>pFile</code>
     * does not exist or is empty
     * @param pResetCrd if <code>true</code>, clear the crd at
     * instanciation.
     * @throws IllegalArgumentException if <code>pFile</code> is
     * <code>null</code>.
     */
	public FileDateProvider(File pFile, DateProvider pDefaultProvider,
			boolean pResetCrd) {
    	if (pFile == null) {
    		throw new IllegalArgumentException("Argument 'file' is mandatory.");
    	}
    	Date d = null;
    	// A date stored in the file wins over the default provider. A missing file, pResetCrd or
    	// an empty file falls back to the default. Without a default provider the date stays null.
    	if (pFile != null && pFile.exists() && !pResetCrd) {
    		BufferedReader in = null;
    		try {
    			in = new BufferedReader(new FileReader(pFile));
    			// Only the first line is read, and anything after it is ignored.
    			String str = in.readLine();
    			if (str == null) {
    				if (pDefaultProvider != null) {
    					d = pDefaultProvider.getDate();
    				}
    			} else {
    				try {
    					// The stored value is used as written, without the minute adjustment, and
    					// a malformed value makes construction fail.
    					d = DateUtils.parseDateFromISO8601(str);
    				} catch (ParseException e) {
    					throw new RuntimeException(e);
    				}
    			}
    			in.close();
    		} catch (IOException e) {
    			throw new RuntimeException(e);
    		} finally {
    			IOUtils.closeQuietly(in);
    		}
    	} else if (pDefaultProvider != null) {
    		d = pDefaultProvider.getDate();
    	}
    	date = d;
        file = pFile;
    }

    /**
     * {@inheritDoc}
     */
	public Date getDate() {
		return date;
	}

    /**
     * Saves the date to the file.
     * @throws IOException if a filesystem I/O problem happens, for instance if
     * the <code>pFile</code> constructor argument happens to point to a 
     * directory.
     */
    public void saveDate() throws IOException {
    	// A bare file name has no parent, so no folders are created for it.
    	if(file.getParentFile() != null){
    		FileUtils.forceMkdir(file.getParentFile());
    	}
    	file.createNewFile();
        // FileWriter truncates the file, so a null date leaves it empty. The constructor later
        // treats an empty file like a missing date and uses the default provider.
        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        if (date == null) {
        	log.info("Deleting date from " + file.getPath());
        	out.write("");
        } else {
        	String isoDate = DateUtils.formatDateAsISO8601(date);
        	log.info("Saving date: " + isoDate + " to " + file.getPath());        
        	out.write(isoDate);
        }
        out.close();
    }

}
