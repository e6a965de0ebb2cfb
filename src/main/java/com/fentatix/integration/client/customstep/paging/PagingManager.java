package com.fentatix.integration.client.customstep.paging;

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
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps the paging state between runs in a file. The file has a header line, then one
 * pipe-separated line: page index, record count of that page, paging size, decrease factor and the
 * two run dates. A record count of -1 means the current page has not been counted yet.
 */
public class PagingManager {

	private static Logger log = Logger.getLogger(PagingManager.class);

	static final String PAGING_EXTENSION = "pgn";
	
	public static final String PIPELINE_KEY = "PagingManager";
	
	private File pagingFile;
	private int pagingSize = 0;
	private int decreaseFactor = 0;
	private Date lastRunDate;
	private Date currentRunDate;
	private int adjustedPagingSize = 0;
	private int currentPageIndex = 0;
	private int currentRecordCount = -1;
	
	public PagingManager(File pagingFile, int pagingSize, int decreaseFactor, Date lastRunDate, Date currentRunDate) throws IOException {
		
		// Validate the parameters
		if (pagingSize < 0) {
			throw new IllegalArgumentException("The 'pagingSize' parameter must be >= 0");
		}
		if (decreaseFactor < 0) {
			throw new IllegalArgumentException("The 'decreaseFactor' parameter must be >= 0");
		}
		if (decreaseFactor >= 100) {
			throw new IllegalArgumentException("The 'decreaseFactor' parameter must be < 100");
		}
		
		this.pagingFile = pagingFile;
		this.pagingSize = pagingSize;
		this.decreaseFactor = decreaseFactor;
		this.lastRunDate = lastRunDate;
		this.currentRunDate = currentRunDate;

		// With no file, or an empty second line, the state stays fresh: page 0 with count -1.
		if (this.pagingFile.exists()) {
			
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(this.pagingFile));
				
				// Ignore the header line
				reader.readLine();

				String line = reader.readLine();
				
				if (line != null && line.trim().length() > 0) {
					
					try {
						// Populate the paging information from the file
						String[] tokens = StringUtils.splitPreserveAllTokens(line, '|');
						
						this.currentPageIndex = Integer.parseInt(tokens[0]);
						this.currentRecordCount = Integer.parseInt(tokens[1]);
						int savedPagingSize = Integer.parseInt(tokens[2]);
						int savedDecreaseFactor = Integer.parseInt(tokens[3]);
						Date savedLastRunDate = null;
						if (! StringUtils.isEmpty(tokens[4])) {
							savedLastRunDate = DateUtils.parseDateFromISO8601(tokens[4]);
						}
						Date savedCurrentRunDate = null;
						if (! StringUtils.isEmpty(tokens[5])) {
							savedCurrentRunDate = DateUtils.parseDateFromISO8601(tokens[5]);
						}
						
						boolean pagingSizeHasChanged = false;
						
						// A new size of 0 means no paging: the page index is kept, and the page
						// counted last ends paging (see isComplete).
						if (this.pagingSize != savedPagingSize && this.pagingSize > 0) {
							pagingSizeHasChanged = true;
							// Only the paging size may change between runs. Example: saved size
							// 100 at page 6 gives 600. A new size of 50 gives page 12. A new size
							// of 400 does not divide 600 and is postponed. A new size of 300 gives
							// page 2.
							int totalCount = this.currentPageIndex * savedPagingSize;
							
							// If the new paging size is SMALLER, it must divide
							// the total count (= pageIndex x saved pagingSize)
							// exactly (i.e. no remainder). If this is not the
							// case, recalculating the pageIndex would result in
							// an approximation, which would lead to possible
							// duplication or data loss in the pages.
							if (this.pagingSize < savedPagingSize) {
								
								if (! (totalCount % this.pagingSize == 0)) {
									// The suggested size divides the saved size, so it also
									// divides the total count. For example, 100 suggests 100 / 2 =
									// 50.
									throw new IllegalStateException("Paging size has changed in an inconsistent way from " + savedPagingSize + 
										" to " + this.pagingSize + ". " +
										"If reduced, it must divide the total count (" + totalCount + 
										") exactly without a remainder, for example try " +
										savedPagingSize / smallestIntDivisor(savedPagingSize) + ".");
								}
								
							// If the new paging size is LARGER, it must also
							// divide the total count (= pageIndex x saved
							// pagingSize) exactly (i.e. no remainder). If
							// this is not the case, recalculating the pageIndex
							// is postponed and the saved paging size is kept.
							} else {

								if (! (totalCount % this.pagingSize == 0)) {
									log.info("Paging size change to " + this.pagingSize + " has been postponed until the total count is " +
										"divisible by it.");
									this.pagingSize = savedPagingSize;
									pagingSizeHasChanged = false;
								}
							}
							
							if (pagingSizeHasChanged) {
								this.currentPageIndex = totalCount / this.pagingSize;
								log.info("Current page index has been recalculated to " + this.currentPageIndex + " following paging size change (" + 
									this.pagingSize + ").");
								// Treats the recalculated page as full, so isComplete does not end
								// paging right after the change.
								this.currentRecordCount = this.pagingSize;
							}
						}
						
						// Validate the consistency of the decrease factor 
						// and last/current run date parameters
						boolean consistent = true;
						// Two null dates count as equal; one null date and one set date do not.
						consistent = consistent && (savedDecreaseFactor == this.decreaseFactor);
						consistent = consistent && 
							((savedLastRunDate != null && savedLastRunDate.equals(this.lastRunDate)) ||
							(savedLastRunDate == null && this.lastRunDate == null));
						consistent = consistent && 
							((savedCurrentRunDate != null && savedCurrentRunDate.equals(this.currentRunDate)) ||
							(savedCurrentRunDate == null && this.currentRunDate == null));
						if (! consistent) {
							log.info("Paging state from file: " + line);
							log.info("Paging state from run : " + getPagingState());
							throw new IllegalStateException("Paging parameters have changed and are now inconsistent. Please delete the " +
								"paging file " + this.pagingFile.getPath() + " and restart.");
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						throw new RuntimeException("Invalid paging file content: '" + line + "'.", e);
					} catch (ParseException e) {
						throw new RuntimeException("Invalid paging file content: '" + line + "'.", e);
					}
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}

		// Must run after the file is read. isComplete compares the saved count with the size of
		// the saved page, and any changed paging size must already be in place.
		resetAdjustedPagingSize();
	}
	
	/**
	 * Page 1 uses the full paging size. Each later page shrinks it by decreaseFactor percent,
	 * rounded down but never below 1. Example: size 100, factor 10, page 3 gives 100, 90, then 81.
	 * A paging size of 0 stays 0.
	 */
	private void resetAdjustedPagingSize() {
		this.adjustedPagingSize = this.pagingSize;
		if (this.adjustedPagingSize > 0) {
			for (int i = 1; i < this.currentPageIndex; i++) {
				this.adjustedPagingSize = (int)Math.max(1, Math.floor(this.adjustedPagingSize * (1.0 - (this.decreaseFactor / 100.0))));
			}
		}
	}
	
	/**
	 * The new page's record count stays unknown until setCurrentRecordCount is called.
	 */
	public void addNewPage() {
		this.currentPageIndex++;
		this.currentRecordCount = -1;
		resetAdjustedPagingSize();
	}
	
	public int getPagingSize() {
		return this.pagingSize;
	}	
	
	public int getAdjustedPagingSize() {
		return this.adjustedPagingSize;
	}
	
	public int getCurrentPageIndex() {
		return this.currentPageIndex;
	}
	
	public int getCurrentRecordCount() {
		return this.currentRecordCount;
	}
	
	/**
	 * Allowed only once a page exists; -1 stays reserved for an uncounted page.
	 */
	public void setCurrentRecordCount(int currentRecordCount) {
		if (this.currentPageIndex == 0) {
			throw new IllegalStateException("Current record count cannot be set before adding a page.");
		}
		if (currentRecordCount < 0) {
			throw new IllegalArgumentException("The 'currentRecordCount' parameter must be >= 0");
		}
		this.currentRecordCount = currentRecordCount;
	}
	
	/** 
	 * Indicates whether the current page is brand new.
	 */
	public boolean isNew() {
		// Page 1 with count -1 has been added but not yet counted, so nothing is known about the
		// data yet.
		return (this.currentPageIndex == 0 || (this.currentPageIndex == 1 && this.currentRecordCount == -1));	
	}
	
	/**
	 * Indicates whether paging has completed all pages.
	 */
	public boolean isComplete() {
		// A page that returned no records, or fewer than it asked for, was the last one. A size of
		// 0 means no paging, so a single counted page ends it.
		return !isNew() && (this.currentRecordCount == 0 || this.adjustedPagingSize == 0 || 
			this.currentRecordCount < this.adjustedPagingSize);
	}
	
	/**
	 * Save the paging information in the paging file.
	 * @throws IOException
	 */
	public void save() throws IOException {
		BufferedWriter bw = null;
		try {		
			// Overwrites the whole file. The field order must match the parsing in the
			// constructor.
			bw = new BufferedWriter(new FileWriter(pagingFile));

			bw.write("pageIndex|recordCount|pagingSize|decreaseFactor|lastRunDate|currentRunDate");
			bw.newLine();
			bw.write(getPagingState());
			bw.newLine();
			bw.flush();	//not required normally
			if (log.isDebugEnabled()) {
				log.debug("Loading paging state: " + getPagingState());
			}
		}
		finally {
			if (bw != null) {
				bw.close();
			}
		}
	}

	private String getPagingState() {
		
		// Null dates are written as empty fields, which the constructor reads back as null.
		return this.currentPageIndex + "|" +
			this.currentRecordCount + "|" +
			this.pagingSize + "|" +
			this.decreaseFactor + "|" +
			(this.lastRunDate == null ? "" : DateUtils.formatDateAsISO8601(this.lastRunDate)) + "|" +
			(this.currentRunDate == null ? "" : DateUtils.formatDateAsISO8601(this.currentRunDate));
	}
	
	public void delete() throws IOException {
		if (this.pagingFile.exists()) {
			// forceDelete throws an IOException if the file cannot be removed.
			FileUtils.forceDelete(this.pagingFile);
		}
	}
	
	/**
	 * Returns the smallest divisor above 1: 100 gives 2, and a prime such as 7 gives itself. 0 and
	 * 1 return themselves.
	 */
	private int smallestIntDivisor(int i) {
		if (i == 0 || i == 1) {
			return i;
		}
		int divisor = 2;
		while (i % divisor != 0) {
			divisor++;
		}
		return divisor;
	}
}
