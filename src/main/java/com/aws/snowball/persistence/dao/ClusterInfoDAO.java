/*
 * Keeps one leader timestamp per cluster id in cluster_info, in epoch milliseconds from the local
 * clock. Insert writes the value unconditionally. Update uses a lightweight transaction that
 * applies only when the stored value equals the caller's last known timestamp, and throws
 * ObjectNotFoundException otherwise. Callers chain their calls by passing each returned timestamp
 * into the next update.
 */
package com.aws.snowball.persistence.dao;

import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.exception.ObjectNotFoundException;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.pojo.ClusterInfo;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.mapping.Mapper;
import com.google.inject.Inject;

public class ClusterInfoDAO extends AbstractDAO {
    private final Mapper<ClusterInfo> mapper;
    private static final String INSERT_QUERY = "INSERT INTO cluster_info (cluster_id, leader_timestamp_milliseconds) VALUES (?, ?)";
    private static final String UPDATE_QUERY = "UPDATE cluster_info SET leader_timestamp_milliseconds = ? WHERE cluster_id = ? IF leader_timestamp_milliseconds = ?";

    @Inject
    public ClusterInfoDAO(final CassandraClient dbClient)  {
        super(dbClient);
        this.mapper = this.dbClient.getMappingManager().mapper(ClusterInfo.class);
    }

    public long insertLeaderTimestamp(String clusterId)
        throws SnowballPersistenceException
    {
        // Captured before the write and returned, so the caller holds exactly the value that was
        // stored.
        final long currentTimestamp = System.currentTimeMillis();

        // A plain INSERT with no condition, so it overwrites any existing row for this cluster id.
        wrapCall(() -> dbClient.executePreparedStatement(
            INSERT_QUERY,
            clusterId,
            currentTimestamp
        ));

        return currentTimestamp;
    }

    public long updateLeaderTimestamp(String clusterId, long previousTimeStamp)
        throws SnowballPersistenceException
    {
        final long currentTimestamp = System.currentTimeMillis();

        // wasApplied reports whether the IF condition held. If the stored value is 1000, a
        // previousTimeStamp of 1000 writes the new time, while 999 writes nothing and yields
        // false.
        boolean wasUpdated = wrapCall(() -> {
            ResultSet resultSet = dbClient.executePreparedStatement(
                UPDATE_QUERY,
                currentTimestamp,
                clusterId,
                previousTimeStamp
            );

            return resultSet.wasApplied();
        });

        if (! wasUpdated) {
            // Both a mismatched timestamp and a missing row end up here, because a conditional
            // update on a missing row is not applied.
            throw new ObjectNotFoundException("Conditional update failed while updating leader timestamp. Expected previous timestamp: " + previousTimeStamp);
        }

        return currentTimestamp;
    }

    public long getLeaderTimestamp(String clusterId)
        throws SnowballPersistenceException
    {
        // 0 is returned when no row exists for the cluster id, so callers cannot tell that case
        // from a stored 0.
        long leaderTimestamp = 0;
        ClusterInfo clusterInfo = wrapCall(() -> mapper.get(clusterId));
        if (clusterInfo != null) {
            leaderTimestamp = clusterInfo.getLeaderTimestampInMilliseconds();
        }

        return leaderTimestamp;
    }

    public void deleteLeaderTimestamp(String clusterId)
        throws SnowballPersistenceException
    {
        wrapCall(() -> {
            mapper.delete(clusterId);
        });
    }
}
