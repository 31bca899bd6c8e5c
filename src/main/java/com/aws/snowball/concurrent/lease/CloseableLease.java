/*
 * Lets any lease be used in try-with-resources, terminating it on close.
 */
package com.aws.snowball.concurrent.lease;

public interface CloseableLease extends Lease, AutoCloseable {
    @Override
    default void close() throws Exception {
        terminate();
    }
}
