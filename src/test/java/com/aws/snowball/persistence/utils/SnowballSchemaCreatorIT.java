/*
 * Runs the schema creator as a separate Java process against the test Cassandra address. It checks
 * both the exit codes and the tables left behind. The child's combined output is captured and
 * attached to any failed exit-code assertion.
 */
package com.aws.snowball.persistence.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aws.snowball.persistence.TestKeyspaces;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Runs the program from the packaged jar, as the README does.
 */
class SnowballSchemaCreatorIT {
    /**
     * Keyspace the runs write to and the table query reads back.
     */
    private static final String KEYSPACE = "schema_creator_it";

    /**
     * Runs the program and returns what it printed, once it has ended with the expected exit code.
     */
    private static String run(final int expectedExitCode, final String... args) throws Exception {
        // Uses the java binary of the JVM running the test, and needs the packaged jar and its
        // dependencies under target/lib to exist already.
        final List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/snowball-persistence-1.0.jar" + File.pathSeparator + "target/lib/*",
                SnowballSchemaCreator.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts every message the program prints into one stream.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading to the end before waitFor keeps the child from blocking on a full output pipe.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExitCode, process.waitFor(), output);
        return output;
    }

    @Test
    void createsEveryTableAndSurvivesASecondRun() throws Exception {
        // A first run with --destructive, then a plain run over the schema it made, which must
        // also exit with 0.
        run(0, "-i", TestKeyspaces.CASSANDRA_ADDRESS, "-k", KEYSPACE, "--destructive");
        run(0, "-i", TestKeyspaces.CASSANDRA_ADDRESS, "-k", KEYSPACE);

        try (Cluster cluster = Cluster.builder().addContactPoint(TestKeyspaces.CASSANDRA_ADDRESS).build();
             Session session = cluster.connect()) {
            // Table names from the system schema, sorted so the comparison ignores order and
            // reports a readable set.
            final Set<String> tables = session.execute(
                    "SELECT table_name FROM system_schema.tables WHERE keyspace_name = ?", KEYSPACE)
                    .all().stream().map(row -> row.getString("table_name")).collect(Collectors.toCollection(TreeSet::new));
            // Exactly these ten tables; an extra or missing one fails.
            assertEquals(new TreeSet<>(Arrays.asList("chunks", "cluster_info", "deleted_files", "file_versions", "files",
                    "leases", "repair_failures", "tree_nodes", "uploads", "volumes")), tables);
        }
    }

    @Test
    void missingAddressPrintsUsageAndExitsWithOne() throws Exception {
        // Without -i the program exits with 1 and prints its usage.
        final String output = run(1, "-k", KEYSPACE);
        assertTrue(output.contains("Usage:"), output);
    }
}
