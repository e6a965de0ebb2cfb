package com.fentatix.integration.client.customstep.csv;

import com.fentatix.ws.integration.client.GlobalConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * <p/>
 * Replaces all instances of non-overlapping subsequences of the input sequence
 * that match the given the given 'pattern' parameter with the replacement 'replace'
 * parameter string for CSV response datas.<br>
 * <br>
 * This step transforms strings according to supplied regular expression,
 * following the rules of {@link java.util.regex.Pattern}.<br>
 * <br>
 * To configure this step, the following parameters must be defined in the client configuration file:<br>
 * <br>
 * <code><pre>&lt;component class="com.fentatix.integration.client.customstep.csv.ReplacePostStep"></code></br>
 * &nbsp;&nbsp;&nbsp;&nbsp;<code>&lt;property name="pattern">pattern&lt;/property></code> <i>// mandatory</i></br>
 * &nbsp;&nbsp;&nbsp;&nbsp;<code>&lt;property name="replace">replace&lt;/property></code> <i>// optional</i></br>
 * &nbsp;&nbsp;&nbsp;&nbsp;<code>&lt;property name="replaceAll">replaceAll&lt;/property></code> <i>// optional</i></br>
 * <code>&lt;/component></code></br>
 * <code>&lt;!-- The Java regular expression used to filter the input datas to perform the replacement. --></code></br>
 * <code>&lt;parameter name="pattern" value="[0-9]+" /></code></br>
 *</br>
 * <code>&lt;!-- The replacement string. Optional. Default is empty string. --></code></br>
 * <code>&lt;parameter name="replace" value="" /></code></br>
 *</br>
 * <code>&lt;!-- If true all matches will be replaced, else only the first match will be replaced. Optional. Default is true. --></code></br>
 * <code>&lt;parameter name="replaceAll" value="true" /></code></br>
 *</br>
 * <b>prepareExecution</b>: Not Supported<br>
 * <b>execute</b>: Supported<br>
 * <br>
 */
public class ReplacePostStep extends BaseTransformPostStep {

    /**
     * Null until init or setPattern runs, so calling transform earlier throws
     * NullPointerException.
     */
    private Pattern compiledPattern = null;
    private String pattern;
    /**
     * Null unless set or loaded by init, which defaults it to "".
     */
    private String replace;
    private boolean replaceAll = true;

    public ReplacePostStep() {
        registerParameterName("pattern");
        registerParameterName("replace");
        registerParameterName("replaceAll");
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
        // Compiles immediately, so an invalid expression throws PatternSyntaxException here and a
        // null pattern throws NullPointerException.
        this.compiledPattern = Pattern.compile(pattern);
    }

    public String getReplace() {
        return replace;
    }

    public void setReplace(String replace) {
        this.replace = replace;
    }

    public boolean isReplaceAll() {
        return replaceAll;
    }

    public void setReplaceAll(boolean replaceAll) {
        this.replaceAll = replaceAll;
    }

    /**
     * {@inheritDoc}
     */
    public String getIdentifier() {
        return ReplacePostStep.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "Post-processing step to apply Regular Expression replacement to a CSV column.";
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return ReplacePostStep.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    public void init( GlobalConfig config ) {

        super.init(config);

        if ( !isActive() ) {
            return;
        }

        pattern = parameters.getProperty("pattern");

        // A whitespace-only pattern is rejected too, so " " cannot be used as the expression.
        if ( StringUtils.isBlank(pattern) ) {
            throw new IllegalArgumentException("The 'pattern' parameter is mandatory.");
        }

        compiledPattern = Pattern.compile(pattern);

        // '$' and '\' are special in the replacement: "$1" inserts group 1, and a literal '$' must
        // be written "\$".
        replace = parameters.getProperty("replace", "");
        // Only "true", ignoring case, enables replace-all. Any other value such as "yes" replaces
        // just the first match.
        replaceAll = Boolean.valueOf(parameters.getProperty("replaceAll", "true"));

    }

    /**
     * {@inheritDoc}
     */
    protected String transform( String data ) {
        Matcher matcher = compiledPattern.matcher(data);
        if ( replaceAll ) {
            return matcher.replaceAll(replace);
        }
        else {
            return matcher.replaceFirst(replace);
        }
    }
}
