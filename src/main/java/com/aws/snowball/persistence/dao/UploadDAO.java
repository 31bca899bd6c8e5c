/*
 * Stores, reads and deletes upload records in the uploads table, keyed by upload id. Creation uses
 * a conditional insert so an existing upload is never overwritten, while reads and deletes go
 * through the DataStax object mapper; each call runs through wrapCall from the base class.
 */
package com.aws.snowball.persistence.dao;

import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.pojo.Upload;
import com.datastax.driver.mapping.Mapper;
import com.google.inject.Inject;

public class UploadDAO extends AbstractDAO {
    /**
     * Built during field initialization, after the superclass constructor has set dbClient.
     */
    private final Mapper<Upload> mapper = this.dbClient.getMappingManager().mapper(Upload.class);
    /**
     * IF NOT EXISTS makes the insert conditional: Cassandra applies it only when no row has this
     * upload_id and reports the outcome through wasApplied().
     */
    private static final String INSERT_IF_NOT_EXIST =
            "INSERT INTO uploads(upload_id, arn, internal_path, enc_object_key, bucket_key_id, internal_metadata, user_metadata) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?) IF NOT EXISTS";

    @Inject
    public UploadDAO(CassandraClient dbClient) {
        super(dbClient);
    }

    public void save(Upload upload) throws SnowballPersistenceException {
        // The bind values follow the column order of the statement; wasApplied() is read inside
        // the wrapped call, so only the boolean leaves it.
        boolean wasApplied = wrapCall(() -> dbClient.executePreparedStatement(INSERT_IF_NOT_EXIST,
                upload.getUploadId(),
                upload.getArn(),
                upload.getInternalPath(),
                upload.getEncryptedObjectKey(),
                upload.getBucketKeyId(),
                upload.getInternalMetadata(),
                upload.getUserMetadata()).wasApplied());
        // False means a row with this id already exists; it is turned into an exception rather
        // than returned, and the stored row stays unchanged.
        if (!wasApplied) {
            throw new SnowballPersistenceException(
                    "Unable to create upload. Probably an entry for uploadId : " + upload.getUploadId() + " already exists.");
        }
    }

    public Upload getById(String uploadId) throws SnowballPersistenceException {
        // Mapper.get returns null when no row matches the id.
        return wrapCall(() -> mapper.get(uploadId));
    }

    public void delete(String uploadId) throws SnowballPersistenceException {
        // Deletes by primary key; deleting an id that has no row does not raise an error.
        wrapCall(() -> mapper.delete(uploadId));
    }
}
