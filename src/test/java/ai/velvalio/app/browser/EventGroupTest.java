/*
 * Checks that EventGroup runs its callback once when entered work drops back to zero, and again
 * after reset.
 */
package ai.velvalio.app.browser;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class EventGroupTest {

    @Test
    public void firesOnceWhenEnteredWorkDropsToZeroAndAgainAfterReset() {
        AtomicInteger fired = new AtomicInteger();
        EventGroup group = new EventGroup(fired::incrementAndGet);
        group.enter();
        group.enter();
        group.leave();
        assertEquals(0, fired.get());
        group.leave();
        // These two leaves go past zero and must not fire again, so the count stays at 1.
        group.leave();
        group.leave();
        assertEquals(1, fired.get());

        group.reset();
        group.enter();
        group.leave();
        assertEquals(2, fired.get());
    }
}
