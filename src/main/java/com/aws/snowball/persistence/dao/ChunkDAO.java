/*
 * Stores chunk records through the object mapper, keyed by upload id and chunk index. Prepared
 * queries list or delete every chunk of one upload. Reads and writes go through wrapCall, so
 * driver failures surface as SnowballPersistenceException.
 */
package com.aws.snowball.persistence.dao;

import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.pojo.Chunk;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.mapping.Mapper;
import com.google.inject.Inject;

import java.util.Iterator;

public class ChunkDAO extends AbstractDAO {
    private final Mapper<Chunk> mapper;

    private static final String DELETE_ALL = "DELETE FROM chunks WHERE upload_id = ?";
    private static final String GET_ALL = "SELECT * FROM chunks WHERE upload_id = ?";

    @Inject
    protected ChunkDAO(CassandraClient cassandraClient) {
        super(cassandraClient);

        this.mapper = dbClient.getMappingManager().mapper(Chunk.class);
    }

    public void save(final Chunk chunk) throws SnowballPersistenceException {
        wrapCall(() -> {
            // The mapper save writes every mapped column, overwriting any row with the same key.
            mapper.save(chunk);
        });
    }

    public Chunk getByUploadIdAndIndex(final String uploadId, final int chunkIndex)
        throws SnowballPersistenceException
    {
        // Key values go in primary-key order, upload id first and then chunk index. The result is
        // null when no row matches.
        return wrapCall(() -> mapper.get(uploadId, chunkIndex));
    }

    public Iterator<Chunk> getAllByUploadId(final String uploadId)
        throws SnowballPersistenceException
    {
        ResultSet resultSet = wrapCall(() -> dbClient.executePreparedStatement(GET_ALL, uploadId));
        // Rows are mapped to Chunk as the iterator advances, outside wrapCall, and further pages
        // may be fetched along the way.
        return mapper.map(resultSet).iterator();
    }

    public void delete(String uploadId, int chunkIndex)
        throws SnowballPersistenceException
    {
        wrapCall(() -> {
            mapper.delete(uploadId, chunkIndex);
        });
    }

    public void deleteAll(String uploadId)
        throws SnowballPersistenceException
    {
        // Removes every chunk row for the upload in one statement, instead of one delete per
        // index.
        wrapCall(() -> dbClient.executePreparedStatement(DELETE_ALL, uploadId));

    }
}
