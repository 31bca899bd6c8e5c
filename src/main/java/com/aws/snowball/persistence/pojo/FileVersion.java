/*
 * Maps a file_versions row for one version of an object: its arn and version id, internal path,
 * chunk count, size, checksum, key ids and metadata. Lombok's @Data supplies the accessors except
 * those for lastModified, which are written by hand so that no Date is shared with callers.
 */
package com.aws.snowball.persistence.pojo;

import com.datastax.driver.mapping.annotations.ClusteringColumn;
import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Table(name = "file_versions")
@Data
public class FileVersion  {

    /**
     * Rows are partitioned by an int hash of the arn, so several arns can share one partition.
     */
    @PartitionKey
    @Column(name = "arn_hash")
    private int arnHash;

    @ClusteringColumn
    @Column(name = "arn")
    private String arn;

    /**
     * Index 1 places version after arn (index 0) in the clustering order, so rows in a partition
     * sort by arn and then by version.
     */
    @ClusteringColumn(1)
    @Column(name = "version")
    private UUID version;

    @Column(name = "parent")
    private String parent;

    @Column(name = "internal_path")
    private String internalPath;

    @Column(name = "num_chunks")
    private int numberOfChunks;

    @Column(name = "part_metadata")
    private List<PartMetadata> partMetadataList;

    @Column(name = "last_modified")
    private Date lastModified;

    /**
     * Returns a copy of the stored lastModified date.
     *
     * @return the date last modified, or null if none is set
     */
    public Date getLastModified() {
        if (lastModified != null) {
            return new Date(lastModified.getTime()); // defensive copy
        }
        return null;
    }

    /**
     * The setter copies the incoming Date too, so changing the caller's Date afterwards leaves the
     * stored value untouched.
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified != null ? new Date(lastModified.getTime()) : null; // defensive copy
    }

    @Column(name = "size_in_bytes")
    private long sizeInBytes;

    @Column(name = "checksum")
    private String checksum;

    @Column(name = "enc_object_key")
    private String encryptedObjectKey;

    @Column(name = "bucket_key_id")
    private String bucketKeyId;

    @Column(name = "internal_metadata")
    private Map<String, String> internalMetadata;
        
    @Column(name = "user_metadata")
    private ByteBuffer userMetadata;
}
