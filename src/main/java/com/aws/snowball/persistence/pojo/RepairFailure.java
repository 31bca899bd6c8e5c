/*
 * Maps rows of the repair_failures table, partitioned by volume id and clustered by internal path
 * and then shard index, so each volume's failures share one partition.
 */
package com.aws.snowball.persistence.pojo;

import com.datastax.driver.mapping.annotations.ClusteringColumn;
import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Data;

@Table(name = "repair_failures", caseSensitiveTable = true)
@Data
public class RepairFailure {
  @PartitionKey
  @Column(name = "volume_id")
  private long volumeId;

  /**
   * With no index this is clustering position 0, so rows sort by path before shard index.
   */
  @ClusteringColumn
  @Column(name = "internal_path")
  private String internalPath;

  @ClusteringColumn(1)
  @Column(name = "shard_idx")
  private int shardIndex;

  @Column(name = "arn")
  private String arn;

  @Column(name = "version")
  private UUID version;

  @Column(name = "node")
  private String node;

  @Column(name = "last_repair")
  private Date lastRepair;

  /**
   * Returns a copy, so callers cannot change the stored Date; Lombok skips this getter because it
   * is written here.
   */
  public Date getLastRepair() {
    if (lastRepair != null) {
      return new Date(lastRepair.getTime());
    } else {
      return null;
    }
  }

  /**
   * Stores a copy and keeps null as null, so later changes to the caller's Date do not reach this
   * object.
   */
  public void setLastRepair(Date lastRepair) {
    this.lastRepair = lastRepair != null ? new Date(lastRepair.getTime()) : null;
  }
}
