/*
 * Checks that a refused licence shuts recognition down. Adding a RecognitionFragment finishes its
 * host activity, and a later startRecognition leaves recognition inactive. A marker sync then
 * reports the licence error to its callback instead of syncing.
 */
package com.bradavan.ar.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bradavan.TestSupport;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.ISyncMarkersCallback;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void refusedLicenceClosesTheActivityAndStopsMarkerSync() throws Exception {
        // Set before the activity and fragment are built, so the fragment's layout meets a refused
        // licence when it is inflated.
        TestSupport.passLicence(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecognitionFragment fragment = new RecognitionFragment();
        // commitNow attaches the fragment at once, so its view exists and the licence check has
        // run before isFinishing is asserted.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(activity.isFinishing());
        fragment.startRecognition(new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, null), new RecognitionManagerTest.Events());
        assertFalse(fragment.isRecognitionActive());
        // The fragment's layout holds a CheckLicenseView, whose inflation asks the engine.
        assertEquals(1, ShadowLog.getLogsForTag("bradavan_recognition").size());

        // Collects every callback. A success or an extra error would make the list differ from the
        // single expected message.
        List<String> errors = new ArrayList<>();
        RecognitionDataProvider.SyncMarkers(activity, new CloudRecognitionInfo(new String[0]), new ISyncMarkersCallback() {
            public void onSyncMarkersSuccess() { errors.add("success"); }
            public void onSyncMarkersError(String message) { errors.add(message); }
            public void onSyncMarkerDownloadError(String markerId, String message) { errors.add(message); }
            public void onSyncMarkersProgress(float progress) { }
        }, null);
        assertEquals(List.of("SyncLocalMarkers: licence not valid!"), errors);
    }
}
