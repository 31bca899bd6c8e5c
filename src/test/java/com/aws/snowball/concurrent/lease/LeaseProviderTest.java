/*
 * Checks LeaseProvider on the lease table of the class's keyspace. One test has two owners contend
 * for one name: only the first holds it, only the holder can renew or terminate, and closing the
 * held lease frees the name for the other owner. The second test lets a one-second lease lapse
 * without renewal and acquires the name again.
 */
package com.aws.snowball.concurrent.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aws.snowball.persistence.ClientTestBase;
import com.aws.snowball.persistence.pojo.Lease;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class LeaseProviderTest extends ClientTestBase {

    @Test
    void aLeaseIsHeldByOneOwnerUntilItIsTerminated() throws Exception {
        final LeaseProvider provider = new LeaseProvider(client.getLeaseDAO());
        assertTrue(provider.leaseSupported());
        final String name = unique("lease");
        final CloseableLease held = provider.lease(name, "owner-a", Duration.ofMinutes(1));
        final CloseableLease other = provider.lease(name, "owner-b", Duration.ofMinutes(1));

        try (CloseableLease lease = held) {
            assertTrue(lease.acquire());
            // Acquiring again by the same owner still succeeds, so the holder can call acquire
            // more than once.
            assertTrue(lease.acquire());
            assertFalse(other.acquire());
            assertFalse(other.renew());
            assertFalse(other.terminate());
            assertTrue(lease.renew());
            // Reads the stored row straight from the DAO to check the owner and that one minute is
            // stored as 60 seconds.
            final Lease stored = client.getLeaseDAO().all().stream().filter(l -> l.getName().equals(name)).findFirst().get();
            assertEquals("owner-a", stored.getOwner());
            assertEquals(60, stored.getDurationSeconds());
        }
        // Leaving the try block closed the lease, so its renew now fails and the other owner can
        // take the name.
        assertFalse(held.renew());
        assertTrue(other.acquire());
        assertTrue(other.terminate());
    }

    @Test
    void aLeaseExpiresWhenItIsNotRenewed() throws Exception {
        final LeaseProvider provider = new LeaseProvider(client.getLeaseDAO());
        final String name = unique("lease");
        assertTrue(provider.lease(name, Duration.ofSeconds(1)).acquire());
        // While the one-second lease is live, a lease on the same name through the shorter
        // overload cannot be acquired.
        assertFalse(provider.lease(name).acquire());
        // Two seconds is twice the lease duration, long enough for the row's TTL to run out.
        Thread.sleep(2000);
        assertTrue(provider.lease(name).acquire());
    }
}
