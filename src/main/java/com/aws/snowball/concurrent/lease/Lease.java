/*
 * Declares the three lease operations, each reporting success as a boolean.
 */
package com.aws.snowball.concurrent.lease;

public interface Lease {
    boolean acquire();
    boolean terminate();
    boolean renew();
}
