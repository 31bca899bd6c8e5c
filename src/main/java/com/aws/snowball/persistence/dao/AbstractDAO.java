/*
 * Base class for DAOs built over the shared CassandraClient. Subclasses route their Cassandra
 * calls through wrapCall, which logs any failure, counts it in a metric named after the error
 * message, and rethrows it as SnowballPersistenceException. tableExists looks up the subclass's
 * table in system_schema for the session's logged keyspace. A subclass turns this check on by
 * overriding tableName.
 */
package com.aws.snowball.persistence.dao;

import com.amazon.aws.snowball.metrics.MetricsClient;
import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.utils.PersistenceHelper;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.utils.UUIDs;
import com.google.inject.Inject;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public abstract class AbstractDAO {
    public enum SaveResult {
        FAILED,
        CREATED_NEW,
        UPDATED_VERSION,
    }
    private static final String TABLE_EXISTS_QUERY = "SELECT table_name FROM system_schema.tables WHERE keyspace_name=? and table_name=?";
    private static final Logger logger = Logger.getLogger(AbstractDAO.class);

    protected PersistenceHelper persistenceHelper;
    protected final CassandraClient dbClient;
    /**
     * This field is set by Guice field injection after the constructor runs, so wrapCall relies on
     * the DAO having been created through the injector.
     */
    @Inject
    private MetricsClient metricClient;

    protected AbstractDAO(final CassandraClient cassandraClient) {
        this.dbClient = cassandraClient;
        this.persistenceHelper = new PersistenceHelper();
    }

    protected UUID nowUUID() throws SnowballPersistenceException {
        // Version 1 UUIDs are time-based, so they sort by creation time.
        return UUIDs.timeBased();
    }

    /*
     * Protected functional wrappers for DAO methods: any failure is logged,
     * recorded as a metric and rethrown as SnowballPersistenceException.
     *
     * 2 versions for Callable&Runnable.
     *
     * Use wrapCall(() -> {...}) in both cases, when calling Cassandra.
     */
    protected <T> T wrapCall(final Callable<T> callable) throws SnowballPersistenceException {
        try {
            return callable.call();
        } catch (final Throwable cause) {
            logger.error("Failed to call cassandra", cause);
            // The metric name includes the error message, so each distinct message is counted
            // under its own metric.
            metricClient.putValue("Cassandra Error wrapCallable: " + cause.getMessage(), 1d, MetricsClient.Unit.Count);
            throw new SnowballPersistenceException(cause);
        }
    }

    protected void wrapCall(final Runnable runnable) throws SnowballPersistenceException {
        try {
            runnable.run();
        } catch (final Throwable cause) {
            logger.error("Failed to call cassandra", cause);
            metricClient.putValue("Cassandra Error wrapRunnable: " + cause.getMessage(), 1d, MetricsClient.Unit.Count);
            throw new SnowballPersistenceException(cause);
        }
    }

    protected String tableName() {
        // Returning null by default makes tableExists throw UnsupportedOperationException.
        return null;
    }

    public boolean tableExists() throws SnowballPersistenceException {
        final String tableName = tableName();

        if (tableName == null) {
            throw new UnsupportedOperationException(
                "Operation not supported by DAO "
                + this);
        }

        String keyspace = dbClient.getSession().getLoggedKeyspace();
        ResultSet resultSet = wrapCall(
                () -> dbClient.executePreparedStatement(TABLE_EXISTS_QUERY, keyspace, tableName));

        // The keyspace and table name together identify at most one row in system_schema.tables,
        // so any row at all means the table exists.
        return !resultSet.all().isEmpty();
    }
}
