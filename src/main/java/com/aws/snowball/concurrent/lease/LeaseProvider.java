package com.aws.snowball.concurrent.lease;

import com.aws.snowball.persistence.dao.LeaseDAO;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.time.Duration;
import java.util.UUID;

/**
 * Provider of Cassandra-backed leases.
 *
 * Each lease carries
 * - a name identifying the leased resource
 * - an owner, so that leases with the same name but different owners can be told apart
 * - a duration within which the lease has to be renewed to stay alive
 */

public class LeaseProvider {
    /**
     * Used when no duration is given.
     */
    private static final Duration DEFAULT_LEASE_DURATION = Duration.ofMinutes(5);// 5 Minutes
    private final LeaseDAO leaseDAO;
    private final String defaultOwnerNamePrefix;
    private final boolean leaseSupported;

    @Inject
    public LeaseProvider(final LeaseDAO leaseDAO) {
        // An empty prefix makes the default owner just the random UUID.
        this(leaseDAO, "");
    }

    public LeaseProvider(final LeaseDAO leaseDAO, final String defaultOwnerNamePrefix) {
        this.leaseDAO = leaseDAO;
        this.defaultOwnerNamePrefix = defaultOwnerNamePrefix;
        try {
            // Checked once at construction; a table created afterwards is not noticed by this
            // instance. Any failure here aborts construction.
            this.leaseSupported = leaseDAO.tableExists();
        } catch (final Exception e) {
            throw new RuntimeException("Exception occurred while retrieving status of lease support", e);
        }
    }

    public boolean leaseSupported() {
        return leaseSupported;
    }

    public CloseableLease lease(final String name) {
        return lease(name, DEFAULT_LEASE_DURATION);
    }

    public CloseableLease lease(final String name, final Duration duration) {
        // The owner is the prefix plus a random UUID, so two leases made through this overload
        // never share an owner.
        return lease(name, defaultOwnerNamePrefix + UUID.randomUUID().toString(), duration);
    }

    public CloseableLease lease(final String name, final String owner, final Duration duration) {
        // Fails fast with a NullPointerException instead of passing nulls to the lease and DAO.
        Preconditions.checkNotNull(name, "name is null");
        Preconditions.checkNotNull(owner, "owner is null");
        Preconditions.checkNotNull(duration, "duration is null");
        return new CassandraLease(name, owner, duration, leaseDAO);
    }
}
