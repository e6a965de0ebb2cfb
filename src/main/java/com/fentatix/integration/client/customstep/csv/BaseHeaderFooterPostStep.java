package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;

/**
 * Adds a header and/or a footer to the response file.
 */
public abstract class BaseHeaderFooterPostStep
    extends BaseCustomCsvPostStep {

    // ------------------------------------------------------------- Fields
    private String headerTemplateFile;
    private String headerTemplate;
    private String footerTemplateFile;
    private String footerTemplate;
    private VelocityEngine velocityEngine;

    // ------------------------------------------------------------ Settings

    /**
     * Registers the parameters names.
     */
    public BaseHeaderFooterPostStep() {
        super();
        registerParameterName("headerTemplateFile");
        registerParameterName("headerTemplate");
        registerParameterName("footerTemplateFile");
        registerParameterName("footerTemplate");

        // Each step instance gets its own engine. NullLogChute discards engine logging, so
        // template problems surface only as exceptions. The empty loader path lets mergeTemplate
        // find the absolute paths passed to it, and caching is off so edits to a template file are
        // seen on the next run.
        velocityEngine = new VelocityEngine();

        Properties props = new Properties();

        props.put("runtime.log.logsystem.class", NullLogChute.class.getName());
        props.put("resource.loader", "file");
        props.put("file.resource.loader.class", FileResourceLoader.class.getName());
        props.put("file.resource.loader.path", "");
        props.put("file.resource.loader.cache", "false");

        try {
            velocityEngine.init(props);
        } catch (Exception e) {
            // A step whose engine cannot start is unusable, so construction fails with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public String getHeaderTemplateFile() {
        return headerTemplateFile;
    }

    public void setHeaderTemplateFile(String templateFile) {
        this.headerTemplateFile = templateFile;
    }

    public String getHeaderTemplate() {
        return headerTemplate;
    }

    public void setHeaderTemplate(String template) {
        this.headerTemplate = template;
    }

    public String getFooterTemplateFile() {
        return footerTemplateFile;
    }

    public void setFooterTemplateFile(String templateFile) {
        this.footerTemplateFile = templateFile;
    }

    public String getFooterTemplate() {
        return footerTemplate;
    }

    public void setFooterTemplate(String template) {
        this.footerTemplate = template;
    }

    // ------------------------------------------------------- Lifecycle Methods

    /**
     * {@inheritDoc}
     * <br>
     * The implemented method reads the optional <tt>headerTemplateFile</tt>, <tt>headerTemplate</tt>,
     * <tt>footerTemplateFile</tt> and <tt>footerTemplate</tt> parameters.
     */
    public void init(GlobalConfig config) {
        super.init(config);

        if (!isActive()) {
            return;
        }

        // Any of these may be absent. writeHeader and writeFooter skip a part when both its inline
        // template and its template file are blank.
        headerTemplateFile = parameters.getProperty("headerTemplateFile");
        headerTemplate = parameters.getProperty("headerTemplate");

        footerTemplateFile = parameters.getProperty("footerTemplateFile");
        footerTemplate = parameters.getProperty("footerTemplate");
    }

    /**
     * Adds the header and footer, using <code>outFile</code> as the target file.
     */
    public void execute(File inFile, File outFile) throws Exception {
        // This form uses outFile as the target. The three-argument form lets the context describe
        // a target file other than the one being written.
        execute(inFile, outFile, outFile);
    }

    /**
     * Adds the header and footer to the <code>outFile</code> file.
     */
    public void execute(File inFile, File outFile, File targetFile)
                 throws Exception {
        // The context is built before outFile is opened, and opening it truncates the file. So
        // when targetFile is outFile, createContext still sees the file's earlier content.
        VelocityContext context = createContext(inFile, targetFile);

        BufferedReader reader = null;
        BufferedWriter writer = null;

        try {
            reader = new BufferedReader(new InputStreamReader(IOHelper.getInputStream(inFile),
                                                              getEncoding()));
            writer = new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(outFile),
                                                                                        getClass().getName()),
                                                               getEncoding()));
            writeHeader(velocityEngine, context, writer);

            String line;

            // Blank and whitespace-only lines are dropped, so the output can have fewer data lines
            // than the input. Each line written ends with the platform line separator.
            while ((line = reader.readLine()) != null) {
                // copy the lines of 'inFile' to 'writer', skipping blank lines
                if (line.trim().length() > 0) {
                    writer.write(line);
                    writer.newLine();
                }

                writer.flush();
            }

            // Unlike the header, the footer gets no newline after it, and it follows the last data
            // line directly.
            writeFooter(velocityEngine, context, writer);
        } finally {
            if (reader != null) {
                reader.close();
            }

            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Creates the <code>VelocityContext</code> to use to generate the header and footer if required.
     *
     * @param inFile The input file.
     * @param outFile The output file.
     * @return The <code>VelocityContext</code> to use to generate the header and footer if required.
     * @throws IOException Error reading the file.
     */
    protected abstract VelocityContext createContext(File inFile, File outFile)
                                              throws IOException;

    /**
     * Writes the CSV header to the writer.
     *
     * @param velocity The engine used to build the header.
     * @param context The context used to build the header.
     * @param writer The writer to write the header to.
     * @throws IOException Error writing to the writer.
     */
    protected void writeHeader(VelocityEngine velocity,
                               VelocityContext context, BufferedWriter writer)
                        throws IOException {
        if (StringUtils.isBlank(headerTemplateFile) &&
            StringUtils.isBlank(headerTemplate)) {
            return;
        }

        try {
            // An inline template takes precedence over a template file when both are set.
            if (StringUtils.isNotBlank(headerTemplate)) {
                velocity.evaluate(context, writer, "headerTemplate",
                                  new StringReader(headerTemplate));
            } else {
                File template = new File(headerTemplateFile);
                // Compute the header and insert it into the file
                velocity.mergeTemplate(template.getAbsolutePath(),
                                       getEncoding(), context, writer);
            }
        } catch (Exception e) {
            // Parse and merge failures are rethrown unchecked, so callers can see more than the
            // declared IOException.
            throw new RuntimeException(e);
        }

        // End the header
        writer.newLine();
        writer.flush();
    }

    /**
     * Writes the CSV footer to the writer.
     *
     * @param velocity The engine used to build the footer.
     * @param context The context used to build the footer.
     * @param writer The writer to write the footer to.
     * @throws IOException Error writing to the writer.
     */
    protected void writeFooter(VelocityEngine velocity,
                               VelocityContext context, BufferedWriter writer)
                        throws IOException {
        if (StringUtils.isBlank(footerTemplateFile) &&
            StringUtils.isBlank(footerTemplate)) {
            return;
        }

        try {
            // As with the header, the inline footer template takes precedence over the footer
            // template file.
            if (StringUtils.isNotBlank(footerTemplate)) {
                velocity.evaluate(context, writer, "footerTemplate",
                                  new StringReader(footerTemplate));
            } else {
                File template = new File(footerTemplateFile);
                // Computes the footer and insert it into the file
                velocity.mergeTemplate(template.getAbsolutePath(),
                                       getEncoding(), context, writer);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        writer.flush();
    }
}
