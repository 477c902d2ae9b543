/*
 * Checks that each of the seven CloudRecognitionService requests calls its callback exactly once
 * with a failed CloudResponse. The first run targets a path the running server does not know; the
 * second uses the same URL after the server is stopped, so connections are refused.
 */
package com.bradavan.ar.recognition.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradavan.TestSupport;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.stubs.CloudServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudRecognitionServiceTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Each run sets the cloud URL property, so it is cleared here to keep it out of later
        // tests.
        System.clearProperty("bradavan.cloud.url");
    }

    @Test
    public void everyRequestCallsBackOnceOnNotFoundAndOnRefusedConnection() throws Exception {
        CloudServer server = CloudServer.start(_tmp.newFolder());
        try {
            assertEachFailsOnce(server.url() + "unknown/", "not found");
        } finally {
            server.stop();
        }
        // Nothing listens at this address any more, so the message text is not fixed; it only has
        // to be non-null.
        assertEachFailsOnce(server.url(), null);
    }

    private void assertEachFailsOnce(String url, String message) throws Exception {
        System.setProperty("bradavan.cloud.url", url);
        CloudRecognitionService service = new CloudRecognitionService(new CloudRecognitionInfo("secret", new String[]{"c"}),
                "device", RuntimeEnvironment.getApplication());
        List<List<CloudResponse>> answers = new ArrayList<>();
        // One list per request, indexed 0 to 6 in call order. A duplicate or missing callback
        // shows up as a size other than one.
        for (int i = 0; i < 7; i++) answers.add(new ArrayList<>());
        service.findMarker("QUJD", answers.get(0)::add);
        service.findSimilarMarker("QUJD", answers.get(1)::add);
        service.getMarker("m1", true, answers.get(2)::add);
        service.getMarkerUpdateInfo(answers.get(3)::add);
        service.getMarkersToSync(new HashMap<>(), 5, answers.get(4)::add);
        service.getCalibrationData("phone", answers.get(5)::add);
        service.getDeepModel("net", answers.get(6)::add);

        assertTrue(TestSupport.await(() -> answers.stream().noneMatch(List::isEmpty)));
        // Once every request has answered, the pause and the main-looper drain let any late second
        // callback, from a worker or the main thread, arrive before the counts are checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        for (List<CloudResponse> answer : answers) {
            assertEquals(1, answer.size());
            assertFalse(answer.get(0).isSuccess());
            assertNotNull(answer.get(0).getErrorMessage());
            if (message != null) assertEquals(message, answer.get(0).getErrorMessage());
        }
    }
}
