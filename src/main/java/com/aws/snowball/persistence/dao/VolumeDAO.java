package com.aws.snowball.persistence.dao;

import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.exception.ConditionalUpdateFailedException;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.pojo.Volume;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.mapping.Mapper;
import com.google.inject.Inject;

import java.util.Iterator;

public class VolumeDAO extends AbstractDAO {
    private final Mapper<Volume> mapper = dbClient.getMappingManager().mapper(Volume.class);

    private static final String GET_ALL = "SELECT * FROM volumes";
    /**
     * Removes every row in volumes.
     */
    private static final String DELETE_ALL = "TRUNCATE volumes";

    /**
     * Bind order: read_quorum, version, content, volumelets, volume_id.
     */
    private static final String INSERT_IF_NOT_EXISTS = QueryBuilder.insertInto("volumes")
            .value("read_quorum", "?")
            .value("version", "?")
            .value("content", "?")
            .value("volumelets", "?")
            .value("volume_id", "?")
            .ifNotExists()
            .getQueryString();

    /**
     * Binds the four SET values, then volume_id, then the expected current version for the IF
     * clause.
     */
    private static final String UPDATE_IF_VERSION_MATCHES = QueryBuilder.update("volumes")
            .with(QueryBuilder.set("read_quorum", "?"))
            .and(QueryBuilder.set("version", "?"))
            .and(QueryBuilder.set("content", "?"))
            .and(QueryBuilder.set("volumelets", "?"))
            .where(QueryBuilder.eq("volume_id", "?"))
            .onlyIf(QueryBuilder.eq("version", "?"))
            .getQueryString();

    @Inject
    protected VolumeDAO(CassandraClient cassandraClient) {
        super(cassandraClient);
    }

    /**
     * Inserts the provided Volume unless the primary key (volume_id) already exists in the database.
     *
     * @param volume the volume to save
     * @throws SnowballPersistenceException if the insert could not be applied
     */
    public void save(Volume volume) throws SnowballPersistenceException {
        // The stored version is one above the given one. For example, a volume passed with version
        // 0 is stored as 1, and the passed object keeps 0.
        boolean insertApplied = dbClient.executePreparedStatement(INSERT_IF_NOT_EXISTS,
                volume.getReadQuorum(),
                volume.getVersion() + 1L,
                volume.getContent(),
                volume.getVolumelets(),
                volume.getVolumeId())
                .wasApplied();
        if (!insertApplied) {
            throw new ConditionalUpdateFailedException("Failed to apply conditional insert for volume " + volume.getVolumeId()
                    + ", expected no entry but found one");
        }
    }

    /**
     * Updates the provided {@code Volume} in the database iff the version number of the provided item matches exactly the version
     * in the database.
     *
     * @param volume the volume to save. The {@code version} field is required to belong to the primary key, existing {@code volume_id}
     *               and the current known version number.
     * @throws SnowballPersistenceException if the update could not be applied
     */
    public void saveIfVersionMatches(Volume volume) throws SnowballPersistenceException {
        // Optimistic concurrency check. With an in-memory version of 4, the row becomes 5 only if
        // it still holds 4, so a second writer that also read 4 is rejected.
        boolean updateApplied = dbClient.executePreparedStatement(UPDATE_IF_VERSION_MATCHES,
                volume.getReadQuorum(),
                volume.getVersion() + 1L,
                volume.getContent(),
                volume.getVolumelets(),
                volume.getVolumeId(),
                volume.getVersion())
                .wasApplied();
        // The IF condition also fails when no row exists for volume_id, so this never creates a
        // volume.
        if (!updateApplied) {
            throw new ConditionalUpdateFailedException(
                    "Failed to apply conditional update for volume " + volume.getVolumeId() + ", expected version " + volume.getVersion());
        }
    }

    public Volume getByVolumeId(long volumeId) throws SnowballPersistenceException {
        return wrapCall(() -> mapper.get(volumeId));
    }

    public Iterator<Volume> getAll() throws SnowballPersistenceException {
        ResultSet resultSet = wrapCall(() -> dbClient.executePreparedStatement(GET_ALL));

        // The driver fetches further pages as the iterator advances, so read errors can surface
        // during iteration.
        return mapper.map(resultSet).iterator();
    }

    /**
     * Mainly used for testing to cleanup db.
     */
    void deleteAll() throws SnowballPersistenceException {
        wrapCall(() -> dbClient.execute(DELETE_ALL));
    }
}
