package com.aws.snowball.persistence.pojo;

import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;

import java.util.Date;

import lombok.Data;

/**
 * One row per leased name, held by its owner until the row's TTL runs out.
 */
@Table(name = "leases")
@Data
public class Lease {
    @PartitionKey
    @Column(name = "name")
    private String name;

    @Column(name = "owner")
    private String owner;

    @Column(name = "duration_seconds")
    private int durationSeconds;

    @Column(name = "created_date")
    private Date createdDate;
}
