package com.fentatix.integration.client.customstep.lrd;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.DateUtils;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.integration.client.util.InstallHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Pre-processing step for LRD filter.
 */
public class LRDPreStep extends BaseCustomStep {

    private static Logger log = Logger.getLogger(LRDPreStep.class);

    /**
     * Java system property name to set the rerun exit code.
     */
    private static final String PROP_RERUN_EXIT_CODE = "com.fentatix.client.customstep.LRDPreStep.RerunExitCode";

    /**
     * Default value for the rerun exit code: {@value}.
     */
    private static final int DEFAULT_RERUN_EXIT_CODE = 0;

	/**
	 * One factory is shared by all instances, and a factory failure makes loading this class fail.
	 */
	static DatatypeFactory dtFactory;

	static {
		try {
			dtFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Default value of the 'dateTimeSource' parameter: {@value}.
	 */
	public static final String DEFAULT_DATETIME_SOURCE = "local";

	/**
	 * Default value of the 'lrdNaming' parameter: {@value}.
	 */
	public static final String DEFAULT_LRD_NAMING = "config";

	// Name of the XSL transformation, with XSL file in the root.
    private static final String XSL_TRANSFORM_CREATE_ONLY = "xsl/LRDFilterCreateOnly.xsl";

	// Name of the XSL transformation, with XSL file in the root.
	private static final String XSL_TRANSFORM_LRD = "xsl/ReplaceLRDFilter.xsl";

	/**
	 * These are instance fields because SimpleDateFormat is not thread-safe. init tries them in a
	 * fixed order.
	 */
	private final DateFormat numericDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private final DateFormat monthNameDateFormat = new SimpleDateFormat("yyyy-MMM-dd");

	private final DateFormat numericDatetimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private final DateFormat monthNameDatetimeFormat = new SimpleDateFormat(
			"yyyy-MMM-dd HH:mm:ss");

	/**
	 * Default date mask used to convert Strings to Dates.
	 */
	public static final String DEFAULT_DATETIME_MASK = "yyyy-MM-dd HH:mm:ss";

	private String dateTimeMask = DEFAULT_DATETIME_MASK;

	private boolean abortOnRerun = false;

	private String dateTimeSource = DEFAULT_DATETIME_SOURCE;

    private String lrdNaming = DEFAULT_LRD_NAMING;

	private String lrdFilename;

    private String crdFilename;
    
    private boolean resetCrd = false;

	private String configFile;

    private GlobalConfig globalConfig;

    private Date currentRunDate;

	/**
	 * 0 is the unset value and is logged as "No time increment set".
	 */
	private double maxExtractDays = 0;

    private boolean createOnly = false; 
    
	/**
	 * Creates a new LRDPreStep.
	 */
	public LRDPreStep() {
        registerParameterName("dateTimeMask");
		registerParameterName("abortOnRerun");
		registerParameterName("dateTimeSource");
		registerParameterName("configFile");
		registerParameterName("lrdNaming");
        registerParameterName("currentRunDate");
		registerParameterName("maxExtractDays");
        registerParameterName("maxExtractDuration");
        registerParameterName("lrdFilename");
        registerParameterName("crdFilename");
        registerParameterName("resetCrd");
        registerParameterName("createOnly");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getIdentifier() {

		return "LRDPreStep";
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription() {
		return "Pre-processing step for LRD filter";
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return "LRDPreStep";
	}

    /**
     * Returns the dateTimeMask.
     * @return the dateTimeMask
     */
	public String getDateTimeMask() {
		return dateTimeMask;
	}

    /**
     * Sets the dateTimeMask.
     * @param pDateTimeMask the dateTimeMask to set
     */
	public void setDateTimeMask(String pDateTimeMask) {
		dateTimeMask = pDateTimeMask;
	}

	/**
	 * Returns the abortOnRerun.
	 * @return the abortOnRerun.
	 */
	public boolean isAbortOnRerun() {
		return abortOnRerun;
	}

	/**
	 * Sets the abortOnRerun.
	 * @param pAbortOnRerun
	 *            the abortOnRerun to set.
	 */
	public void setAbortOnRerun(boolean pAbortOnRerun) {
		abortOnRerun = pAbortOnRerun;
	}

	/**
	 * Returns the dateTimeSource.
	 * @return the dateTimeSource.
	 */
	public String getDateTimeSource() {
		return dateTimeSource;
	}

	/**
	 * Sets the dateTimeSource.
	 * @param pDateTimeSource
	 *            the dateTimeSource to set.
	 */
	public void setDateTimeSource(String pDateTimeSource) {
		// null keeps the current value, and anything other than the two names is rejected.
		if (pDateTimeSource != null) {
			if (!(pDateTimeSource.equals(LRDPreStep.DEFAULT_DATETIME_SOURCE) || pDateTimeSource
					.equals("zone"))) {
				throw new IllegalArgumentException(
						"The 'dateTimeSource' parameter must be either 'local' or 'zone'.");
			}
			dateTimeSource = pDateTimeSource;
		}
	}

	/**
	 * Returns the configFile.
	 * @return the configFile.
	 */
	public String getConfigFile() {
		return configFile;
	}

	/**
	 * Sets the configFile.
	 * @param pConfigFile
	 *            the configFile to set.
	 */
	public void setConfigFile(String pConfigFile) {
		configFile = pConfigFile;
	}

	/**
     * Returns the lrdNaming.
     * @return the lrdNaming.
     */
    public String getLrdNaming() {
        return lrdNaming;
    }

    /**
     * Sets the lrdNaming.
     * @param pLrdNaming
     *            the lrdNaming to set.
     */
    public void setLrdNaming(String pLrdNaming) {
        // null keeps the current value, and anything other than the two names is rejected.
        if (pLrdNaming != null) {
            if (!(pLrdNaming.equals(LRDPreStep.DEFAULT_LRD_NAMING) || pLrdNaming
                    .equals("query"))) {
                throw new IllegalArgumentException(
                        "The 'lrdNaming' parameter must be either 'config' or 'query'.");
            }
            lrdNaming = pLrdNaming;
        }
    }

    /**
     * Returns the lrdFilename.
     * @return the lrdFilename
     */
    public String getLrdFilename() {
        return lrdFilename;
    }

    /**
     * Sets the lrdFilename.
     * @param pLrdFilename the lrdFilename to set
     */
    public void setLrdFilename(String pLrdFilename) {
        lrdFilename = pLrdFilename;
    }

    /**
     * Returns the crdFilename.
     * @return the crdFilename
     */
    public String getCrdFilename() {
        return crdFilename;
    }

    /**
     * Sets the crdFilename.
     * @param pCrdFilename the crdFilename to set
     */
    public void setCrdFilename(String pCrdFilename) {
        crdFilename = pCrdFilename;
    }

    /**
     * Returns the resetCrd.
     * @return the resetCrd
     */
    public boolean isResetCrd() {
        return resetCrd;
    }

    /**
     * Sets the resetCrd.
     * @param pResetCrd the resetCrd to set
     */
    public void setResetCrd(boolean pResetCrd) {
        resetCrd = pResetCrd;
    }

    /**
	 * Returns the currentRunDate.
	 * @return the currentRunDate.
	 */
	public Date getCurrentRunDate() {
		return currentRunDate;
	}

	/**
	 * Sets the currentRunDate.
	 * @param pCurrentRunDate
	 *            the currentRunDate to set.
	 */
	public void setCurrentRunDate(Date pCurrentRunDate) {
		currentRunDate = pCurrentRunDate;
	}

	/**
	 * Returns the maxExtractDays.
	 * @return the maxExtractDays
	 */
	public double getMaxExtractDays() {
		return maxExtractDays;
	}

    /**
     * Sets the maxExtractDays.
     * @param pMaxExtractDays the maxExtractDays to set
     */
	public void setMaxExtractDays(double pMaxExtractDays) {
		// 0 is allowed and counts as no time increment.
		if (pMaxExtractDays < 0) {
			throw new IllegalArgumentException(
                    "The 'maxExtractDays' parameter must be >= 0");
		}
		maxExtractDays = pMaxExtractDays;
	}

	/**
	 * Returns the maximum extract duration.
	 * @return the maxExtractDuration.
	 */
	public Duration getMaxExtractDuration() {
		// Days are converted to milliseconds and rounded, so 1.5 days gives 129,600,000 ms.
		return dtFactory.newDuration(Math.round(maxExtractDays * 24 * 60 * 60
				* 1000));
	}

	/**
	 * Sets the maximum extract duration.
	 * @param pMaxExtractDuration
	 *            the maxExtractDuration to set.
	 */
	public void setMaxExtractDuration(Duration pMaxExtractDuration) {
        if (pMaxExtractDuration == null) {
            throw new IllegalArgumentException("The 'maxExtractDuration' parameter must not be null.");
        }
		if (pMaxExtractDuration.getSign() < 0) {
			throw new IllegalArgumentException(
                    "The 'maxExtractDuration' parameter must be positive.");
		}
        // Converts back to fractional days, so PT36H gives 1.5. The length is measured from now,
        // so month or year parts count by the current calendar.
        maxExtractDays = pMaxExtractDuration.getTimeInMillis(new Date()) / 1000.0 / 60.0 / 60.0 / 24.0;
	}

    /**
     * Returns the createOnly.
     * @return the createOnly
     */
    public boolean isCreateOnly() {
        return createOnly;
    }

    /**
     * Sets the createOnly.
     * @param pCreateOnly the createOnly to set
     */
    public void setCreateOnly(boolean pCreateOnly) {
        createOnly = pCreateOnly;
    }

    /**
	 * {@inheritDoc}
	 */
	public void init(GlobalConfig pGlobalConfig) {

		// The config is kept even when the step is inactive, since execute returns early in that
		// case anyway.
		super.init(pGlobalConfig);
        this.globalConfig = pGlobalConfig;
		if (!isActive()) {
			return;
		}

		// This local variable shadows the field, and a blank mask keeps the default.
		String dateTimeMask = this.parameters.getProperty("dateTimeMask");
		if (StringUtils.isNotBlank(dateTimeMask)) {
            setDateTimeMask(dateTimeMask);
        }

		// Anything other than "true", ignoring case, counts as false.
		abortOnRerun = Boolean.valueOf(this.parameters.getProperty(
                "abortOnRerun", "false")).booleanValue();

		setDateTimeSource(this.parameters.getProperty("dateTimeSource",
				DEFAULT_DATETIME_SOURCE));

		setConfigFile(this.parameters.getProperty("configFile"));
		// The zone source needs a config file. The check runs after the source value has been
		// validated.
		if (dateTimeSource.equals("zone") && configFile == null) {
			throw new IllegalArgumentException(
                    "The 'configFile' parameter is required if 'dateTimeSource' is equal to 'zone'.");
		}

		setLrdNaming(this.parameters.getProperty("lrdNaming",
                DEFAULT_LRD_NAMING));

        setLrdFilename(this.parameters.getProperty("lrdFilename"));

        setCrdFilename(this.parameters.getProperty("crdFilename"));
        
        resetCrd = Boolean.valueOf(
                this.parameters.getProperty("resetCrd", "false"))
                .booleanValue();

		// Date-time formats are tried before date-only ones because parse accepts a leading match.
		// A date-only format would read a full date-time and silently drop its time part. Within
		// each pair the numeric month is tried first.
		String crd = this.parameters.getProperty("currentRunDate");
		if (StringUtils.isNotBlank(crd)) {
			try {
				setCurrentRunDate(numericDatetimeFormat.parse(crd));
			} catch (ParseException e1) {
				try {
					setCurrentRunDate(monthNameDatetimeFormat.parse(crd));
				} catch (ParseException e2) {
					try {
						setCurrentRunDate(numericDateFormat.parse(crd));
					} catch (ParseException e3) {
						try {
							setCurrentRunDate(monthNameDateFormat.parse(crd));
						} catch (ParseException e4) {
                            throw new IllegalArgumentException(
                                    "The currentRunDate ("
                                            + crd
                                            + ") must match either the 'yyyy-MM-dd', 'yyyy-MMM-dd', 'yyyy-MM-dd HH:mm:ss' or the 'yyyy-MMM-dd HH:mm:ss' format.");
						}
					}
				}
			}
		}

		// maxExtractDays is read first, and maxExtractDuration replaces it when set. Negative
		// numbers are rejected by the setter.
		try {
			setMaxExtractDays(Double
                    .parseDouble(StringUtils.defaultIfEmpty(this.parameters
                            .getProperty("maxExtractDays"), "0")));
		} catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "The maxExtractDays must be numeric.");
		}

		String duration = this.parameters.getProperty("maxExtractDuration");
		if (StringUtils.isNotBlank(duration)) {
			try {
                // A plain number is taken as days. Otherwise the value must be an XML duration
                // such as "PT6H", which gives 0.25 days, and anything else fails with
                // IllegalArgumentException.
                setMaxExtractDays(Double.parseDouble(StringUtils
                        .defaultIfEmpty(duration, "0")));
			} catch (NumberFormatException e) {
				setMaxExtractDuration(dtFactory.newDuration(duration));
			}
		}

        createOnly = Boolean.valueOf(
                this.parameters.getProperty("createOnly", "false"))
                .booleanValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void execute(Pipeline pPipeline) throws StepException {

		if (!isActive()) {
			log.info("The step is inactive.");
			return;
		}

		try {
			final Message requestInfo = pPipeline.getRequestMessage();
			// A file set by an earlier step takes precedence over the original request file.
			String queryFilename = requestInfo.getCurrentFile();
			if (queryFilename == null) {
				queryFilename = requestInfo.getOriginalFile();
			}
			File queryFile = new File(queryFilename);

            /*
			 * Get the LRD file.
			 */
            String lrd;
            if (lrdFilename != null) {
                lrd = lrdFilename;
            } else {
                // Without lrdFilename, each configuration gets its own LRD file named after its
                // identifier.
                lrd = globalConfig.getGeneral().getConfigurationIdentifier();
            }
            // The extension is appended only when missing, so "sync" becomes "sync.lrd" and
            // "sync.lrd" stays as is.
            if (!"lrd".equals(FilenameUtils.getExtension(lrd))) {
                lrd += ".lrd";
            }
            String lrdFolder = InstallHelper.getLRDFolder().getAbsolutePath();
            final File lrdFile = new File(lrdFolder, lrd);
            log.info("Using the following LRD file: '"
                    + lrdFile.getAbsolutePath() + "'.");

			Date currentRunDate = this.currentRunDate;

			/*
             * Get the CRD file.
			 */
            final File crdFile;
			if (crdFilename != null) {
                String crd = crdFilename;
                if (!"crd".equals(FilenameUtils.getExtension(crd))) {
                    crd += ".crd";
                }
                // CRD files live in the temp folder, unlike the LRD file.
                crdFile = new File(getTempFolder(), crd);
                log.info("Using the following CRD file: '"
                        + crdFile.getAbsolutePath() + "'.");
			} else {
				crdFile = null;
			}

			/*
             * Create the date provider.
			 */
            DateProvider dateProvider = null;
            if (currentRunDate != null) {
                // With abortOnRerun, the fixed date may not lie in the future and is capped to the
                // adjusted local time. Otherwise it is used as given.
                dateProvider = new FixedDateProvider(currentRunDate, !abortOnRerun);
			} else {
				/*
                 * Local time.
				 */
                dateProvider = new LocalDateProvider();
			}

			// This wrapping order gives a stored CRD precedence. The fixed or local provider is
			// used only when the file is missing, empty or reset.
			if (crdFile != null) {
                dateProvider = new FileDateProvider(crdFile, dateProvider, resetCrd);
			}

			/*
			 * Create the run date manager.
			 */
            final RunDateManager runDateManager = new RunDateManager(lrdFile,
                    dateProvider, getMaxExtractDays(), getDateTimeMask());
			// LRDPostStep looks up this same key to save the last run date.
			pPipeline.documentProperties().put("RunDateManager",
					runDateManager);

			Date begin = runDateManager.getLastRunDate();
			Date end = runDateManager.getEffectiveRunDate();
			if (getMaxExtractDays() > 0) {
				log.info("Using a time increment of " + this.getMaxExtractDays()
						+ " days.");
			} else {
				log.info("No time increment set.");
			}

            /*
			 * Stop the execution in case the last run date is greater than or
			 * equal to the current run date.
			 */
			if (abortOnRerun && (begin.equals(end) || begin.after(end))) {
				// System.exit ends the whole JVM, so no later step runs, including LRDPostStep,
				// and the CRD file is not written. An empty or non-numeric property leaves the
				// exit code at 0.
				int exitCode = DEFAULT_RERUN_EXIT_CODE;
				String prop = System.getProperty(PROP_RERUN_EXIT_CODE);
				if (StringUtils.isNotBlank(prop)) {
					try {
						exitCode = Integer
								.parseInt(System
										.getProperty(PROP_RERUN_EXIT_CODE));
					} catch (NumberFormatException e) {
                        log.warn("Invalid value '" + prop
                                        + "' for system property "
                                        + PROP_RERUN_EXIT_CODE);
					}
				}
				log.info("The run was aborted since the last run date ("
						+ DateUtils.formatDateAsISO8601(begin)
						+ ")"
						+ " is greater than or equal to the current run date ("
						+ DateUtils.formatDateAsISO8601(end)
						+ "). Exiting with code: " + exitCode + "\n");
				System.exit(exitCode);

			}

			/*
             * Filter the query to only get created records.
             */
			if (isCreateOnly()) {
                // Create-only filtering runs first, and its output becomes the input of the LRD
                // transformation.
                final File outFile = createTempFile();
				transformCreateOnly(queryFile, outFile);
                queryFile = outFile;
			}

			/*
             * Transform the LRD filter into 'between last run date and current
			 * run date'.
			 */
            final File outFile = createTempFile();
            transformLRD(queryFile, outFile, begin, end);
			// Later steps pick up the rewritten query through the current file.
			requestInfo.setCurrentFile(outFile.getAbsolutePath());

			// The cast holds because a non-null crdFile always replaced dateProvider with a
			// FileDateProvider. Saving last means a failed transformation never records the run
			// date.
			if (crdFile != null) {
				/*
                 * Save the effective run date as the current run date in the
				 * CRD file.
				 */
                ((FileDateProvider) dateProvider).saveDate();
			}
		} catch (Exception e) {
			throw new StepException(e);
		}
	}

    /**
     * Transforms the query to only get created records.
     * @param pInFile input query
     * @param pOutFile output query
     * @throws TransformerException 
     * @throws IOException
     */
    protected void transformCreateOnly(File pInFile, File pOutFile)
            throws TransformerException, IOException {
        log.info("Transforming the query to filter on created records only, if applicable.");        
        // The stylesheet is loaded from the classpath root.
        InputStream xsl = getClass().getClassLoader().getResourceAsStream(
                XSL_TRANSFORM_CREATE_ONLY);
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer(new StreamSource(xsl));
        InputStream is = IOHelper.getInputStream(pInFile);
        OutputStream os = IOHelper.getOutputStream(new FileOutputStream(
                pOutFile), pOutFile.getName());
        Source source = new StreamSource(is);
        Result result = new StreamResult(os);
        try {
            transformer.transform(source, result);
            is.close();
            os.close();
        } finally {
            IOUtils.closeQuietly(xsl);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

	/**
	 * Transforms the LRD filter into 'between last run date and current run
     * date'.
	 * @param pInFile
	 *            input query
	 * @param pOutFile
	 *            output query
	 * @param pBeginDate
	 *            begin date
	 * @param pEndDate
	 *            end date
	 * @throws TransformerException 
	 * @throws IOException
	 */
    protected void transformLRD(File pInFile, File pOutFile, Date pBeginDate, Date pEndDate)
            throws TransformerException, IOException {

        // Both bounds are passed to the stylesheet as ISO 8601 text.
        String begin = DateUtils.formatDateAsISO8601(pBeginDate);
        String end = DateUtils.formatDateAsISO8601(pEndDate);
        log.info("Transforming the LRD filter into: Between "
                        + begin + " And " + end);

		InputStream xsl = getClass().getClassLoader().getResourceAsStream(
                XSL_TRANSFORM_LRD);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer(new StreamSource(xsl));
		// These parameter names must match those declared in the stylesheet.
		transformer.setParameter("beginDate", begin);
		transformer.setParameter("endDate", end);
        InputStream is = IOHelper.getInputStream(pInFile);
        OutputStream os = IOHelper.getOutputStream(new FileOutputStream(
                pOutFile), pOutFile.getName());
		Source source = new StreamSource(is);
		Result result = new StreamResult(os);
		try {
			transformer.transform(source, result);
			is.close();
			os.close();
		} finally {
			IOUtils.closeQuietly(xsl);
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}
}
