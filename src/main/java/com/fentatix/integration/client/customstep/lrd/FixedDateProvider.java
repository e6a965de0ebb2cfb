package com.fentatix.integration.client.customstep.lrd;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date provider with one fixed date
 */
public class FixedDateProvider extends AbstractDateProvider {

	private Date date;

	/**
	 * Creates a new fixed date provider.
	 * @param pDate date
	 */
	public FixedDateProvider(Date pDate) {
		// The date is kept as given, and this constructor applies no minute adjustment.
		this.date = pDate;
	}

	/**
     * Creates a new fixed date provider.
     * @param pDate date
	 * @param pAllowFuture allows a future date
     */
    public FixedDateProvider(Date pDate, boolean pAllowFuture) {
        this(pDate);
        // "now" is already adjusted by LocalDateProvider, so a future date is capped. With the
        // default 10 at 12:00, now is 11:50. A date of 11:55 gives 11:45, and 12:30 gives 11:50. A
        // date not after now is kept unchanged.
        if (!pAllowFuture) {
            DateProvider local = new LocalDateProvider();
            Calendar crd = GregorianCalendar.getInstance();
            crd.setTime(pDate);
            Calendar now = GregorianCalendar.getInstance();
            now.setTime(local.getDate());
            Calendar acrd = GregorianCalendar.getInstance();
            acrd.setTime(adjustTime(crd.getTime()));
            
            if (now.before(crd)) {
            	/*
            	 * ACRD is the adjusted CRD. If it is still before the current
            	 * (adjusted) date, use the ACRD as the run date.
            	 * Otherwise, use the current date.
            	 */
                if (acrd.before(now)) {
                    date = acrd.getTime();
                } else {
                    date = now.getTime();
                }
            }
        }
    }

	public Date getDate() {
		return date;
	}
}
