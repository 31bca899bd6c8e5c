package com.aws.snowball.persistence;

import com.aws.snowball.persistence.utils.SnowballSchemaCreator;

/**
 * Makes each test keyspace on the local Cassandra the way users do, with SnowballSchemaCreator.
 */
public final class TestKeyspaces {
    public static final String CASSANDRA_ADDRESS = System.getProperty("cassandra.address", "127.0.0.1");

    private TestKeyspaces() {}

    /**
     * Drops the keyspace if it exists and creates it anew with every table.
     */
    public static String create(final String keyspace) throws Exception {
        SnowballSchemaCreator.main(new String[] {"-i", CASSANDRA_ADDRESS, "-k", keyspace, "--destructive"});
        return keyspace;
    }
}
