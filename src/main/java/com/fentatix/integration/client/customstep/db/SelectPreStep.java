package com.fentatix.integration.client.customstep.db;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.csv.CsvWriter;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.integration.client.util.PasswordUtils;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Pre-processing step used to extract data from a database in the CSV import format. It creates a new "data file" for
 * the Integration Client to process from the result of a SELECT query.
 *
 */
public class SelectPreStep extends BaseCustomStep {

   private static Logger log = Logger.getLogger(SelectPreStep.class);

   private String driverClassName = null;

   private String url = null;

   private String username = null;

   private String password = null;

   /**
    * The SELECT statement to query the database.
    */
   private String query = null;

   /**
    * An alternate location for the SELECT statement.
    */
   private String queryFile = null;

   /**
    * The delimiter used in the output file.
    */
   private char csvDelimiter = ',';

   /**
    * The quote character used in the output file.
    */
   private char csvQuoteCharacter = '"';

   /**
    * If true, extract the column names from the database and write as a header row in the output file.
    */
   private boolean csvHeaderPresent = false;

   /**
    * The parameters used to format the query string.
    */
   private Properties sqlParameters = new Properties();

   /**
    * Creates the plugin instance.
    */
   public SelectPreStep() {
      // Names registered here are step settings. Any other supplied parameter is treated as an SQL
      // parameter by init and by validateParameterNames.
      this.registerParameterName("driverClassName");
      this.registerParameterName("url");
      this.registerParameterName("username");
      this.registerParameterName("password");
      this.registerParameterName("query");
      this.registerParameterName("queryFile");
      this.registerParameterName("csvDelimiter");
      this.registerParameterName("csvQuoteCharacter");
      this.registerParameterName("csvHeaderPresent");
   }

   /**
    * Logs the supplied parameters that are not step parameters; they are used as SQL parameters.
    */
   protected void validateParameterNames() {
      // An unregistered name is logged rather than rejected because init passes it to the query as
      // an SQL parameter. Its value is logged in full.
      for (Enumeration e = this.parameters.keys(); e.hasMoreElements(); ) {
         String param = (String)e.nextElement();
         if (!this.parameterNames.contains(param)) {
            log.info("Using SQL parameter " + param + "=" + this.parameters.getProperty(param) + ".");
         }
      }
   }

   /* ======================================== */
   /* Lifecycle methods                        */
   /* ======================================== */

   /**
    * Gets the step identifier.
    *
    * @return the step identifier.
    */
   public String getIdentifier() {
      return this.getClass().getName();
   }

   /**
    * Returns a verbose description of the step.
    *
    * @return A verbose description of the step.
    */
   public String getDescription() {
      return "Pre-processing step to extract data from a database.";
   }

   /**
    * Returns the name of the step.
    *
    * @return The name of the step.
    */
   public String getName() {
      return this.getClass().getName();
   }

   /* ======================================== */
   /* Mutator/Accessor methods                 */
   /* ======================================== */

   /**
    * Returns the SELECT statement used to query the database.
    *
    * @return The SELECT statement used to query the database.
    */
   public String getQuery() {
      return query;
   }

   /**
    * Sets the SELECT statement used to query the database.
    *
    * @param query The SELECT statement used to query the database.
    */
   public void setQuery(String query) {
      this.query = query;
   }

   /**
    * Returns an alternate location of the SELECT statement.
    *
    * @return An alternate location of the SELECT statement.
    */
   public String getQueryFile() {
      return queryFile;
   }

   /**
    * Sets an alternate location of the SELECT statement.
    *
    * @param queryFile An alternate location of the SELECT statement.
    */
   public void setQueryFile(String queryFile) {
      this.queryFile = queryFile;
   }

   /**
    * Returns the JDBC driver class.
    *
    * @return The JDBC driver class.
    */
   public String getDriverClassName() {
      return driverClassName;
   }

   /**
    * Sets the JDBC driver class.
    *
    * @param driverClassName The JDBC driver class.
    */
   public void setDriverClassName(String driverClassName) {
      this.driverClassName = driverClassName;
   }

   /**
    * Returns the JDBC URL.
    *
    * @return The JDBC URL.
    */
   public String getUrl() {
      return url;
   }

   /**
    * Sets the JDBC URL.
    *
    * @param url The JDBC URL.
    */
   public void setUrl(String url) {
      this.url = url;
   }

   /**
    * Returns the JDBC username.
    *
    * @return The JDBC username.
    */
   public String getUsername() {
      return username;
   }

   /**
    * Sets the JDBC username.
    *
    * @param username The JDBC username.
    */
   public void setUsername(String username) {
      this.username = username;
   }

   /**
    * Returns the JDBC password.
    *
    * @return The JDBC password.
    */
   public String getPassword() {
      return password;
   }

   /**
    * Sets the JDBC password.
    *
    * @param password The JDBC password.
    */
   public void setPassword(String password) {
      this.password = password;
   }

   /**
    * Returns the delimiter used in the output file.
    *
    * @return The delimiter used in the output file.
    */
   public char getCsvDelimiter() {
      return csvDelimiter;
   }

   /**
    * Sets the delimiter used in the output file.
    *
    * @param csvDelimiter The delimiter used in the output file.
    */
   public void setCsvDelimiter(char csvDelimiter) {
      this.csvDelimiter = csvDelimiter;
   }

   /**
    * If true, database column names will be written as the header row in the output file.
    *
    * @return If true, database column names will be written as the header row in the output file.
    */
   public boolean isCsvHeaderPresent() {
      return csvHeaderPresent;
   }

   /**
    * If set to true, database column names will be written as the header row in the output file.
    *
    * @param csvHeaderPresent If true, database column names will be written as the header row in the output file.
    */
   public void setCsvHeaderPresent(boolean csvHeaderPresent) {
      this.csvHeaderPresent = csvHeaderPresent;
   }

   /**
    * Returns the quote character used in the output file.
    *
    * @return The quote character used in the output file.
    */
   public char getCsvQuoteCharacter() {
      return csvQuoteCharacter;
   }

   /**
    * Sets the quote character used in the output file.
    *
    * @param csvQuoteCharacter The quote character used in the output file.
    */
   public void setCsvQuoteCharacter(char csvQuoteCharacter) {
      this.csvQuoteCharacter = csvQuoteCharacter;
   }

   /**
    * Gets the value of a SQL parameter.
    *
    * @param paramName The parameter name.
    * @return The value of the SQL parameter.
    */
   public String getSqlParameter(String paramName) {
      return this.sqlParameters.getProperty(paramName);
   }

   /**
    * Sets the value of a SQL parameter.
    *
    * @param paramName  The parameter name.
    * @param paramValue The parameter value.
    */
   public void setSqlParameter(String paramName, String paramValue) {
      this.sqlParameters.put(paramName, paramValue);
   }

   /* ======================================== */
   /* CustomSupport methods               */
   /* ======================================== */

   /**
    * Initializes the plugin.
    *
    * @param config The loaded configuration.
    */
   @Override
   public void init(GlobalConfig config) {
      super.init(config);

      // Only process if active.
      if (!this.isActive()) {
         return;
      }

      // Set the JDBC driver class name.
      this.driverClassName = this.parameters.getProperty("driverClassName");

      // Set the JDBC URL.
      this.url = this.parameters.getProperty("url");

      // Set the JDBC username.
      this.username = this.parameters.getProperty("username");

      // Set the JDBC password.
      this.password = this.parameters.getProperty("password");

      // Set the SELECT statement or file location.
      this.query = this.parameters.getProperty("query");
      this.queryFile = this.parameters.getProperty("queryFile");
      // Both may be set. The execute method reads queryFile only when query is blank.
      if (StringUtils.isBlank(this.query) && StringUtils.isBlank(this.queryFile))
         throw new IllegalArgumentException("Either 'query' or 'queryFile' parameter must be provided.");

      // Set the 'CSV header present' value.
      String value = this.parameters.getProperty("csvHeaderPresent");
      // Boolean.valueOf yields true only for "true" in any letter case. Any other text gives
      // false.
      if (StringUtils.isNotBlank(value)) {
         this.setCsvHeaderPresent(Boolean.valueOf(value));
      }

      // Set the output delimiter.
      value = this.parameters.getProperty("csvDelimiter");
      // A whitespace-only value counts as unset and keeps ',', so a space or tab cannot be chosen
      // as the delimiter this way. Only a single character is accepted.
      if (StringUtils.isNotBlank(value)) {
         char[] chars = value.toCharArray();
         if (chars.length > 1)
            throw new IllegalArgumentException("The 'csvDelimiter' parameter must be a single character.");
         this.setCsvDelimiter(chars[0]);
      }

      // Set the quote character.
      value = this.parameters.getProperty("csvQuoteCharacter");
      // As with the delimiter, a blank value keeps the default double quote.
      if (StringUtils.isNotBlank(value)) {
         char[] chars = value.toCharArray();
         if (chars.length > 1)
            throw new IllegalArgumentException("The 'csvQuoteCharacter' parameter must be a single character.");
         this.setCsvQuoteCharacter(chars[0]);
      }

      // Add all custom parameters to the SQL parameters.
      for (Enumeration e = this.parameters.keys(); e.hasMoreElements(); ) {
         String param = (String)e.nextElement();
         if (!this.parameterNames.contains(param)) {
            // Values are kept as text. The prepareQuery method wraps each one in single quotes, so
            // a numeric placeholder reaches the database as a string literal.
            this.setSqlParameter(param, this.parameters.get(param).toString());
         }
      }
   }

   /**
    * Executes the plugin.
    *
    * @param pipeline the Integration Pipeline.
    */
   @Override
   public void execute(Pipeline pipeline) throws StepException {
      // Only process if active.
      if (!this.isActive()) {
         log.info("The step is inactive.");
         return;
      }

      try {
         // Create the output file.
         File outFile = this.createTempFile();

         // Extract the table to a new data file.
         this.execute(outFile);

         // Set the original/current file to the source file.
         Message request = pipeline.getRequestMessage();
         // Both the original and the current file point at the extract, so later steps treat it as
         // the input file in place of whatever the request held before.
         request.setOriginalFile(outFile.getAbsolutePath());
         request.setCurrentFile(outFile.getAbsolutePath());
      }
      catch (Exception e) {
         throw new StepException(e);
      }
   }

   /**
    * Extracts the database query results to a data file.
    *
    * @param outFile The output file.
    * @throws Exception if an error occurs.
    */
   public void execute(File outFile) throws Exception {
      Connection conn = null;
      Writer writer = null;

      try {
         // Setup the formatted query string.
         String queryStr = this.query;
         if (StringUtils.isBlank(queryStr)) {
            // The query file is read with the step's encoding, the same one used for the output
            // file.
            queryStr = FileUtils.readFileToString(new File(this.queryFile), this.getEncoding());
         }
         queryStr = this.prepareQuery(queryStr, this.sqlParameters);

         if (log.isDebugEnabled()) {
            log.debug("driverClassName: " + this.driverClassName);
            log.debug("url: " + this.url);
            log.debug("username: " + this.username);
            // The password is masked even at debug level. The query below is logged with parameter
            // values substituted.
            log.debug("password: ********");
         }

         // Create the JDBC driver instance.
         Class.forName(this.driverClassName).newInstance();

         // Open a connection to the table database.
         conn = DriverManager.getConnection(this.url, this.username, PasswordUtils.decryptAES128(this.password));
         // Read-only is a hint to the driver. The connection above uses the decrypted password, so
         // the configured value must be in the form PasswordUtils.decryptAES128 accepts.
         conn.setReadOnly(true);

         // Create a read-only statement used to query the database.
         Statement statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

         // Query the table database.
         if (log.isDebugEnabled()) {
            log.debug("Executing SQL query: " + queryStr);
         }
         ResultSet rs = statement.executeQuery(queryStr);

         // Verbose logging for the result set meta data.
         if (log.isTraceEnabled()) {
            ResultSetMetaData meta = rs.getMetaData();
            // JDBC column indexes start at 1, hence n + 1.
            for (int n = 0; n < rs.getMetaData().getColumnCount(); n++) {
               log.trace(meta.getColumnName(n + 1) + ".type = " + meta.getColumnClassName(n + 1));
            }
         }

         // Write the result set to the output file.
         log.info("Writing database query results to '" + outFile.getAbsolutePath() + "'.");
         // The output file is written only after the query has run, so a failing query leaves it
         // untouched by this method.
         writer = new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(outFile), this.getClass().getName()), this.getEncoding());
         this.writeCsv(rs, writer);

         // Close the result set and statement.
         rs.close();
         statement.close();
      }
      finally {
         // Close the output.
         if (writer != null) {
            writer.close();
         }

         // Close the database connection.
         if (conn != null) {
            conn.close();
         }
      }
   }

   /**
    * Sets the values of the specified query placeholders.
    *
    * @param queryStr   The query string.
    * @param parameters The query parameters.
    * @return The query string with properly formatted placeholders.
    */
   protected String prepareQuery(String queryStr, Properties parameters) {
      String myQueryStr = queryStr;

      // Strip any trailing semicolon.
      myQueryStr = StringUtils.stripEnd(myQueryStr.trim(), ";");

      // Set the placeholder values based on the supplied parameters, escaping embedded single quotes.
      for (Iterator i = this.sqlParameters.entrySet().iterator(); i.hasNext(); ) {
         Map.Entry entry = (Map.Entry)i.next();
         // Every placeholder becomes a quoted string literal with embedded quotes doubled. For
         // example, name=O'Brien turns ":name" into 'O''Brien'. Matching is plain text with no
         // word boundary, so ":id" also matches the start of ":idx". Entries are visited in the
         // unspecified order of Properties.
         myQueryStr = StringUtils.replace(myQueryStr, ":" + entry.getKey().toString(), "'" + StringUtils.replace(entry.getValue().toString(), "'", "''") + "'");
      }

      return myQueryStr;
   }

   /**
    * Writes the result set data to the specified output file.
    *
    * @param rs     The result set.
    * @param writer The file writer.
    * @throws SQLException if a database error occurs.
    * @throws IOException  if an I/O error occurs.
    */
   private void writeCsv(ResultSet rs, Writer writer) throws SQLException, IOException {
      final CsvWriter csv = new CsvWriter(writer, this.csvDelimiter, this.csvQuoteCharacter);
      final ResultSetMetaData meta = rs.getMetaData();
      // One array is reused for the header and for every data row. Each row overwrites all
      // columns, so no values carry over from the previous row.
      final String[] row = new String[meta.getColumnCount()];

      // Write the header row
      if (this.csvHeaderPresent) {
         for (int n = 0; n < meta.getColumnCount(); n++) {
            row[n] = meta.getColumnName(n + 1);
         }
         csv.writeLine(row);
         csv.flush();
      }

      // Write all data rows.
      int rowNo = 0;
      while (rs.next()) {
         rowNo++;
         // An IOException passes through unchanged. Any other failure is wrapped with the 1-based
         // number of the failing row.
         try {
            for (int n = 0; n < row.length; n++) {
               row[n] = rs.getString(n + 1);
            }
            csv.writeLine(row);
            writer.flush();
         }
         catch (IOException e) {
            throw e;
         }
         catch (Exception e) {
            throw new RuntimeException("Error processing row: " + rowNo, e);
         }
      }
      
      if (log.isDebugEnabled()) {
         // This count excludes the header row.
         log.debug("Extracted " + rowNo + " rows.");
      }
   }

}
