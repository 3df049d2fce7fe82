/*
 * Checks that updateAdvertisingId still calls its listener when Play services are absent, passing
 * null, and that the manager then holds no id.
 */
package com.welvelin.android.base;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galtatra.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdvertisingIdManagerTest extends AppTest {

    @Test
    public void withoutPlayServicesListenerGetsNoId() throws Exception {
        AdvertisingIdManager manager = new AdvertisingIdManager(RuntimeEnvironment.getApplication());
        CountDownLatch updated = new CountDownLatch(1);
        // The holder starts as a non-null value, so the null assert proves that the listener wrote
        // it; the latch waits up to 10 s because the callback may come on another thread.
        String[] id = {"unset"};
        manager.updateAdvertisingId(advertisingId -> {
            id[0] = advertisingId;
            updated.countDown();
        });
        assertTrue(updated.await(10, TimeUnit.SECONDS));
        assertNull(id[0]);
        assertNull(manager.getAdvertisingId());
    }
}
