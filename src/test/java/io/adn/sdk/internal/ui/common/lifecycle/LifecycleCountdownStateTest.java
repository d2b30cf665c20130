/*
 * Checks LifecycleCountdownState as plain JVM code without a Robolectric runner. It must count
 * down by its interval, be finished at or below zero, refuse bad constructor arguments, and keep
 * its time left and interval through a save and restore with its Compose Saver.
 */
package io.adn.sdk.internal.ui.common.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.compose.runtime.saveable.Saver;

import org.junit.Test;

public class LifecycleCountdownStateTest {

    @Test
    public void countsDownByIntervalAndFinishesAtOrBelowZero() {
        // Trace with a start of 5 and an interval of 2: two decrements give 1, not finished; a
        // third gives -1, finished; a fourth leaves -1, so a finished countdown no longer changes.
        LifecycleCountdownState state = new LifecycleCountdownState(5, 2);

        state.decrementTimeLeft();
        state.decrementTimeLeft();
        assertEquals(1, state.getTimeLeft());
        assertFalse(state.isCountdownFinished());

        state.decrementTimeLeft();
        assertEquals(-1, state.getTimeLeft());
        assertTrue(state.isCountdownFinished());

        state.decrementTimeLeft();
        assertEquals(-1, state.getTimeLeft());
    }

    @Test
    public void refusesNegativeTimeOrNonPositiveInterval() {
        // A negative start or a zero interval is refused, while a start of 0 is accepted and is
        // already finished.
        assertThrows(IllegalArgumentException.class, () -> new LifecycleCountdownState(-1, 1));
        assertThrows(IllegalArgumentException.class, () -> new LifecycleCountdownState(10, 0));
        assertTrue(new LifecycleCountdownState(0, 1).isCountdownFinished());
    }

    @Test
    public void saverRestoresTimeLeftAndInterval() {
        LifecycleCountdownState state = new LifecycleCountdownState(30, 10);
        // One decrement takes 30 down by its interval of 10 to 20, which the restored copy must
        // keep, along with the interval.
        state.decrementTimeLeft();
        Saver<LifecycleCountdownState, Object> saver = LifecycleCountdownState.Companion.getSaver();

        // The canBeSaved check passed to save accepts every value, so the Saver's output is not
        // refused before restore reads it.
        LifecycleCountdownState restored = saver.restore(saver.save(value -> true, state));

        assertEquals(20, restored.getTimeLeft());
        assertEquals(10, restored.getTimeInterval());
    }
}
