/*
 * Stores three repair failures for one random volume, two under one node and one under another,
 * reads one back, pages over every failure with a token, filters by node, then removes one shard
 * and finally the whole volume. Because other rows in the keyspace may also be returned, each
 * result is narrowed to the random volume before it is compared.
 */
package com.aws.snowball.persistence.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aws.snowball.persistence.ClientTestBase;
import com.aws.snowball.persistence.pojo.RepairFailure;
import com.datastax.driver.core.utils.UUIDs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RepairFailureDAOTest extends ClientTestBase {

    /**
     * Builds a failure whose ARN is "bucket/" plus the path, with a new time-based version on each
     * call and the current time as last repair.
     */
    private static RepairFailure failure(final long volumeId, final String internalPath, final int shardIndex, final String node) {
        final RepairFailure failure = new RepairFailure();
        failure.setVolumeId(volumeId);
        failure.setInternalPath(internalPath);
        failure.setShardIndex(shardIndex);
        failure.setArn("bucket/" + internalPath);
        failure.setVersion(UUIDs.timeBased());
        failure.setNode(node);
        failure.setLastRepair(new Date());
        return failure;
    }

    /**
     * Gives "path:shard" strings for one volume, sorted so the comparison does not depend on the
     * order rows come back in.
     */
    private static List<String> paths(final List<RepairFailure> failures, final long volumeId) {
        return failures.stream().filter(failure -> failure.getVolumeId() == volumeId)
                .map(failure -> failure.getInternalPath() + ":" + failure.getShardIndex()).sorted().collect(Collectors.toList());
    }

    @Test
    void repairFailuresAreStoredListedAndRemoved() throws Exception {
        final RepairFailureDAO dao = client.getRepairFailureDAO();
        // A random id from 1 up to Long.MAX_VALUE keeps these rows apart from any other volume in
        // the keyspace.
        final long volumeId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        final String node = unique("node");
        final RepairFailure first = failure(volumeId, "p1", 0, node);
        assertTrue(dao.put(first));
        assertTrue(dao.put(failure(volumeId, "p1", 1, node)));
        assertTrue(dao.put(failure(volumeId, "p2", 0, unique("node"))));
        // The row read back by volume, path and shard is expected to equal the one written.
        assertEquals(first, dao.get(volumeId, "p1", 0));

        final List<RepairFailure> all = new ArrayList<>();
        String token = null;
        // Follows the page token until it comes back null; with a page size of 2 and at least
        // three rows this takes two or more requests, and no page may exceed 2 rows.
        do {
            final RepairFailureDAO.RepairFailuresPage page = dao.getAll(2, token);
            assertTrue(page.getFailures().size() <= 2);
            all.addAll(page.getFailures());
            token = page.getNextPageToken();
        } while (token != null);
        assertEquals(Arrays.asList("p1:0", "p1:1", "p2:0"), paths(all, volumeId));
        // Filtering by the first node gives only its two p1 rows, not the p2 row stored under
        // another node.
        assertEquals(Arrays.asList("p1:0", "p1:1"), paths(dao.getAll(node, 10, null).getFailures(), volumeId));

        // remove deletes one shard's row only; removeAll then clears the rest of the volume,
        // checked with a single 100-row read.
        dao.remove(volumeId, "p1", 0);
        assertNull(dao.get(volumeId, "p1", 0));
        dao.removeAll(volumeId);
        assertEquals(Arrays.asList(), paths(dao.getAll(100, null).getFailures(), volumeId));
    }
}
