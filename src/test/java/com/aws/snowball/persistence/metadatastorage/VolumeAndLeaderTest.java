/*
 * Exercises the metadata client against a live store through ClientTestBase: volumes saved with
 * optimistic versioning, and per-cluster leader timestamps that update only from the value last
 * stored. Each test reads back through the client after every write, so the assertions check what
 * was persisted.
 */
package com.aws.snowball.persistence.metadatastorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aws.snowball.persistence.ClientTestBase;
import com.aws.snowball.persistence.exception.ConditionalUpdateFailedException;
import com.aws.snowball.persistence.exception.ObjectNotFoundException;
import com.aws.snowball.persistence.metadatastorage.model.SaveVolumeRequest;
import com.aws.snowball.persistence.metadatastorage.model.Volume;
import com.aws.snowball.persistence.metadatastorage.model.Volume.Volumelet;
import com.aws.snowball.persistence.metadatastorage.model.Volume.Volumelet.VolumeletStatus;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

class VolumeAndLeaderTest extends ClientTestBase {

    /**
     * Scans every stored volume for the id; get() throws NoSuchElementException when none matches,
     * which fails the test.
     */
    private Volume stored(final long volumeId) throws Exception {
        return client.getAllVolumes().stream().filter(volume -> volume.getVolumeId() == volumeId).findFirst().get();
    }

    @Test
    void saveVolumeCreatesThenUpdatesOnlyTheVersionItWasGiven() throws Exception {
        // A random id between 1 and Long.MAX_VALUE - 1 keeps this volume apart from volumes other
        // tests store.
        final long volumeId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        final Set<Volumelet> volumelets = ImmutableSet.of(
                new Volumelet("node-1", 0, 11L, 1L, VolumeletStatus.NORMAL),
                new Volumelet("node-2", 1, 12L, null, VolumeletStatus.PENDING_REPAIR));

        // Saved with version 0 while no volume has this id, so the save creates it.
        client.saveVolume(new SaveVolumeRequest(new Volume(volumeId, 2, volumelets, 0)));
        final Volume created = stored(volumeId);
        assertEquals(volumelets, created.getVolumelets());
        assertEquals(2, created.getReadQuorum());

        final Set<Volumelet> moved = ImmutableSet.of(new Volumelet("node-3", 0, 13L, 2L, VolumeletStatus.MIGRATE_DESTINATION));
        // Passing the version just read lets the update through, and the store raises it by one,
        // as checked below.
        client.saveVolume(new SaveVolumeRequest(new Volume(volumeId, 1, moved, created.getVersion())));
        final Volume updated = stored(volumeId);
        assertEquals(moved, updated.getVolumelets());
        assertEquals(created.getVersion() + 1, updated.getVersion());

        // The version read before the update is now stale, so this save is rejected.
        assertThrows(ConditionalUpdateFailedException.class,
                () -> client.saveVolume(new SaveVolumeRequest(new Volume(volumeId, 1, volumelets, created.getVersion()))));
        // Version 0 is rejected too once the volume exists, so a second create cannot overwrite
        // it.
        assertThrows(ConditionalUpdateFailedException.class,
                () -> client.saveVolume(new SaveVolumeRequest(new Volume(volumeId, 1, volumelets, 0))));
        assertEquals(moved, stored(volumeId).getVolumelets());
    }

    @Test
    void leaderTimestampUpdatesOnlyFromTheStoredOne() throws Exception {
        final String clusterId = unique("cluster");
        // A cluster with no leader row reads as 0.
        assertEquals(0, client.getLeaderTimes(clusterId));

        final long inserted = client.insertLeaderTimestamp(clusterId);
        assertEquals(inserted, client.getLeaderTimes(clusterId));
        // A short sleep lets the clock move, so the new timestamp can be strictly greater than the
        // inserted one.
        Thread.sleep(5);
        final long updated = client.updateLeaderTimestamp(clusterId, inserted);
        assertTrue(updated > inserted);
        assertEquals(updated, client.getLeaderTimes(clusterId));

        // The stored value is now the updated timestamp, so updating from the inserted one counts
        // as not found, as it does for an unknown cluster.
        assertThrows(ObjectNotFoundException.class, () -> client.updateLeaderTimestamp(clusterId, inserted));
        assertThrows(ObjectNotFoundException.class, () -> client.updateLeaderTimestamp(unique("cluster"), inserted));
    }
}
