/*
 * Keeps a day's history of extraction runs in a pipe-separated UTF-8 file and sums their record
 * counts. The file constructor loads earlier runs from the file. If the file was last modified on
 * an earlier day in the reset time zone, it instead renames the file aside with a date suffix and
 * starts empty; in both cases it appends a fresh current run. Callers fill that run through the
 * setCurrent methods and call save, which rewrites the whole file with a header and every run. The
 * no-argument constructor has no file and holds only the current run, and its getFile returns
 * null.
 */
package com.fentatix.integration.client.customstep.count;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

public class CountManager {
    private static Logger log = Logger.getLogger(CountManager.class);

    /**
     * Key under which the export post-step stores its instance in the pipeline's document
     * properties.
     */
    public static final Object PIPELINE_KEY = "CountManager";

    /**
     * Used both to write and to parse the date column. Changing the pattern makes lines in
     * existing files unparseable. A SimpleDateFormat is not thread-safe, so each use makes its own.
     */
    private static final String dateFormat = "yyyy-MM-dd HH:mm:ss";

    private static final String dateFormatFilename = "yyyy-MM-dd";

    /**
     * System property naming the time zone in which days begin and end; when it is blank,
     * DEFAULT_RESET_TIME_ZONE applies.
     */
    private static final String PROP_RESET_TIME_ZONE = "com.fentatix.client.customstep.CountManager.ResetTimeZone";

    public static final String DEFAULT_RESET_TIME_ZONE = "America/New_York";

    /**
     * Every run of the day in file order, with the current run last; getDailyRunCount relies on
     * that last entry.
     */
    private List runs = new ArrayList();

    private Run currentRun;

    private File file;

    private static TimeZone resetTimeZone;

    static {
        String tz = DEFAULT_RESET_TIME_ZONE;
        String prop = System.getProperty(PROP_RESET_TIME_ZONE);
        if (StringUtils.isNotBlank(prop)) {
            tz = prop;
        }

        // TimeZone.getTimeZone returns GMT for an unknown ID rather than failing, so a misspelled
        // property value moves the reset to GMT midnight.
        resetTimeZone = TimeZone.getTimeZone(tz);
    }

    public CountManager() {
        currentRun = new Run();
        runs.add(currentRun);
    }

    public CountManager(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("Parameter 'file' cannot be null");
        }
        this.file = file;

        boolean reset = false;
        Date lastModified = null;
        if (file.exists()) {
            Calendar cal = Calendar.getInstance();
            Date now = cal.getTime();
            cal.setTimeInMillis(file.lastModified());
            lastModified = cal.getTime();

            // Example: a file last written at 23:50 and opened at 00:10 the next day in the reset
            // zone is reset; if both times fall on the same day there, the file is kept.
            reset = mustReset(now, lastModified);

            if (reset) {
                // The suffix formats the last-modified day in the JVM default time zone, so
                // counts.txt becomes counts.txt followed by a yyyy-MM-dd suffix.
                String filename = new StringBuffer().append(file.getPath()).append(".")
                        .append(new SimpleDateFormat(dateFormatFilename).format(lastModified)).toString();

                log.info(new StringBuffer().append("Renaming daily count file to '").append(filename).append("'.")
                        .toString());
                // If the rename fails, the constructor throws IOException and no manager is built.
                if (!file.renameTo(new File(filename))) {
                    throw new IOException("Unable to rename the daily count file to '" + filename + "'.");
                }
            }
            else {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                    reader.readLine(); // Skip header
                    String line = null;
                    Run run;

                    while ((line = reader.readLine()) != null) {
                        // Blank lines are skipped; any other line becomes a run even if malformed,
                        // so it still counts in getDailyRunCount.
                        if (line.trim().length() > 0) {
                            run = new Run(line);
                            runs.add(run);
                        }
                    }
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }

        // The new run starts with recordCount -1, which getDailyRecordCount ignores until a count
        // is set.
        currentRun = new Run();
        runs.add(currentRun);
    }

    protected boolean mustReset(Date now, Date lastModifiedDate) {
        Calendar nowCalendar = Calendar.getInstance(resetTimeZone);
        nowCalendar.setTime(now);

        Calendar lastModifiedCalendar = Calendar.getInstance(resetTimeZone);
        lastModifiedCalendar.setTime(lastModifiedDate);

        return !DateUtils.isSameDay(nowCalendar, lastModifiedCalendar);
    }

    public Date getNextResetTime() {
        Calendar cal = Calendar.getInstance();
        return getNextResetTime(cal.getTime());
    }

    /**
     * Setting HOUR_OF_DAY to 24 on a lenient calendar rolls to 00:00 of the next day in the reset
     * zone; for example, 15:20 on one day gives midnight that night. The local Calendar only
     * re-wraps the same instant, since a Date carries no zone.
     */
    protected Date getNextResetTime(Date now) {
        Calendar reset = Calendar.getInstance(resetTimeZone);
        reset.setTime(now);
        reset.set(Calendar.HOUR_OF_DAY, 24);
        reset.set(Calendar.MINUTE, 0);
        reset.set(Calendar.SECOND, 0);

        Calendar local = Calendar.getInstance();
        local.setTime(reset.getTime());

        return local.getTime();
    }

    public void setCurrentExtractId(String extractId) {
        currentRun.extractId = extractId;
    }

    public String getCurrentExtractId() {
        return currentRun.extractId;
    }

    public void setCurrentEntity(String entity) {
        currentRun.entity = entity;
    }

    public String getCurrentEntity() {
        return currentRun.entity;
    }

    public void setCurrentDate(Date date) {
        currentRun.date = date;
    }

    public Date getCurrentDate() {
        return currentRun.date;
    }

    public void setCurrentRecordCount(int recordCount) {
        currentRun.recordCount = recordCount;
    }

    public int getCurrentRecordCount() {
        return currentRun.recordCount;
    }

    /**
     * Excludes the current run, so it counts only the runs loaded from the file today.
     */
    public int getDailyRunCount() {
        return runs.size() - 1;
    }

    public int getDailyRecordCount() {
        int count = 0;

        Run run;
        Iterator iterator = runs.iterator();
        while (iterator.hasNext()) {
            run = (Run) iterator.next();
            // Negative counts mark runs never completed or lines that failed to parse; for
            // example, stored counts 400, -1 and 250 sum to 650.
            if (run.recordCount >= 0) {
                count += run.recordCount;
            }
        }

        return count;
    }

    public File getFile() {
        return file;
    }

    public void save() throws IOException {
        log.info(new StringBuffer().append("Saving daily count file '").append(file.getAbsolutePath()).append("'.")
                .toString());
        BufferedWriter writer = null;
        try {
            // Truncates and rewrites the file, so the current run is persisted along with all
            // loaded ones; repeated saves from the same instance rewrite the same lines.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            writer.write("extractId|entity|date|recordCount");
            writer.newLine();

            Run run;
            Iterator i = runs.iterator();
            while (i.hasNext()) {
                run = (Run) i.next();

                writer.write(run.toString());
                writer.newLine();
            }

            writer.flush();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * One line of the count file, extractId|entity|date|recordCount, with the date written in
     * dateFormat.
     */
    private class Run {
        public String extractId = "";

        public String entity = "";

        public Date date = new Date();

        public int recordCount = -1;

        public Run() {
            super();
        }

        /**
         * Parses fields in order and keeps the defaults for any field after a failure, including a
         * line with fewer than four fields. For example, 'a|b|bad|5' yields extractId a, entity b,
         * the parse time as date and recordCount -1.
         */
        private Run(String line) {
            super();

            try {
                String[] arr = line.split("\\|");
                this.extractId = arr[0];
                this.entity = arr[1];
                this.date = new SimpleDateFormat(dateFormat).parse(arr[2]);
                this.recordCount = Integer.parseInt(arr[3]);
            } catch (Exception e) {
                log.warn(new StringBuffer().append("Invalid line: '").append(line)
                        .append("' is causing this exception: ").append(e.toString()).toString());
            }
        }

        public String toString() {
            return new StringBuffer().append(extractId).append("|").append(entity).append("|")
                    .append(new SimpleDateFormat(dateFormat).format(date)).append("|").append(recordCount).toString();
        }
    }

}
