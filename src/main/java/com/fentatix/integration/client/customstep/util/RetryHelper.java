package com.fentatix.integration.client.customstep.util;

/**
 * Helper for managing attempts on an operation while taking into account the number of retry attempts and the interval.
 * The object is usually used like this: <blockquote>
 * 
 * <pre>
 *      RetryHelper retryHelper = new RetryHelper(2,5,2);
 *      
 *      do {
 *          try {
 *              // My retried operation.
 *              
 *              retryHelper = null;
 *          } catch ( Exception e ) {
 *              if ( retryHelper.getCurrentAttempt() &lt; retryHelper.getMaxAttempts() ) {
 *                  retryHelper.waitForNextRetry();
 *              }
 *              else {
 *                  // No more retries left. Throw exception or log error message here.
 *              }
 *          }
 *      } while ( retryHelper != null );
 * </pre>
 * 
 * </blockquote>
 */
public final class RetryHelper
{
    /**
     * The current attempt id. Starts at 1.
     */
    private int currentAttempt = 1;

    /**
     * The current number of retries supplied.
     */
    private int nbRetries;

    /**
     * The retry interval (in seconds) to wait between two attempts.
     */
    private int retryInterval;

    /**
     * The wait time applied in the last attempt.
     */
    private int lastWaited;

    /**
     * The retry factor to be applied on successive calls to waitForNextRetry().
     */
    private int retryFactor;

    /**
     * These defaults also act as floors in the constructor. Out-of-range arguments are replaced by
     * them rather than rejected.
     */
    public static final int NB_RETRIES_DEFAULT = 0;

    public static final int RETRY_INTERVAL_DEFAULT = 0;

    public static final int RETRY_FACTOR_DEFAULT = 1;

    /**
     * Constructor
     * 
     * @param nbRetries the maximum number of retries.
     * @param retryFactor the factor to be multiplied by the retryInterval on every successive retries.
     * @param retryInterval the interval in seconds to initially wait between two attempts.
     */
    public RetryHelper( int nbRetries, int retryFactor, int retryInterval )
    {
        this.nbRetries = nbRetries;
        this.retryInterval = retryInterval;
        this.retryFactor = retryFactor;

        // A negative count becomes 0, which still allows one attempt.
        if ( this.nbRetries < NB_RETRIES_DEFAULT )
        {
            this.nbRetries = NB_RETRIES_DEFAULT;
        }

        // A negative interval becomes 0, so retries then run back to back.
        if ( this.retryInterval < RETRY_INTERVAL_DEFAULT )
        {
            this.retryInterval = RETRY_INTERVAL_DEFAULT;
        }

        // Zero or negative factors become 1, which keeps every wait equal to the initial interval.
        if ( this.retryFactor <= 0 )
        {
            this.retryFactor = RETRY_FACTOR_DEFAULT;
        }
    }

    /**
     * Gets the last wait time between the last attempt and the subsequent attempt.
     * 
     * @return Returns the last wait time in seconds.
     */
    public int getLastWaited()
    {
        // Stays 0 until the first call to waitForNextRetry.
        return this.lastWaited;
    }

    /**
     * Gets the maximum number of attemps for the operation.
     * 
     * @return Returns the maximum number of attemps.
     */
    public int getMaxAttempts()
    {
        // The first attempt is not a retry, so 2 retries allow 3 attempts.
        return this.nbRetries + 1;
    }

    /**
     * Gets the current attempt id. Starts at 1.
     * 
     * @return Returns the current attempt id.
     */
    public int getCurrentAttempt()
    {
        return this.currentAttempt;
    }

    /**
     * Gets the number of retries set by this helper.
     * 
     * @return Returns the number of retries.
     */
    public int getNbRetries()
    {
        return this.nbRetries;
    }

    /**
     * Gets the retry factor to apply to the retry interval for successive retry attempts.
     * 
     * @return Returns the retry factor.
     */
    public int getRetryFactor()
    {
        return this.retryFactor;
    }

    /**
     * Gets the retry interval persisted into the helper.
     * 
     * @return Returns the retry interval.
     */
    public int getRetryInterval()
    {
        return this.retryInterval;
    }

    /**
     * Waits for the next retry by sleeping the thread for the specified interval time. The attempt ID will be
     * incremented.
     */
    public void waitForNextRetry()
    {
        // Get the wait time for the next retry operation
        this.lastWaited = this.lastWaited == 0 ? this.retryInterval : this.lastWaited * this.retryFactor;

        // Increment the current attempt number
        this.currentAttempt++;

        // The first wait uses the interval, and each later wait multiplies the previous one by the
        // factor. With interval 2 and factor 5 the waits are 2, 10 and 50 seconds. A zero interval
        // keeps every wait at 0. The attempt counter is increased before sleeping, and an
        // interrupt ends the wait early and stays set on the thread, for its caller to see.
        try
        {
            // Sleep for lastWaited seconds
            Thread.sleep( 1000 * this.lastWaited );
        }
        catch ( InterruptedException e )
        {
            Thread.currentThread().interrupt();
        }
    }
}
