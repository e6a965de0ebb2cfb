/*
 * Sorts a CSV file so that rows follow a parent/child tree, where each row names its own key and
 * its parent's key in two configured columns. init reads and checks the keyField, parentKeyField
 * and topDown parameters. getComparator then reads the file once to find both column indexes and
 * once more to record every key-to-parent link in a HierarchicalRowComparator. The base sort step
 * receives that comparator, with the row order direction set by topDown.
 */
package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.csv.CSVReader;
import com.fentatix.integration.client.customstep.util.csv.HierarchicalRowComparator;
import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HierarchicalSortStep extends AbstractSortStep {

	public HierarchicalSortStep() {
		// These names match the property keys that init reads from the parameters.
		registerParameterName("keyField");
		registerParameterName("parentKeyField");
		registerParameterName("topDown");
	}

	private String keyField = null;
	private String parentKeyField = null;
	private boolean topDown = true;
	
	public String getKeyField() {
		return keyField;
	}
	public void setKeyField(String keyField) {
		this.keyField = keyField;
	}

	public String getParentKeyField() {
		return parentKeyField;
	}
	public void setParentKeyField(String parentKeyField) {
		this.parentKeyField = parentKeyField;
	}

	public boolean isTopDown() {
		return topDown;
	}
	public void setTopDown(boolean topDown) {
		this.topDown = topDown;
	}
	
	public String getIdentifier() {
		return "HierarchicalSortStep";
	}
	public String getDescription() {
		return "Processing step to sort a CSV file based on parent/child relationship.";
	}
	public String getName() {
		return "HierarchicalSortStep";
	}
	
	public void init(GlobalConfig config) {
		super.init(config);
		// Parameters are checked only for an active step, so an inactive one may leave keyField
		// and parentKeyField unset.
		if( !isActive() ) {
			return;
		}
		
		this.keyField = parameters.getProperty("keyField");
		if( StringUtils.isBlank(this.keyField) ) {
			throw new IllegalArgumentException("The 'keyField' parameter is mandatory.");
		}
		
		this.parentKeyField = parameters.getProperty("parentKeyField");
		if( StringUtils.isBlank(this.parentKeyField) ) {
			throw new IllegalArgumentException("The 'parentKeyField' parameter is mandatory.");
		}

		// A missing or empty value becomes "true". Boolean.valueOf yields true only for "true" in
		// any case, so "yes" or "1" gives false.
		this.topDown = Boolean.valueOf(StringUtils.defaultIfEmpty( parameters.getProperty("topDown"), "true" ));
	}
	
	/**
	 * The whole file is scanned to build the parent map before the comparator is returned, so the
	 * comparator already holds every key-to-parent link before the sort starts.
	 */
	protected Comparator getComparator(File file) throws IOException, InvalidCSVFileFormat{
		int keyIndex = getColumnIndex(file, keyField);
		int parentKeyIndex = getColumnIndex(file, parentKeyField);
		HierarchicalRowComparator comparator = new HierarchicalRowComparator(keyIndex, this.topDown);
		CSVReader reader = null;
		try {
			reader = new CSVReader(
				new InputStreamReader(IOHelper.getInputStream(file), getEncoding()),
				isCsvHeaderPresent(),
				getCsvDelimiter(),
				getCsvQuoteCharacter());
			List<String> values = new ArrayList<String>();
			while (reader.readLine(values)) {
				String key = values.get(keyIndex);
				String parentKey = values.get(parentKeyIndex);
				// Each row adds its key and parent key from the two resolved columns to the
				// comparator.
				comparator.setParent( key, parentKey );
			}
			return comparator;
			
		}
		finally {
			if (reader != null) {
				// The reader is closed even when a row fails to parse, while the comparator is
				// handed back only after a full read.
				reader.close();
			}
		}

	}
}
