/*
 * Guice module that binds two prebuilt instances, a CassandraClient and a MetricsClient, so every
 * injected DAO shares one client and one metrics sink.
 */
package com.aws.snowball.persistence;

import com.amazon.aws.snowball.metrics.MetricsClient;
import com.aws.snowball.persistence.core.CassandraClient;
import com.google.inject.AbstractModule;

import org.apache.log4j.Logger;

public class SnowballPersistenceModule extends AbstractModule {
    private static final Logger log = Logger.getLogger(SnowballPersistenceModule.class);
    private final CassandraClient cassandraClient;
    private final MetricsClient metricsClient;

    public SnowballPersistenceModule(final CassandraClient cassandraClient, MetricsClient metricsClient) {
        this.cassandraClient = cassandraClient;
        this.metricsClient = metricsClient;
    }

    @Override
    protected void configure() {
        // toInstance binds this exact object, so Guice never constructs another one and injects
        // the same client everywhere.
        bind(CassandraClient.class).toInstance(cassandraClient);
        bind(MetricsClient.class).toInstance(metricsClient);
    }
}
