/*
 * Checks AppCloudRecognitionService.getWsApiResponse against a local CloudServer serving files
 * from a temporary folder. A request for api/offers must give the callback text whose data object
 * holds offers.json's fields, and once the server stops the same URL must reach onError. Each call
 * goes through call(), which hands a fresh Recorder to the service and waits until one of its
 * fields is set.
 */
package com.bradavan.bradavan_ar_sdk_cms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradavan.TestSupport;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;
import com.bradavan.stubs.CloudServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppCloudRecognitionServiceTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /** Records what the web API call reported. */
    private static class Recorder implements IDownloadManagerCallback {
        /**
         * Both fields stay null until the service calls back; call() waits for either to be set.
         */
        DownloadResponseInfo result;
        Exception error;

        public void onSuccess(DownloadResponseInfo r) { result = r; }
        public void onError(Exception e) { error = e; }
        public void onProgress(int percent) { }
    }

    private static Recorder call(AppCloudRecognitionService service, URL url) {
        Recorder recorder = new Recorder();
        service.getWsApiResponse(url, recorder);
        // Fails the test if the wait ends before either callback arrives.
        assertTrue(TestSupport.await(() -> recorder.result != null || recorder.error != null));
        return recorder;
    }

    @Test
    public void wsApiAnswerReachesTheCallbackAndAnUnreachableUrlItsOnError() throws Exception {
        File api = new File(_folder.getRoot(), "api");
        api.mkdirs();
        Files.write(new File(api, "offers.json").toPath(), "{\"title\": \"Lamp\", \"price\": 12.5}".getBytes("UTF-8"));
        CloudServer cloud = CloudServer.start(_folder.getRoot());
        // The URL has no .json suffix, yet the assertions below expect the fields of offers.json.
        URL offers = new URL(cloud.url() + "api/offers");
        AppCloudRecognitionService service = new AppCloudRecognitionService(RuntimeEnvironment.getApplication(),
                new AppCloudRecognitionInfo("secret", "key"));

        Recorder answered = call(service, offers);
        JSONObject data = new JSONObject(answered.result.getTextContent()).getJSONObject("data");
        assertEquals("Lamp", data.getString("title"));
        assertEquals(12.5, data.getDouble("price"), 0);

        // With the server stopped the same URL is unreachable, so the second call must end in
        // onError with no result.
        cloud.stop();
        assertNotNull(call(service, offers).error);
    }
}
