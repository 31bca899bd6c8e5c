/*
 * Maps a cluster_info row, one per cluster id, to a leader timestamp in milliseconds.
 * caseSensitiveTable makes the mapper use the table name exactly as written, and Lombok supplies
 * both constructors and the accessors.
 */
package com.aws.snowball.persistence.pojo;

import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Holds the leader updater clusterInfo.
 */
@Table(name = "cluster_info", caseSensitiveTable =  true)
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ClusterInfo {

    @PartitionKey
    @Column(name = "cluster_id")
    private String clusterId;

    @Column(name = "leader_timestamp_milliseconds")
    private long leaderTimestampInMilliseconds;
}
