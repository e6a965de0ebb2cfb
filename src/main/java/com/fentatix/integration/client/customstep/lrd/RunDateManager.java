package com.fentatix.integration.client.customstep.lrd;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * This class stores and reads values that represent the last run time of a Fentatix
 * Integration process.<br>
 * <br>
 * This class provides the methods to retrieve or save the last 
 * run date. It also defines the end point for the time window that should be considered
 * to extract the data (the effective run date).<br>
 * <br>
 * To limit the backlog of data that have to be retrieved between the last 
 * run date and "now", a maxExtractDays setting may be defined. This represents
 * the maximum time window between the lastRunDate and the end point of the window.
 * That end point is defined as the EffectiveRunDate, and is available using
 * the getEffectiveRunDate() method.<br>
 * <br>
 * If no last run date can be read from the file, the lastRunDate value is
 * runDate minus one day.
 * <br>
 * The date time mask must match the pattern: yyyy-MM-dd HH:mm:ss, where each
 * field may be replaced by digits.
 * <br><br>
 * To run this from the command line, here are the arguments:
 * <br><code>
 * java com.fentatix.integration.client.customstep.lrd.RunDateManager xxx.lrd <options>
 * </code><br>
 * The only parameters supported are: <dl>
 * <dt>-lastRunDate</dt><dd>The last run date to be stored in the file. The format is: yyyy-MM-dd HH:mm:ss. ex: <code>-lastRunDate "2008-01-01 12:00:00"</code></dd>
 * <dt>-help</dt><dd>Print the usage message</dd>
 * </dl>
 * If no -lastRunDate is specified, the command simply prints the lastRunDate.
 */
public class RunDateManager {
	
	/**
	 * Extension name for lastRunDate files.
	 */
	static final String LRD_EXTENSION = "lrd";

	/**
	 * Extension name for current runDate files.
	 */
	static final String CRD_EXTENSION = "crd";

	/**
	 * Pipeline key
	 */
	public static final String PIPELINE_KEY = "RunDateManager";

	private static final String PROPERTIES_FILE_KEY = RunDateManager.class.getName() + ".properties";
	
	private Date runDate = null;
	static DatatypeFactory dtFactory = null;
	static {
		// A factory failure is rethrown unchecked, so loading the class fails.
		try {
			dtFactory = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * End point of the time window used to retrieve data.
	 */
	private Date effectiveRunDate = null;
	
	private File lastRunDateFile = null;

	/**
	 * Cache for the lastRunDate
	 */
	private Date lastRunDateCache = null;
	
	/**
	 * Mask for the date and time, used as a {@link SimpleDateFormat} pattern.
	 */
	private String dateTimeMask = null;
	
	public RunDateManager(File file) {
		this(file, null);
	}

	/**
	 * Creates a RunDate Manager. 
	 * @param file the file specifying the last run date.
	 * @param dateProvider the object responsible for calculating the
	 * 	runDate value.
	 */
	public RunDateManager(File file, DateProvider dateProvider) {
		this(file, dateProvider, 0);
	}

	/**
	 * Creates a RunDate Manager. 
	 * @param file the file specifying the last run date.
	 * @param dateProvider the object responsible for calculating the
	 * 	runDate value.
	 * @param maxExtractDays maximum number of days between the lastRunDate
	 * 	and the effective run date. If no maximum should be defined, this
	 * 	parameter must be set to zero.
	 */
	public RunDateManager(File file, DateProvider dateProvider, double maxExtractDays) {
		this(file, dateProvider, maxExtractDays, null);
	}

	/**
	 * Creates a RunDate Manager.
	 * @param file the file specifying the last run date.
	 * @param dateProvider  the object responsible for calculating the
	 * 	runDate value.
	 * @param maxExtractDays  maximum number of days between the lastRunDate
	 * 	and the effective run date. If no maximum should be defined, this
	 * 	parameter must be set to zero.
	 * @param dateTimeMask The mask applied to the run date, used as a
	 * 	{@link SimpleDateFormat} pattern. Must match yyyy-MM-dd HH:mm:ss, where
	 * 	fields may be replaced by digits; otherwise an
	 * 	<tt>IllegalArgumentException</tt> is thrown.
	 */
	public RunDateManager(File file, DateProvider dateProvider, double maxExtractDays,
			String dateTimeMask) {
		if (file == null) {
			throw new IllegalArgumentException("The 'file' parameter must not be null.");
		}
		// Zero disables the cap. Any positive value, including a fraction, limits the window.
		if (maxExtractDays < 0) {
			throw new IllegalArgumentException("The 'maxExtractDays' parameter must be positive.");
		}
		
		// Validate date time mask
		if (dateTimeMask != null) {
			// Each field may be its pattern letters or fixed digits, so "yyyy-MM-01 00:00:00" pins
			// the day and time. This check runs before any state is set, so a bad mask leaves no
			// partly built object.
			Pattern pattern = Pattern.compile("[y|\\d]{4}-[M|\\d]{2}-[d|\\d]{2} [H|\\d]{2}:[m|\\d]{2}:[s|\\d]{2}");
			Matcher matcher = pattern.matcher(dateTimeMask);
			if (!matcher.matches()) {
				throw new IllegalArgumentException("The 'dateTimeMask' parameter must match the following pattern: 'yyyy-MM-dd HH:mm:ss'");
			}
		}

		// A null provider falls back to LocalDateProvider.
		if (dateProvider == null) {
			dateProvider = new LocalDateProvider();
		}

		this.lastRunDateFile = file;
		// The run date is taken once here. Later calls return this same value.
		this.runDate = dateProvider.getDate();
		this.dateTimeMask = dateTimeMask;

		if (this.effectiveRunDate == null) {
			// The mask is applied before the maxExtractDays cap, so a capped effective date is not
			// masked.
			this.effectiveRunDate = this.maskDate(this.runDate);
		}
		
		// Enforce the maxExtractDays quota
		if (maxExtractDays > 0) {
			Calendar runDateCal = GregorianCalendar.getInstance();
			runDateCal.setTime(this.effectiveRunDate);
			Calendar lastRunDateCal = GregorianCalendar.getInstance();
			// This reads the file and fills the cache, so the stored last run date is fixed for
			// the life of this object.
			lastRunDateCal.setTime(this.getLastRunDate());
			// Days become whole seconds, so fractional days work. Example: 1.5 days is 129600
			// seconds. A last run date of 2008-01-01 00:00:00 with 2 days gives a cap of
			// 2008-01-03 00:00:00.
			lastRunDateCal.add(Calendar.SECOND, (int) Math.round(maxExtractDays * 24 * 60 * 60));
			// The cap only ever moves the effective date earlier. When the backlog is within the
			// limit, the masked run date stays.
			if (lastRunDateCal.before(runDateCal)) {
				this.effectiveRunDate = lastRunDateCal.getTime();
			}
		}
	}

	/**
	 * Returns the file specified in the constructor.
	 * @return The file holding the last run date. 
	 */
	public File getFile() {
		return lastRunDateFile;
	}
	
	/**
	 * Returns the current run date, as provided by the date provider.
	 * @return the defined run date.
	 */
	public Date getRunDate() {
		return runDate;
	}
	
	/**
	 * Returns the last run date as specified in the filesystem file
	 * using {@link #saveLastRunDate()} or {@link #saveLastRunDate(Date)}.
	 * @return The last run date. If it does not exist, returns the
	 *   {@link #getDefaultLastRunDate()}.
	 */
	public Date getLastRunDate() {
		// Once read, the value is reused until saveLastRunDate clears it.
		if (this.lastRunDateCache != null) {
			return this.lastRunDateCache;
		}

		DateProvider provider = new FileDateProvider(this.lastRunDateFile);
		Date lrd = provider.getDate();

		if (lrd == null) {
			// A missing or unreadable date falls back to one calendar day before the run date.
			lrd = this.getDefaultLastRunDate();
		}
		
		this.lastRunDateCache = lrd;
		return lrd;
	}

	/**
	 * Returns the end point in the time window used to retrieve data.
	 * @return the masked run date, limited by maxExtractDays when set.
	 */
	public Date getEffectiveRunDate() {
		return this.effectiveRunDate;
	}

	/**
	 * Returns the begin point in the time window used to retrieve data. Same
	 * as {@link #getLastRunDate()}.
	 * @return a date.
	 */
	public Date getEffectiveLastRunDate() {
		return this.getLastRunDate();
	}

	/**
	 * Computes by default the day before the run date.
	 * @return default last run date.
	 */
	public Date getDefaultLastRunDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this.getRunDate());
		// Calendar arithmetic handles month ends. For example, 2008-03-01 gives 2008-02-29.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		return cal.getTime();
	}

	/**
	 * Saves the effective run date as the last run date in the file.
	 * @see #saveLastRunDate(Date)
	 * @return the saved date.
	 * @throws IOException
	 */
	public Date saveLastRunDate() throws IOException {
		// Storing the effective date, not the run date, makes the next run start where this window
		// ended. A large backlog is then worked off in maxExtractDays slices.
		return this.saveLastRunDate(this.getEffectiveRunDate());
	}
	
	/**
	 * Saves the date in the file specified when the object
	 * was created.
	 * @param date The run date.
	 * @return the saved date.
	 * @throws IOException
	 */
	public Date saveLastRunDate(Date date) throws IOException {
		FixedDateProvider fixed = new FixedDateProvider(date);
		FileDateProvider provider = new FileDateProvider(this.lastRunDateFile, fixed, true);
		provider.saveDate();
		// Clearing the cache makes the next getLastRunDate() read the saved value back from the
		// file.
		this.lastRunDateCache = null; // reset the cache
		return date;
	}

	/**
	 * Applies the date/time mask received in the constructor to the
	 * <tt>date</tt> parameter.
 	 * @param date the date to mask.
	 * @return the masked date, or <tt>date</tt> itself when no mask is set.
	 */
	protected Date maskDate(Date date) {
		if (this.dateTimeMask == null) {
			return date;
		}
		
		// Apply the mask
 		DateFormat formatter = new SimpleDateFormat(this.dateTimeMask);
		// A SimpleDateFormat is not thread-safe, so each call parses with its own instance. Like
		// the formatter above, it uses the current default zone.
		DateFormat maskParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		try {
			// Formatting with the mask and parsing with the full pattern replaces the fixed
			// fields. Example: mask "yyyy-MM-dd 00:00:00" turns 2008-03-17 14:22:05 into
			// 2008-03-17 00:00:00.
			return maskParser.parse(formatter.format(date));
		}
		catch (ParseException e) {
			// Should never happen since the date comes from the SimpleDateFormat
			throw new RuntimeException(e);
		}
	}

	/**
	 * Main method, useful to run Java utilities from the command lines. See
	 * the class documentation for more details.
	 * @param args command line arguments. See the class documentation. 
	 */
	public static void main(String[] args) {
		try {
			final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

			// Define the date format
			DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			
			// Parse command line options
			Date lastRunDate = null;
			String property = null;
			int i = 0, j = 0;
			if (args.length == 0) {
				System.err.println(usage());
				System.exit(1);
			}
			while (i < args.length) {
				String arg = args[i++];
				// Options other than -help and -lastRunDate are skipped without an error.
				if (arg.startsWith("-")) { // Is option
					if (arg.equals("-help")) {
						System.out.println(usage());
						System.exit(0);
					}
					else if (arg.equals("-lastRunDate")) {
						if (i < args.length) {
							String date = args[i++];
							try {
								// The date is read in the local time zone, as the usage text
								// states.
								lastRunDate = dateFormat.parse(date);
							}
							catch (ParseException e) {
								throw new IllegalArgumentException(e.getMessage());
							}
						}
						else {
							throw new IllegalArgumentException("-lastRunDate requires a value");
						}
					}
				}
				else { // Is parameter
					// Only one positional argument is accepted. It names either a property or a
					// file.
					if (j == 0) {
						property = arg;
						j++;
					}
					else {
						throw new IllegalArgumentException("Unrecognized argument: " + arg);
					}
				}
			}
	
			if (property == null) {
				throw new IllegalArgumentException("filename/property is required");
			}
			
			String filename = property;
			String propertyFileName = System.getProperty(PROPERTIES_FILE_KEY);
			// If defined in properties file, get the value.
			if (propertyFileName != null) {
				Properties props = new Properties();
				ClassLoader cl = RunDateManager.class.getClassLoader();
				// If the resource is not on the classpath, load receives null and fails. The
				// generic handler below then prints a stack trace and exits with 1.
				props.load(cl.getResourceAsStream(propertyFileName));
				// A matching property replaces the argument. Otherwise the argument itself is used
				// as the file name.
				String mappedFilename = (String) props.get(property);
				if (mappedFilename != null) { // property of file found
					filename = mappedFilename;
				}
			}
			
			// Initialize the RunDateManager with the file. The run date will
			// be set automatically.
			RunDateManager runDateManager = new RunDateManager(new File(filename));
			if (lastRunDate != null) {
				runDateManager.saveLastRunDate(lastRunDate);
			}
			else {
				// Display the last run date
				System.out.println(dateFormat.format(runDateManager.getLastRunDate()));
			}
		}
		catch (IllegalArgumentException e) {
			// Argument errors print the message and the usage text. All other failures print a
			// stack trace. Both exit with status 1.
			System.err.println("#ERROR#: " + e.getMessage());
			System.err.println(); 
			System.err.println(usage());
			System.exit(1);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	
	private static String usage() {
		return 
		"Manages last run dates stored on the file system. \n" +
		"Usage:\n" +
		"RunDateManager <filename/property> [-lastRunDate <date>] \n" +
		"\n     " +
		"<filename/property>: The filename or the property that contains the filename in the properties file. The property is searched first. \n                          " +
		"The filename may be defined as absolute or relative to the current directory. \n     " +
		"[-lastRunDate <date>]: Optional - Value of the last run date in the following format (yyyy-MM-dd HH:mm:ss).\n" +
		"                            If absent, the actual last run date is returned. The local time zone is considered. \n" +
		"\n" +
		"System properties: \n" +
		"-D" + PROPERTIES_FILE_KEY + ": The properties file. Must be reachable from the classpath.\n" +
		"\n" +
		"Examples: \n" + 
		"java.exe com.fentatix.integration.client.customstep.lrd.RunDateManager myLastRunDate.lrd -lastRunDate \"2006-12-01 12:00:00\" \n" +
		"java.exe -Dcom.fentatix.integration.client.customstep.lrd.RunDateManager.properties=\"myProperties.properties\" com.fentatix.integration.client.customstep.lrd.RunDateManager lastRunDate.filename -lastRunDate \"2006-12-01 12:00:00\" \n"; 		
	}

}
