package com.amazon.aws.snowball.metrics;

import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's metrics service client, which no registry serves: each metric is
 * written to the log instead of being sent.
 */
public class MetricsClient {
    private static final Logger log = Logger.getLogger(MetricsClient.class);

    public enum Unit {
        Count
    }

    public void putValue(final String name, final double value, final Unit unit) {
        log.info("Metric " + name + " = " + value + " " + unit);
    }
}
