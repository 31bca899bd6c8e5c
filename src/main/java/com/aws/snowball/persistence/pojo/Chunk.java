/*
 * Maps one row of the Cassandra chunks table through the DataStax object mapper, with accessors
 * generated by Lombok. All chunks of one upload share a partition and are ordered by chunk index.
 */
package com.aws.snowball.persistence.pojo;

import com.datastax.driver.mapping.annotations.ClusteringColumn;
import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;

import lombok.Data;

@Table(name = "chunks")
@Data
public class Chunk {

    @PartitionKey
    @Column(name = "upload_id")
    private String uploadId;

    @ClusteringColumn
    @Column(name = "chunk_index")
    private int chunkIndex;

    @Column(name = "content_checksum")
    private String contentChecksum;

    @Column(name = "encrypted_checksum")
    private String encryptedChecksum;

    /**
     * The field name differs from its column, so the mapper reads and writes this value as size.
     */
    @Column(name = "size")
    private long uncompressedSize;

    @Column(name = "encryption_key")
    private String encryptionKey;

    /**
     * Boxed Long and Integer let the volume and sub-volume ids be null, unlike the primitive
     * fields above.
     */
    @Column(name = "volume_id")
    private Long volumeId;

    @Column(name = "sub_volume_id")
    private Integer subVolumeId;
}
