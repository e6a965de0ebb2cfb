package com.fentatix.integration.client.customstep.csv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * <p/>
 * unescapes HTML entities and removes HTML tags from CSV column values.<br>
 * <br>
 * <b>prepareExecution</b>: Not Supported<br>
 * <b>execute</b>: Supported<br>
 * <br>
 */
public class RemoveHTMLPostStep extends BaseTransformPostStep {

    /**
     * Reluctant match from '<' to the nearest '>'. The comment alternative consumes a whole
     * comment, so a '>' inside it does not end the match early. DOTALL lets tags span line breaks.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "\\<(!--.*?--|.*?)\\>", //$NON-NLS-1$
            Pattern.DOTALL);

    /**
     * {@inheritDoc}
     */
    public String getIdentifier() {
        return RemoveHTMLPostStep.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "Post-processing step to remove HTML tags."; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return RemoveHTMLPostStep.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    protected String transform(String data) {
        // Unescaping runs before tag removal, so escaped markup such as "&lt;b&gt;" becomes "<b>"
        // and is stripped as well.
        data = StringEscapeUtils.unescapeHtml(data);
        final Matcher tagMatcher = PATTERN.matcher(data);
        data = tagMatcher.replaceAll(""); //$NON-NLS-1$
        return data.trim();
    }

}
