package com.pelsavio.android.base.bus;

import com.pelsavio.tmmssuite.CoreTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlinx.coroutines.CompletableJob;

import static org.junit.Assert.assertEquals;

/** Events reach the handlers of their type until the subscription ends. */
@RunWith(CoreTestRunner.class)
public class BusTest {
    private final List<Object> seen = new CopyOnWriteArrayList<>();

    @Test
    public void dispatcherHandsEventsToEachTypeUntilUnsubscribed() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.subscribe(this, Number.class, n -> { throw new IllegalStateException("first"); });
        dispatcher.subscribe(this, Number.class, n -> { seen.add(n); return Unit.INSTANCE; });
        dispatcher.subscribe(seen, String.class, s -> { throw new IllegalStateException("failing handler"); });
        dispatcher.subscribe(this, String.class, s -> { seen.add(s); return Unit.INSTANCE; });
        dispatcher.post(7);
        dispatcher.post("scan");
        dispatcher.unsubscribe(this);
        dispatcher.post(8);
        assertEquals(List.of(7, "scan"), seen);
    }

    @Test
    public void bus2SubscriptionEndsWithItsJob() throws Exception {
        EventBus2 bus = new EventBus2();
        CompletableJob job = EventBus2.createJob();
        bus.subscribe(job, String.class, s -> { seen.add(s); return Unit.INSTANCE; });
        Thread.sleep(100);
        bus.post(1);
        bus.post("first");
        for (int i = 0; i < 100 && seen.isEmpty(); i++) Thread.sleep(10);
        EventBus2.releaseJob(job);
        bus.post("second");
        Thread.sleep(100);
        assertEquals(List.of("first"), seen);
    }
}
