package com.fentatix.integration.client.customstep.lrd;

import java.util.Date;

/**
 * Provides LRD run times.
 */
public interface DateProvider {

    /**
     * The java system property name to adjust the time of the date.
     */
    String PROP_MINUTE_ADJUSTEMENT = "com.fentatix.integration.client.lrd.filtering.minute.adjustment.computer";

    /**
     * Default value of the <code>lrdMinuteAdjustment</code> parameter:
     * {@value}.
     */
    int DEFAULT_LRD_MINUTE_ADJUSTMENT = 10;

    /**
     * Returns the run time to use for the current run.
     * @return a run time
     */
    Date getDate();

}
