/*
 * Implements named leases on the "leases" table with lightweight transactions: each row records an
 * owner and expires by TTL after its duration. insertIfNotExists acquires a lease, update renews
 * it only for the current owner, delete releases it only for the current owner, and all lists the
 * rows still alive.
 */
package com.aws.snowball.persistence.dao;

import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.pojo.Lease;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.mapping.Mapper;
import com.datastax.driver.mapping.Result;
import com.google.inject.Inject;

import java.util.List;

public class LeaseDAO extends AbstractDAO {
    /**
     * The duration is bound twice, once as the stored column and once as the row TTL; created_date
     * is set on the server.
     */
    private static final String INSERT_LEASE = "INSERT INTO leases (name, owner, duration_seconds, created_date)" +
            "VALUES (?,?,?, toTimestamp(now())) IF NOT EXISTS USING TTL ?";
    private static final String DELETE_LEASE = "DELETE FROM leases where name = ? IF owner = ?";
    private static final String QUERY_LEASE = "SELECT * FROM leases";
    private static final String UPDATE_LEASE = "UPDATE leases USING TTL ? SET owner = ? WHERE name = ? IF owner = ?";

    private final Mapper<Lease> mapper;

    @Inject
    protected LeaseDAO(CassandraClient cassandraClient) {
        super(cassandraClient);
        mapper = dbClient.getMappingManager().mapper(Lease.class);
    }

    public boolean insertIfNotExists(String name, String owner, int durationSeconds) throws SnowballPersistenceException {
        ResultSet resultSet = wrapCall(() -> dbClient.executePreparedStatement(INSERT_LEASE, name, owner, durationSeconds, durationSeconds));
        // A rejected IF NOT EXISTS returns the existing row, which is mapped to compare owners, so
        // re-acquiring one's own lease returns true without resetting its TTL.
        if (resultSet.wasApplied()) {
            return true;
        } else {
            Result<Lease> leases = mapper.map(resultSet);
            return owner.equals(leases.one().getOwner());
        }
    }

    public boolean delete(String name, String owner) throws SnowballPersistenceException {
        ResultSet resultSet = wrapCall(() -> dbClient.executePreparedStatement(DELETE_LEASE, name, owner));
        return resultSet.wasApplied();
    }

    public boolean update(String name, String owner, int durationSeconds) throws SnowballPersistenceException {
        // Binds TTL, new owner, name, then expected owner; since the same owner fills SET and IF,
        // a successful call only renews the TTL.
        ResultSet resultSet = wrapCall(() -> dbClient.executePreparedStatement(UPDATE_LEASE, durationSeconds, owner, name, owner));
        return resultSet.wasApplied();
    }

    public List<Lease> all() throws SnowballPersistenceException {
        ResultSet resultSet = wrapCall(() -> dbClient.execute(QUERY_LEASE));
        Result<Lease> leases = mapper.map(resultSet);
        return leases.all();
    }

    @Override
    public String tableName() {
        return "leases";
    }
}
