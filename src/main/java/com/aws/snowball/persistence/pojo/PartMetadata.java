/*
 * Maps the Cassandra user-defined type part_metadata to a Java object, one field per UDT field,
 * with Lombok generating the accessors.
 */
package com.aws.snowball.persistence.pojo;

import com.datastax.driver.mapping.annotations.Field;
import com.datastax.driver.mapping.annotations.UDT;

import lombok.Data;

@UDT(name = "part_metadata")
@Data
public class PartMetadata {
  /**
   * Primitive, unlike the boxed ids below, so it cannot hold null.
   */
  @Field(name = "offset")
  private long offset;

  @Field(name = "volume_id")
  private Long volumeId;

  @Field(name = "sub_volume_id")
  private Integer subVolumeId;

  @Field(name = "encryption_key")
  private String encryptionKey;
}
