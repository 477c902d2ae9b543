package com.bradavan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradavan.ar.recognition.RecognitionManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What several tests share: waiting on the main looper, and getting behind the licence check. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs the main looper, moving its simulated clock on as real time passes, until the condition
     * holds, for up to ten seconds.
     */
    public static boolean await(BooleanSupplier condition) {
        // 1000 rounds of a 10 ms real sleep give the ten-second limit. Idling the looper 10 ms
        // each round keeps the simulated clock in step with real time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller to see, and the loop keeps going.
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Sets the licence and initialisation flags as a passed check would: only tests do this. */
    public static void passLicence(boolean passed) throws ReflectiveOperationException {
        // LicenceChecked is not accessible from here, so it is set by reflection; null is the
        // target because the field is static.
        Field checked = RecognitionManager.class.getDeclaredField("LicenceChecked");
        checked.setAccessible(true);
        checked.setBoolean(null, passed);
        RecognitionManager.NativeWrapperInitialized = passed;
    }
}
