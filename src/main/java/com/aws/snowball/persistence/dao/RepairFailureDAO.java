package com.aws.snowball.persistence.dao;

import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.core.PagingResultSet;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.pojo.RepairFailure;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.mapping.Mapper;
import com.google.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

/**
 * DAO to record failures to repair objects.
 */
public class RepairFailureDAO extends AbstractDAO {

    public static final String REPAIR_FAILURES_TABLE_NAME = "repair_failures";

    public static final String INTERNAL_PATH_COLUMN = "internal_path";
    public static final String VOLUME_ID_COLUMN = "volume_id";
    public static final String SHARD_INDEX_COLUMN = "shard_idx";
    public static final String ARN_COLUMN = "arn"; // Under which the original object was uploaded
    public static final String VERSION_COLUMN = "version";
    public static final String NODE_COLUMN = "node"; // IP of the node repairing
    public static final String LAST_REPAIR_COLUMN = "last_repair";
    /**
     * Paging must be supplied to list all.
     */
    private static final String SELECT_ALL_FAILURES = "SELECT * FROM repair_failures";
    private static final String SELECT_ALL_FAILURES_FOR_NODE = "SELECT * FROM repair_failures WHERE node = ?";

    /**
     * Cassandra UPDATE is an upsert, so this both creates and overwrites. The key is volume_id,
     * internal_path and shard_idx; the SET values are bound first and the key values last.
     */
    private static final String UPDATE_FAILURE = "UPDATE repair_failures SET arn = ?, version = ?, node = ?, last_repair = ? WHERE volume_id = ? AND internal_path = ? AND shard_idx = ?";

    private static final String REMOVE_ALL_FOR_VOLUME = "DELETE FROM repair_failures WHERE volume_id = ?";


    /**
     * Result wrapper for querying cassandra in a paginated fashion.
     */
    public static final class RepairFailuresPage {
        private final List<RepairFailure> failures;
        private final String nextPageToken;

        private RepairFailuresPage(List<RepairFailure> failures, String nextPageToken) {
            this.failures = failures;
            this.nextPageToken = nextPageToken;
        }

        public List<RepairFailure> getFailures() {
            return failures;
        }

        public String getNextPageToken() {
            return nextPageToken;
        }
    }

    /**
     * Field initializers run after super(dbClient) returns, so dbClient is already set when the
     * mapper is created.
     */
    private final Mapper<RepairFailure> mapper = dbClient.getMappingManager().mapper(RepairFailure.class);

    @Inject
    public RepairFailureDAO(CassandraClient dbClient) {
        super(dbClient);
    }

    /**
     * List all failures that were stored.
     *
     * @param pageSize      the max size of the page to retrieve
     * @param nextPageToken the next page token
     * @return the list of repair failures found
     * @throws SnowballPersistenceException if the repairs could not be obtained
     */
    public RepairFailuresPage getAll(int pageSize, String nextPageToken) throws SnowballPersistenceException {
        // Returns at most pageSize rows. results.getNextPage() is handed back in the page so the
        // caller can pass it in as nextPageToken on the next call.
        PagingResultSet results = wrapCall(() -> dbClient.executePaginatedSelect(SELECT_ALL_FAILURES, nextPageToken, pageSize));
        // Rows are mapped by column name, so the column constants must match the table. For a null
        // cell the driver's getLong and getInt return 0, not null.
        List<RepairFailure> failures = results.getPageResult().stream().map(row -> {
            RepairFailure failure = new RepairFailure();
            failure.setVolumeId(row.getLong(VOLUME_ID_COLUMN));
            failure.setInternalPath(row.getString(INTERNAL_PATH_COLUMN));
            failure.setShardIndex(row.getInt(SHARD_INDEX_COLUMN));
            failure.setArn(row.getString(ARN_COLUMN));
            failure.setVersion(row.getUUID(VERSION_COLUMN));
            failure.setNode(row.getString(NODE_COLUMN));
            failure.setLastRepair(row.getTimestamp(LAST_REPAIR_COLUMN));
            return failure;
        }).collect(Collectors.toList());
        return new RepairFailuresPage(failures, results.getNextPage());
    }

    /**
     * List all failures that were stored for a particular node.
     *
     * @param node          IP of the node
     * @param pageSize      the max size of the page to retrieve
     * @param nextPageToken the next page token
     * @return the list of repair failures found
     * @throws SnowballPersistenceException if the repairs could not be obtained
     */
    public RepairFailuresPage getAll(String node, int pageSize, String nextPageToken) throws SnowballPersistenceException {
        // setForceNoValues(true) writes node into the query text as a quoted CQL literal instead
        // of a bind marker, because executePaginatedSelect receives only the query string and no
        // bind values.
        String query = QueryBuilder.select().all()
                .from(REPAIR_FAILURES_TABLE_NAME)
                .where(QueryBuilder.eq(NODE_COLUMN, node))
                .setForceNoValues(true)
                .getQueryString();
        PagingResultSet results = wrapCall(() -> dbClient.executePaginatedSelect(query, nextPageToken, pageSize));
        List<RepairFailure> failures = results.getPageResult().stream().map(row -> {
            RepairFailure failure = new RepairFailure();
            failure.setVolumeId(row.getLong(VOLUME_ID_COLUMN));
            failure.setInternalPath(row.getString(INTERNAL_PATH_COLUMN));
            failure.setShardIndex(row.getInt(SHARD_INDEX_COLUMN));
            failure.setArn(row.getString(ARN_COLUMN));
            failure.setVersion(row.getUUID(VERSION_COLUMN));
            failure.setNode(row.getString(NODE_COLUMN));
            failure.setLastRepair(row.getTimestamp(LAST_REPAIR_COLUMN));
            return failure;
        }).collect(Collectors.toList());
        return new RepairFailuresPage(failures, results.getNextPage());
    }

    /**
     * Gets a single repair failure, if it exists.
     *
     * @param volumeId      the identifier of the volume
     * @param internalPath  the internal path of the object
     * @param shardIndex    the index of the shard
     * @return the failure, if it exists, or null otherwise
     * @throws SnowballPersistenceException if the failure could not be requested
     */
    public RepairFailure get(long volumeId, String internalPath, int shardIndex) throws SnowballPersistenceException {
        // The mapper takes primary key parts in key order (volume_id, internal_path, shard_idx).
        // It returns null when no row matches.
        return wrapCall(() -> mapper.get(volumeId, internalPath, shardIndex));
    }

    /**
     * Put a new repair failure into the table with the other failures.
     *
     * @param failure   the repair failure
     * @return true if the failure was successfully created or updated, false otherwise
     * @throws SnowballPersistenceException if the failure could not be put
     */
    public boolean put(RepairFailure failure) throws SnowballPersistenceException {
        // The argument order must follow the placeholders in UPDATE_FAILURE: arn, version, node,
        // last_repair, then volume_id, internal_path, shard_idx.
        ResultSet result = dbClient.executePreparedStatement(UPDATE_FAILURE,
                failure.getArn(),
                failure.getVersion(),
                failure.getNode(),
                failure.getLastRepair(),
                failure.getVolumeId(),
                failure.getInternalPath(),
                failure.getShardIndex());
        // The statement has no IF clause, so the driver reports it as applied whenever it runs
        // without error.
        return result.wasApplied();
    }

    /**
     * Remove a repair failure from the table with the other repair failures.
     *
     * @param volumeId      the identifier of the volume
     * @param internalPath  the internal path of the object
     * @param shardIndex    the index of the shard
     * @throws SnowballPersistenceException if the failure could not be removed
     */
    public void remove(long volumeId, String internalPath, int shardIndex) throws SnowballPersistenceException {
        wrapCall(() -> mapper.delete(volumeId, internalPath, shardIndex));
    }

    /**
     * Remove all repair failures for a particular volume.
     *
     * @param volumeId  the identifier of the volume
     *
     * @throws SnowballPersistenceException if the failures could not be removed
     */
    public void removeAll(long volumeId) throws SnowballPersistenceException {
        // Only volume_id is restricted, so this deletes every internal_path and shard_idx row of
        // the volume in one statement.
        dbClient.executePreparedStatement(REMOVE_ALL_FOR_VOLUME, volumeId);
    }
}
