/*
 * Command-line tool that prepares a Cassandra keyspace and loads schema into it. main parses
 * options, opens one Session and hands it to the instance, which holds it as its only state. If
 * --destructive is given, destroy drops the keyspace first. create then makes the keyspace with
 * SimpleStrategy at factor 1 or 5, switches to it with "use", and runs each .cql file from a
 * classpath directory in sorted name order. Each file is split on semicolons into statements that
 * go through executeStatement.
 */
package com.aws.snowball.persistence.utils;

import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.Parameters;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Stream;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * A helper CLI either for use by developers for local Cassandra development, and for creating initial database objects
 * for production instances. The tool allows for creating a snowball keyspace with given name and replication strategy.
 * By default the operation is non destructive, i.e. running this tool will not drop an existing keyspace unless
 * --destructive is passed.
 * Usage: We use JCommander to parse arguements.
 * Sample usage:
 * 1. java com.aws.snowball.persistence.utils.SnowballSchemaCreator -i "<ip of Cassandra instance>
 * 2. java com.aws.snowball.persistence.utils.SnowballSchemaCreator -i "<ip of Cassandra instance> -k "SnowballDB" --destructive
 */
@Data
public final class SnowballSchemaCreator {

    private static final Logger log = Logger.getLogger(SnowballSchemaCreator.class);

    /**
     * Classpath-relative with no leading slash, as ClassLoader.getResource expects.
     */
    private static final String SCHEMA_FILES_LOCATION = "com/aws/snowball/persistence/schema";

    private final Session session;

    /**
     * Default name of the keyspace to use if not explicitly passed in.
     */

    public static final String DEFAULT_KEYSPACE_NAME = "snowball";

    private static final int STANDALONE_REPLICATION_FACTOR = 1;

    private static final int CLUSTER_REPLICATION_FACTOR = 5;

    /**
     * The keyspace is created and selected before any file runs, so statements in the files
     * resolve against it. The name is placed in CQL as given, so it must be a valid unquoted
     * identifier.
     */
    public void create(final boolean isCluster, final String keyspaceName) throws SnowballPersistenceException, URISyntaxException, IOException {
        if (isCluster) {
            log.info("Creating schema for cluster mode!");
            createKeyspace(CLUSTER_REPLICATION_FACTOR, keyspaceName);
        } else {
            log.info("Creating schema for single mode!");
            createKeyspace(STANDALONE_REPLICATION_FACTOR, keyspaceName);
        }

        executeStatement("use " + keyspaceName + ";");

        create(SCHEMA_FILES_LOCATION);

        log.info("Schema generation complete!");
    }

    private void createKeyspace(final int replicationFactor, final String keyspaceName) throws SnowballPersistenceException {
        // IF NOT EXISTS keeps reruns non-destructive. An existing keyspace keeps its old
        // replication. For example, factor 5 yields "'replication_factor' : 5".
        String createKeyspaceCQL = "CREATE KEYSPACE IF NOT EXISTS " + keyspaceName + " WITH REPLICATION = " +
                " {'class' : 'SimpleStrategy', " +
                "'replication_factor' : " + replicationFactor + "};";
        executeStatement(createKeyspaceCQL);
    }

    private void create(final String schemaFilesLocation) throws SnowballPersistenceException, URISyntaxException, IOException {
        // ClassLoader.getResource returns null for a missing directory, so that case fails here
        // with a NullPointerException.
        URI uri = this.getClass().getClassLoader().getResource(schemaFilesLocation).toURI();
        FileSystem fileSystem = null;
        Stream<Path> schemaFiles = null;
        try {
            Path schemaPath;
            // Inside a jar the URI has the "jar" scheme. A zip file system must be opened before
            // the path can be walked, and Paths.get alone cannot resolve it.
            if (uri.getScheme().equals("jar")) {
                fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
                schemaPath = fileSystem.getPath(schemaFilesLocation);
            } else {
                schemaPath = Paths.get(uri);
            }
            // Depth 1 visits the directory and its direct children only. The directory entry
            // itself is dropped by the .cql filter.
            schemaFiles = Files.walk(schemaPath, 1);
            schemaFiles
                    .filter(filePath -> filePath.getFileName().toString().endsWith(".cql"))
                    .sorted()
                    .forEach(cqlFile -> {
                        log.info("Executing " + cqlFile.getFileName());
                        try {
                            executeCQLFile(cqlFile, this.session);
                        } catch (Exception e) {
                            log.error("Failed to create schema for " + cqlFile.getFileName(), e);
                            // The lambda cannot throw checked exceptions. Wrapping ends forEach,
                            // so the remaining files are skipped and the failure leaves create.
                            throw new RuntimeException(e);
                        }
                    });
        } finally {
            // Closes the stream, then the zip file system. Either one is null if it was never
            // opened, and fileSystem is always null outside a jar.
            if (schemaFiles != null) {
                schemaFiles.close();
            }
            if (fileSystem != null) {
                fileSystem.close();
            }
        }
    }

    /**
     * The only path for keyspace, "use" and file statements. A result the driver reports as not
     * applied becomes a SnowballPersistenceException.
     */
    private void executeStatement(final String statement) throws SnowballPersistenceException {
        if (!this.session.execute(statement).wasApplied()) {
            throw new SnowballPersistenceException("Unable to apply " + statement);
        }
        log.debug("Successfully executed " + statement);
    }

    /**
     * A missing keyspace raises InvalidQueryException, which is swallowed so --destructive also
     * works on a fresh cluster. Other driver errors propagate.
     */
    private void destroy(final String keyspace) {
        log.info("Dropping existing keyspace - " + keyspace);
        try {
            session.execute("drop keyspace " + keyspace);
        } catch (InvalidQueryException e) {
            log.info("No existing keyspace found; ignoring failure");
        }
    }

    void executeCQLFile(final Path cqlFile, final Session session) throws Exception {
        final StringBuilder queries = new StringBuilder();
        // Lines are rejoined with newlines so statements spanning several lines stay intact before
        // splitting.
        Files.readAllLines(cqlFile).forEach(query -> queries.append(query).append("\n"));
        if (queries.length() > 0) {
            // Splitting is purely textual, so a semicolon inside a string literal or comment also
            // ends a piece.
            String[] individualQueries = queries.toString().split(";");
            for (String individualQuery : individualQueries) {
                // "CREATE TABLE t (...);\n" splits into the statement and a trailing "\n". The
                // blank remainder is skipped.
                if (StringUtils.isNotBlank(individualQuery)) {
                    executeStatement(individualQuery);
                }
            }
        }
    }

    /**
     * Commandline options to accept.
     */
    @Parameters
    private static class Options {
        /**
         * Being required, omitting it makes parse throw ParameterException, which main reports.
         */
        @Parameter(names = {"-i", "--cassandra-ip"}, required = true, description = "Ip address of Cassandra")
        private String ipAddressOfDB;

        @Parameter(names = {"-k", "--keyspace"}, description = "Name of the keyspace, default is + " + DEFAULT_KEYSPACE_NAME)
        private String keyspace = DEFAULT_KEYSPACE_NAME;

        /**
         * Boolean flags take no value; their presence sets them to true.
         */
        @Parameter(names = "--destructive", description = "Use this flag to drop the specified keyspace")
        private boolean dropCurrentKeyspace = false;

        @Parameter(names = "--cluster", description = "Use this flag to indicate clustering")
        private boolean isCluster = false;
    }

    /**
     * This is a CLI based tool.
     * Usage:
     * 1. java com.aws.snowball.persistence.utils.SnowballSchemaCreator -i "<ip of Cassandra instance>
     * 2. java com.aws.snowball.persistence.utils.SnowballSchemaCreator -i "<ip of Cassandra instance> -k "SnowballDB"
     */
    public static void main(String[] args) throws Exception {
        final Options options = new Options();
        final JCommander commander = new JCommander(options);
        // On bad arguments, main prints the message, stack trace and usage, then exits with status
        // 1 before connecting.
        try {
            commander.parse(args);
        } catch (ParameterException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            commander.usage();
            System.exit(1);
        }
        // Sets up a console appender for log4j so the info and error messages appear.
        BasicConfigurator.configure();
        // Try-with-resources closes the session before the cluster.
        try (Cluster cluster = Cluster.builder().addContactPoint(options.ipAddressOfDB).build();
             Session session = cluster.connect()) {
            SnowballSchemaCreator schemaCreator = new SnowballSchemaCreator(session);
            // Dropping comes before create, so the keyspace is rebuilt with the chosen replication
            // factor and fresh schema.
            if (options.dropCurrentKeyspace) {
                schemaCreator.destroy(options.keyspace);
            }
            schemaCreator.create(options.isCluster, options.keyspace);
        } catch (NoHostAvailableException e) {
            throw new RuntimeException("** ** ** Cassandra not started! See https://wiki.example/cassandra/local-install/ ** ** **", e);
        }
    }
}
