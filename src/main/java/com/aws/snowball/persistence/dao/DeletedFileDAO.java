/*
 * Records deleted files keyed by internal path. It saves, looks up and removes them through the
 * object mapper, and can scan the table up to a row limit. These calls do not use wrapCall, so
 * driver exceptions propagate unwrapped and are not counted in metrics.
 */
package com.aws.snowball.persistence.dao;

import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.pojo.DeletedFile;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.mapping.Mapper;
import com.google.inject.Inject;

public class DeletedFileDAO extends AbstractDAO {
    private final Mapper<DeletedFile> mapper;
    /**
     * LIMIT caps the rows taken from the whole table. With no WHERE clause, rows come back in
     * token order, not deletion order.
     */
    private static final String GET_ALL_QUERY_STRING = "SELECT * FROM deleted_files LIMIT ?";

    @Inject
    public DeletedFileDAO(final CassandraClient dbClient) {
        super(dbClient);
        this.mapper = this.dbClient.getMappingManager().mapper(DeletedFile.class);
    }

    public void save(DeletedFile file) {
        this.mapper.save(file);
    }

    public DeletedFile get(String internalPath) {
        // Returns null when no row has that path.
        return this.mapper.get(internalPath);
    }

    public Iterable<DeletedFile> getSome(int limit)
        throws SnowballPersistenceException
    {
        ResultSet results = dbClient.executePreparedStatement(GET_ALL_QUERY_STRING, limit);
        // Rows are mapped to DeletedFile only as the caller iterates.
        return mapper.map(results);
    }

    public void delete(DeletedFile file) {
        this.mapper.delete(file);
    }

    public void delete(String internalPath) {
        this.mapper.delete(internalPath);
    }

}
