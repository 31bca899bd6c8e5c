/*
 * Opens a Cassandra connection and hands out one instance of each DAO, all sharing a single
 * CassandraClient. Both constructors end in init(), where Guice, set up by
 * SnowballPersistenceModule with that client and the metrics client, fills the @Inject fields; the
 * getters then just return those injected instances. The constructor that takes an address also
 * builds the cluster and session itself, and if any step fails it sends a metric and closes the
 * cluster. The client is closed either by close() or by a JVM shutdown hook registered in init().
 */
package com.aws.snowball.persistence.dao;

import com.amazon.aws.snowball.metrics.MetricsClient;
import com.aws.snowball.persistence.SnowballPersistenceModule;
import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.datastax.driver.core.AtomicMonotonicTimestampGenerator;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.google.inject.Guice;
import com.google.inject.Inject;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SnowballDAOFactory implements Closeable {
    private static final Logger log = Logger.getLogger(SnowballDAOFactory.class);
    private static final String CASSANDRA_READ_TIMEOUT_PROPERTY = "cassandra.readTimeoutInMillis";
    /**
     * Read timeout used when the system property is unset: 60 seconds, which is 60000 ms.
     */
    private static final int DEFAULT_CASSANDRA_READ_TIMEOUT_MILLIS = (int)TimeUnit.SECONDS.toMillis(60);

    private static final int PREPARED_STATEMENT_CACHE_SIZE = 100;

    /**
     * These DAO fields are filled by field injection in init(), not by the constructors, so they
     * are null until init() has run.
     */
    @Inject
    private FileDAO fileDAO;
    @Inject
    private FileVersionDAO fileVersionDAO;
    @Inject
    private ChunkDAO chunkDAO;
    @Inject
    private UploadDAO uploadDAO;
    @Inject
    private VolumeDAO volumeDAO;
    @Inject
    private DeletedFileDAO deletedFileDAO;
    @Inject
    private ClusterInfoDAO clusterInfoDAO;
    @Inject
    private RepairFailureDAO repairFailureDAO;
    @Inject
    private LeaseDAO leaseDAO;

    private final CassandraClient cassandraClient;
    private final MetricsClient metricsClient;

    /**
     * Delegates with the keyspace fixed to "snowball".
     */
    public SnowballDAOFactory(String databaseIP, MetricsClient metricsClient) throws SnowballPersistenceException {
        this(databaseIP, "snowball", metricsClient);
    }
    /**
     * Constructs the DAO factory object.
     *
     * @param databaseIP   the ip address of the database.
     * @param keyspace     the cassandra keyspace to be used. If blank, default "snowball" will be used.
     */
    public SnowballDAOFactory(String databaseIP, String keyspace, MetricsClient metricsClient) throws SnowballPersistenceException {
        this.metricsClient = metricsClient;

        // Declared outside the try so the catch block can close a cluster that was built before a
        // later step failed.
        Cluster cluster = null;
        try {
            SocketOptions socketOptions = new SocketOptions();

            // Integer.getInteger falls back to the default when the property is absent or not a
            // valid integer; for example -Dcassandra.readTimeoutInMillis=30000 gives a 30000 ms
            // timeout.
            int readTimeoutMillis = Integer.getInteger(CASSANDRA_READ_TIMEOUT_PROPERTY, DEFAULT_CASSANDRA_READ_TIMEOUT_MILLIS);
            log.info("Using Cassandra read timeout of " + readTimeoutMillis + " milliseconds");
            socketOptions.setReadTimeoutMillis(readTimeoutMillis);

            // The AtomicMonotonicTimestampGenerator gives statements from this cluster increasing
            // client-side timestamps, even across threads.
            cluster = Cluster.builder()
                    .addContactPoint(databaseIP)
                    .withTimestampGenerator(new AtomicMonotonicTimestampGenerator())
                    .withSocketOptions(socketOptions)
                    .build();

            // A null, empty or whitespace-only keyspace falls back to "snowball".
            Session session = cluster.connect(StringUtils.isBlank(keyspace) ? "snowball" : keyspace);
            // Every DAO injected later uses this client, which is created with QUORUM consistency.
            cassandraClient = new CassandraClient(cluster, session, ConsistencyLevel.QUORUM);

            // Runs inside the try so an injection failure is logged, counted and wrapped the same
            // way as a connection failure.
            init();
        } catch (Exception e) {
            log.error("Failed to initialize DAO factory", e);
            // The metric name embeds the exception message, except for NoHostAvailableException,
            // which gets a fixed name; the value 1.0 counts one failed start.
            String metricName = "CassandraInitError: " + e.getMessage();
            if (e instanceof NoHostAvailableException) {
                metricName = "NoHostAvailableException: failed to connect to cassandra";
            }
            metricsClient.putValue(metricName, 1.0, MetricsClient.Unit.Count);
            if (cluster != null) {
                cluster.close();
            }
            throw new SnowballPersistenceException(e);
        }
    }

    /**
     * Injects into this already-built object, so cassandraClient and metricsClient must be set
     * before the call; each call creates a new injector and registers another shutdown hook.
     */
    private void init() {
        Guice.createInjector(new SnowballPersistenceModule(cassandraClient, metricsClient)).injectMembers(this);
        Runtime.getRuntime().addShutdownHook(new Thread(cassandraClient::close));
    }

    /**
     * Uses an existing client without opening a cluster and sends no failure metric; the given
     * client is still closed by close() and by the shutdown hook.
     */
    public SnowballDAOFactory(CassandraClient cassandraClient, MetricsClient metricsClient) {
        this.cassandraClient = cassandraClient;
        this.metricsClient = metricsClient;
        init();
    }

    @Override
    public void close() throws IOException {
        // Closes the client shared by every DAO this factory returned, since they all depend on
        // it.
        cassandraClient.close();
    }

    public FileDAO getFileDAO() {
        return fileDAO;
    }

    public FileVersionDAO getFileVersionDAO() {
        return fileVersionDAO;
    }

    public ChunkDAO getChunkDAO() {
        return chunkDAO;
    }

    public UploadDAO getUploadDAO() {
        return uploadDAO;
    }

    public VolumeDAO getVolumeDAO() {
        return volumeDAO;
    }

    public DeletedFileDAO getDeletedFileDAO() {
        return deletedFileDAO;
    }

    public ClusterInfoDAO getClusterInfoDAO() {
        return clusterInfoDAO;
    }

    public RepairFailureDAO getRepairFailureDAO() {
        return repairFailureDAO;
    }

    public LeaseDAO getLeaseDAO() {
        return leaseDAO;
    }

    public CassandraClient getCassandraClient() {
        return cassandraClient;
    }

    public MetricsClient getMetricsClient() {
        return metricsClient;
    }
}
