/*
 * Maps one row of the "volumes" table, keyed by volume id, through the DataStax mapper. Its
 * volumelets are a map from a (node, shard index) key type to a state type. addVolumelet builds
 * both entries and inserts them.
 */
package com.aws.snowball.persistence.pojo;

import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.Field;
import com.datastax.driver.mapping.annotations.FrozenKey;
import com.datastax.driver.mapping.annotations.FrozenValue;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;
import com.datastax.driver.mapping.annotations.UDT;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.HashMap;
import java.util.Map;

@Data
@EqualsAndHashCode(exclude = "version")
@Table(name = "volumes")
public class Volume {
    @PartitionKey
    @Column(name = "volume_id")
    private long volumeId;

    @Column(name = "read_quorum")
    private int readQuorum;

    @Column(name = "version")
    private long version;

    @Column(name = "content")
    private String content;

    /**
     * Both the key and value types are marked frozen, so each is stored as one serialized value.
     */
    @FrozenValue
    @FrozenKey
    @Column(name = "volumelets")
    private Map<VolumeletKey, VolumeletState> volumelets;

    // Rejects a second volumelet for the same node and shard index.
    public void addVolumelet(String node, int shardIndex, long volumeletUid, Long volumeletSerial,
                             String status) {
        // The map is null on a newly built Volume, so it is created on the first add.
        if (volumelets == null) {
            volumelets = new HashMap<>();
        }

        VolumeletKey k = new VolumeletKey();
        k.setNode(node);
        k.setShardIndex(shardIndex);

        // This lookup relies on the equals generated for VolumeletKey. Adding ("n1", 0) twice
        // throws, while ("n1", 1) after ("n1", 0) is accepted.
        if (volumelets.containsKey(k)) {
            throw new IllegalStateException("Volume already has a volumelet " + k);
        }

        VolumeletState s = new VolumeletState();
        s.setVolumeletUid(volumeletUid);
        s.setVolumeletSerial(volumeletSerial);
        s.setStatus(status);

        volumelets.put(k, s);
    }

    @Data
    @UDT(name = "vlet_key")
    public static class VolumeletKey {
        @Field(name = "node")
        private String node;

        @Field(name = "shard_idx")
        private int shardIndex;
    }

    @Data
    @UDT(name = "vlet_state")
    public static class VolumeletState {
        @Field(name = "volumelet_uid")
        private long volumeletUid;

        /**
         * This field is boxed, so a volumelet may have no serial.
         */
        @Field(name = "volumelet_serial")
        private Long volumeletSerial;

        @Field(name = "status")
        private String status;
    }
}
