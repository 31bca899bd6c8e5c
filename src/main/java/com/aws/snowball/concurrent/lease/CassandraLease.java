/*
 * Implements a lease as a row managed through LeaseDAO. Acquire inserts the row only if it is
 * absent, renew updates it, and terminate deletes it. Each operation is keyed by name and owner
 * and uses the duration in whole seconds. Any persistence failure is logged with the lease
 * description and rethrown unchecked, so a boolean comes back only when the store actually
 * answered.
 */
package com.aws.snowball.concurrent.lease;

import com.aws.snowball.persistence.dao.LeaseDAO;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;

import java.time.Duration;

import org.apache.log4j.Logger;

public class CassandraLease implements CloseableLease {
    private static final Logger log = Logger.getLogger(CassandraLease.class);
    private final String name;
    private final String owner;
    private final Duration duration;
    private final LeaseDAO leaseDAO;

    public CassandraLease(final String name, final String owner, final Duration duration, final LeaseDAO leaseDAO) {
        this.name = name;
        this.owner = owner;
        this.duration = duration;
        this.leaseDAO = leaseDAO;
    }

    @Override
    public boolean acquire() {
        try {
            // The duration is truncated to whole seconds and narrowed to int, so 90.5 seconds is
            // stored as 90. The boolean is passed through unchanged from insertIfNotExists.
            return leaseDAO.insertIfNotExists(name, owner, (int)duration.getSeconds());
        } catch (final SnowballPersistenceException e) {
            final String errorMessage =
                    "Exception occurred while acquiring lease " + toString();
            log.warn(errorMessage);
            throw new RuntimeException(errorMessage, e);
        }
    }

    @Override
    public boolean terminate() {
        try {
            // The owner is passed along with the name, matching how acquire and renew key the row.
            return leaseDAO.delete(name, owner);
        } catch (final SnowballPersistenceException e) {
            final String errorMessage =
                    "Exception occurred while releasing lease " + toString();
            log.warn(errorMessage);
            throw new RuntimeException(errorMessage, e);
        }
    }

    @Override
    public boolean renew() {
        try {
            // Uses the same seconds conversion as acquire, so each renewal sets the full duration
            // again.
            return leaseDAO.update(name, owner, (int)duration.getSeconds());
        } catch (final SnowballPersistenceException e) {
            final String errorMessage =
                    "Exception occurred while renewing lease " + toString();
            log.warn(errorMessage);
            throw new RuntimeException(errorMessage, e);
        }
    }

    @Override
    public String toString() {
        return "CassandraLease{" +
                "name='" + name + '\'' +
                ", owner='" + owner + '\'' +
                ", duration=" + duration +
                '}';
    }
}
