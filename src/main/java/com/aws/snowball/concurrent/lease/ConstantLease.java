/*
 * A lease stub that touches no store: acquire, terminate and renew each return the fixed result
 * given at construction.
 */
package com.aws.snowball.concurrent.lease;

import org.apache.log4j.Logger;

public class ConstantLease implements CloseableLease {
    private static final Logger log = Logger.getLogger(ConstantLease.class);
    /**
     * Returned unchanged by every operation, so true makes every call succeed and false makes
     * every call fail.
     */
    private final boolean result;

    public ConstantLease(final boolean result) {
        this.result = result;
    }

    @Override
    public boolean acquire() {
        return result;
    }

    @Override
    public boolean terminate() {
        return result;
    }

    @Override
    public boolean renew() {
        return result;
    }
}
