// Stand-in for the phone's clock: Robolectric's paused clock makes SystemClock.sleep return
// at once. Here sleep really sleeps, then moves Robolectric's clock on by the same time.
package com.bravolin.app.stubs;

import android.os.SystemClock;
import java.time.Duration;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

@Implements(SystemClock.class)
public class RealTimeClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        long wake = SystemClock.uptimeMillis() + ms;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long behind = wake - SystemClock.uptimeMillis();
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
    }
}
