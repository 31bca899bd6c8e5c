/*
 * Maps one row of the Cassandra "uploads" table, keyed by upload id, through the DataStax object
 * mapper, with Lombok generating accessors, equals and hashCode.
 */
package com.aws.snowball.persistence.pojo;

import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;
import lombok.Data;

import java.nio.ByteBuffer;
import java.util.Map;

@Table(name = "uploads")
@Data
public class Upload {
    @PartitionKey
    @Column(name = "upload_id")
    private String uploadId;

    @Column(name = "arn")
    private String arn;

    @Column(name = "internal_path")
    private String internalPath;

    @Column(name = "enc_object_key")
    private String encryptedObjectKey;

    @Column(name = "bucket_key_id")
    private String bucketKeyId;

    @Column(name = "internal_metadata")
    private Map<String,String> internalMetadata;

    /**
     * User metadata is kept as raw bytes, unlike internal metadata, which is a string map.
     */
    @Column(name = "user_metadata")
    private ByteBuffer userMetadata;
}
