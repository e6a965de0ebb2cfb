package com.fentatix.integration.client.customstep.lrd;

import java.util.Date;

/**
 * Date provider backed by the local computer time
 */
public class LocalDateProvider extends AbstractDateProvider {

    public Date getDate() {
        // The result always lags the clock by the adjustment, which is 10 minutes by default.
        return adjustTime(new Date());
    }
}
