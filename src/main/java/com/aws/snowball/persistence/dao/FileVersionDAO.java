/*
 * Stores file versions in the file_versions table, where each row is keyed by arn_hash, arn and
 * version. Every method derives arn_hash from the ARN through persistenceHelper, so callers pass
 * only the ARN and, where needed, a version.
 */
package com.aws.snowball.persistence.dao;

import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.pojo.FileVersion;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.mapping.Mapper;
import com.google.inject.Inject;

import java.util.List;
import java.util.UUID;

public class FileVersionDAO extends AbstractDAO {
    private final Mapper<FileVersion> mapper;

    private static final String DELETE_ALL_VERSIONS = "DELETE FROM file_versions where arn_hash =? AND arn=?";
    private static final String GET_ALL_VERSIONS = "SELECT * FROM file_versions where arn_hash =? AND arn=?";

    @Inject
    public FileVersionDAO(CassandraClient cassandraClient) {
        super(cassandraClient);
        mapper = dbClient.getMappingManager().mapper(FileVersion.class);
    }

    public void save(final FileVersion fileVersion) throws SnowballPersistenceException {
        // Any version already on the object is replaced by nowUUID(), and arn_hash is filled in
        // before saving.
        fileVersion.setVersion(nowUUID());
        fileVersion.setArnHash(persistenceHelper.getPartitionKeyForString(fileVersion.getArn()));
        wrapCall(() -> mapper.save(fileVersion));
    }

    public FileVersion getByArnAndVersion(final String arn, final UUID version) throws SnowballPersistenceException {
        // Key values follow the mapped primary-key order: arn_hash, then arn, then version.
        return wrapCall(() -> mapper.get(persistenceHelper.getPartitionKeyForString(arn), arn, version));
    }

    public void delete(final String arn, final UUID version) throws SnowballPersistenceException {
        wrapCall(() -> mapper.delete(persistenceHelper.getPartitionKeyForString(arn), arn, version));
    }

    public void deleteAllVersions(final String arn) throws SnowballPersistenceException {
        // Removes every version of the ARN in one statement by matching only arn_hash and arn.
        wrapCall(() -> dbClient.executePreparedStatement(DELETE_ALL_VERSIONS, persistenceHelper.getPartitionKeyForString(arn), arn));
    }

    public List<FileVersion> getAllVersions(final String arn) throws SnowballPersistenceException {
        ResultSet resultSet = wrapCall(() -> dbClient.executePreparedStatement(GET_ALL_VERSIONS, persistenceHelper.getPartitionKeyForString(arn), arn));
        // all() loads every version of the ARN into a single list.
        return mapper.map(resultSet).all();
    }
}
