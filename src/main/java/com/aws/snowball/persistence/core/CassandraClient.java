/*
 * Wraps a Cassandra driver session so that every statement runs at one configured consistency
 * level. Query strings for prepared statements are prepared once and kept in a bounded cache keyed
 * by the query text, then bound with parameters on each call. executePaginatedSelect turns the
 * driver's paging state into a string marker, which the caller passes back to get the next page.
 * close shuts the session, then the cluster, and then empties the cache.
 */
package com.aws.snowball.persistence.core;

import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PagingState;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.mapping.MappingManager;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CassandraClient implements Closeable {

    private static final Logger logger = Logger.getLogger(CassandraClient.class);

    /**
     * At most 100 distinct query strings stay prepared. Beyond that the cache evicts entries, and
     * a later call with an evicted string prepares it again.
     */
    private static final int PREPARED_STATEMENT_CACHE_SIZE = 100;

    private final Session session;
    private final Cluster cluster;
    private final MappingManager mappingManager;
    private final ConsistencyLevel consistencyLevel;
    private final LoadingCache<String, PreparedStatement> preparedStatementCache;

    public CassandraClient(Cluster cluster, Session session, ConsistencyLevel consistencyLevel) {

        this.cluster = cluster;
        this.session = session;
        this.mappingManager = new MappingManager(session);
        this.consistencyLevel = consistencyLevel;

        // On a cache miss the loader runs session.prepare. The key is the exact query string, so
        // two strings that differ only in whitespace are prepared separately.
        this.preparedStatementCache = CacheBuilder
            .newBuilder()
            .maximumSize(PREPARED_STATEMENT_CACHE_SIZE)
            .build(
                new CacheLoader<String, PreparedStatement>() {
                    @Override
                    public PreparedStatement load(final String query) throws Exception {
                        return session.prepare(query);
                    }
                }
            );
    }

    public ResultSet execute(Statement query) throws SnowballPersistenceException {
        // setConsistencyLevel changes the passed statement itself and returns it, so the caller's
        // statement keeps this level afterwards.
        return session.execute(query.setConsistencyLevel(consistencyLevel));
    }
    public ResultSetFuture executeAsync(Statement query) throws SnowballPersistenceException {
        return session.executeAsync(query.setConsistencyLevel(consistencyLevel));
    }

    public ResultSet executePreparedStatement(final String query, Object... bindParams) throws SnowballPersistenceException {
        // The bind values must follow the order of the placeholders in the query.
        return execute(getPreparedStatement(query).bind(bindParams));
    }

    public ResultSetFuture executePreparedStatementAsync(final String query, Object... bindParams) throws SnowballPersistenceException {
        return executeAsync(getPreparedStatement(query).bind(bindParams));
    }

    public PreparedStatement getPreparedStatement(String statement) throws SnowballPersistenceException {
        try {
            // Catching Throwable means loader failures and unchecked errors alike reach the caller
            // as SnowballPersistenceException.
            return preparedStatementCache.get(statement);
        } catch (final Throwable cause) {
            logger.error("Failed to get prepared-statement", cause);
            throw new SnowballPersistenceException(cause);
        }
    }

    public ResultSet execute(String query) throws SnowballPersistenceException {
        // Builds a new unprepared statement on every call, so this path never uses the
        // prepared-statement cache.
        return execute(new SimpleStatement(query));
    }


    /**
     * @param selectQuery initial select query
     * @param pagingMarker can be null if this is the first call, otherwise the "nextPage" field from the previous call.
     * @param resultPageSize fetch size used for the query
     * @return the paged result. The list can be empty, for instance if paging beyond the results.
     */
    public PagingResultSet executePaginatedSelect(
        final String selectQuery,
        final String pagingMarker,
        final int resultPageSize)
        throws SnowballPersistenceException
    {
        final Statement statement = new SimpleStatement(selectQuery);
        statement.setFetchSize(resultPageSize);
        // A null or blank marker starts at the first page. Otherwise the marker must be a string
        // produced earlier by nextPage.toString().
        if (StringUtils.isNotBlank(pagingMarker)) {
            statement.setPagingState(PagingState.fromString(pagingMarker));
        }

        final ResultSet resultSet = execute(statement);
        // The paging state is read before any rows are consumed. A null state becomes a null
        // marker in the result.
        final PagingState nextPage = resultSet.getExecutionInfo().getPagingState();
        int remainingRows = resultSet.getAvailableWithoutFetching();
        // only take the rows of the current page, without fetching further pages
        final List<Row> finalResultSet = new ArrayList<>(resultPageSize);
        // Stops once the current page is used up, even an empty one, so one() never fetches the
        // next page.
        while (remainingRows > 0) {
            finalResultSet.add(resultSet.one());
            remainingRows = remainingRows - 1;
        }

        // With a page size of 100 and 250 matching rows, a caller gets pages of up to 100 rows and
        // follows each marker until it is null.
        return new PagingResultSet(finalResultSet, nextPage != null ? nextPage.toString() : null);
    }

    @Override
    public void close() {
        // The isClosed checks let close run twice without error. The session is closed before the
        // cluster that created it.
        if (!session.isClosed()) {
            session.close();
        }
        if (!cluster.isClosed()) {
            cluster.close();
        }
        preparedStatementCache.invalidateAll();
    }

    public Session getSession() {
        return session;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public MappingManager getMappingManager() {
        return mappingManager;
    }

    public ConsistencyLevel getConsistencyLevel() {
        return consistencyLevel;
    }

    /**
     * Exposes the live cache, so callers can invalidate or preload entries directly.
     */
    public LoadingCache<String, PreparedStatement> getPreparedStatementCache() {
        return preparedStatementCache;
    }
}
