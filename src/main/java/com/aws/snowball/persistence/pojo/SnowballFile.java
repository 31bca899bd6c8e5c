/*
 * Maps rows of the files table, keyed only by arn, each describing one stored object: its version,
 * path, chunk count, per-part metadata, size, checksum, key references and metadata.
 */
package com.aws.snowball.persistence.pojo;

import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

/**
 * With caseSensitiveTable set, the driver uses the table name exactly as written.
 */
@Table(name = "files", caseSensitiveTable = true)
@Data
public class SnowballFile {
  @PartitionKey
  @Column(name = "arn")
  private String arn;

  @Column(name = "version")
  private UUID version;

  @Column(name = "internal_path")
  private String internalPath;

  @Column(name = "num_chunks")
  private int numberOfChunks;

  /**
   * Each entry is a part_metadata UDT value, mapped by PartMetadata.
   */
  @Column(name = "part_metadata")
  private List<PartMetadata> partMetadataList;

  @Column(name = "last_modified")
  private Date lastModified;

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

  /**
   * Kept as raw bytes, unlike the string map used for internal metadata.
   */
  @Column(name = "user_metadata")
  private ByteBuffer userMetadata;

  /**
   * Returns a copy, so callers cannot change the stored Date; Lombok skips this getter because it
   * is written here.
   */
  public Date getLastModified() {
    if (lastModified != null) {
      return new Date(lastModified.getTime());
    } else {
      return null;
    }
  }

  /**
   * Stores a copy, with null kept as null, so the caller's Date stays separate from this object.
   */
  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified != null ? new Date(lastModified.getTime()) : null;
  }
}
