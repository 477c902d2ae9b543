/*
 * Tests DownloadManager's volley calls and DownloadTask against a JDK HttpServer on a free
 * loopback port, started fresh for each test. The server answers /text with "hello" and the
 * request method, /file and /slow with 10,000 patterned bytes, and any other path with 404. /slow
 * pauses after 100 bytes until the test releases a latch. A Recorder callback collects the result,
 * error and progress, and each test waits on it before asserting on files, logs, threads or the
 * wake lock.
 */
package com.bradavan.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import com.android.volley.NetworkDispatcher;

import com.bradavan.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private HttpServer _server;
    /**
     * startServer fills each byte with the low eight bits of its index, so the pattern repeats
     * every 256 bytes.
     */
    private final byte[] _file = new byte[10000];
    private final Context _context = RuntimeEnvironment.getApplication();
    /**
     * Counted down only by the cancellation test; the server stops waiting after 10 seconds either
     * way.
     */
    private final CountDownLatch _resumeSlow = new CountDownLatch(1);

    /** Records what a download reported. */
    private static class Recorder implements IDownloadManagerCallback {
        DownloadResponseInfo result;
        Exception error;
        /**
         * Every percentage reported, in arrival order.
         */
        final List<Integer> progress = new ArrayList<>();

        public void onSuccess(DownloadResponseInfo r) { result = r; }
        public void onError(Exception e) { error = e; }
        public void onProgress(int percent) { progress.add(percent); }

        void await() {
            // The wait's outcome is ignored; a timeout shows up as null fields in the assertions
            // that follow.
            TestSupport.await(() -> result != null || error != null);
        }
    }

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < _file.length; i++) _file[i] = (byte) i;
        // Port 0 lets the system choose a free port, which url() reads back; backlog 0 takes the
        // default.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /text echoes the method, so a GET request reads "hello GET".
            byte[] body = path.equals("/text") ? ("hello " + exchange.getRequestMethod()).getBytes()
                    : path.equals("/file") || path.equals("/slow") ? _file : null;
            // -1 sends no body for a 404; a positive length sends a fixed Content-Length instead
            // of chunked encoding.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) {
                // "/slow" sends its first 100 bytes, then waits for the test before the rest.
                int first = path.equals("/slow") ? 100 : body.length;
                out.write(body, 0, first);
                out.flush();
                // Returns after 10 seconds even if never released, so the handler thread cannot
                // hang forever.
                if (first < body.length) _resumeSlow.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the rest of the body is not sent.
                Thread.currentThread().interrupt();
            }
            // Closing the exchange also ends 404 responses, which never opened a body stream.
            exchange.close();
        });
        _server.start();
    }

    @After
    public void stopServer() {
        // Stops at once, with no grace period for open exchanges.
        _server.stop(0);
    }

    private URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + _server.getAddress().getPort() + path);
    }

    @Test
    public void textDownloadDeliversTheBody() throws Exception {
        Recorder recorder = new Recorder();
        new DownloadManager(_context).download_volley(new DownloadRequestInfo(url("/text"), null,
                DownloadRequestInfo.DownloadFileMode.GetTextFileContent), recorder);
        recorder.await();

        assertTrue(recorder.result.isSuccess());
        assertEquals("hello GET", recorder.result.getTextContent());
        // The call's queue stops once its request has finished: no dispatcher thread is left.
        assertTrue(TestSupport.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof NetworkDispatcher)));
    }

    @Test
    public void textDownloadWithoutAPathGoesToATempFile() throws Exception {
        Recorder recorder = new Recorder();
        new DownloadManager(_context).download_volley(new DownloadRequestInfo(url("/text"), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile), recorder);
        recorder.await();

        assertTrue(recorder.result.isSuccess());
        // The body lands in a cache-dir file whose name starts with download_; the first match is
        // read back.
        File[] temps = _context.getCacheDir().listFiles((dir, name) -> name.startsWith("download_"));
        assertEquals("hello GET", new String(Files.readAllBytes(temps[0].toPath())));
    }

    @Test
    public void textDownloadWithoutACallbackIsOnlyLogged() throws Exception {
        // With a null callback nothing may throw; the test polls the download log tag for the
        // manager's message instead.
        new DownloadManager(_context).download_volley(new DownloadRequestInfo(url("/text"), null,
                DownloadRequestInfo.DownloadFileMode.GetTextFileContent), null);

        assertTrue(TestSupport.await(() -> ShadowLog.getLogsForTag("download").stream()
                .anyMatch(log -> log.msg.equals("downloadCallback is null!"))));
    }

    @Test
    public void fileDownloadWritesTheBytes() throws Exception {
        File target = new File(_context.getFilesDir(), "file.bin");
        Recorder recorder = new Recorder();
        // The bytes must land at the path given in the request even though the mode is
        // WriteTempFile.
        new DownloadManager(_context).download_volley_file(new DownloadRequestInfo(url("/file"), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile, target.getPath()), recorder);
        recorder.await();

        assertTrue(recorder.result.isSuccess());
        assertArrayEquals(_file, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingFileReachesOnError() throws Exception {
        Recorder recorder = new Recorder();
        new DownloadManager(_context).download_volley(new DownloadRequestInfo(url("/missing"), null,
                DownloadRequestInfo.DownloadFileMode.GetTextFileContent), recorder);
        recorder.await();

        assertNotNull(recorder.error);
    }

    @Test
    public void downloadTaskWritesTheFileAndReportsProgress() throws Exception {
        File target = new File(_context.getFilesDir(), "task.bin");
        Recorder recorder = new Recorder();
        // This DownloadTask gets the target path as its own argument rather than through the
        // request.
        new DownloadTask(_context, target.getPath(), new DownloadRequestInfo(url("/file"), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile), recorder).execute();
        recorder.await();

        assertTrue(recorder.result.isSuccess());
        assertArrayEquals(_file, Files.readAllBytes(target.toPath()));
        // The last progress report must be 100 once all 10,000 bytes have arrived.
        assertEquals(Integer.valueOf(100), recorder.progress.get(recorder.progress.size() - 1));
    }

    @Test
    public void downloadTaskOfAMissingFileReportsOnlyTheError() throws Exception {
        File target = new File(_context.getFilesDir(), "missing.bin");
        Recorder recorder = new Recorder();
        DownloadTask task = new DownloadTask(_context, target.getPath(), new DownloadRequestInfo(url("/missing"), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile), recorder);
        task.execute();
        // Waits on the task's status rather than the recorder, so a success reported after the
        // error would still fail the assertions.
        TestSupport.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(recorder.error.getMessage().contains("404"));
        assertNull(recorder.result);
        // A 404 must leave no partial file at the target path.
        assertFalse(target.exists());
    }

    @Test
    public void cancelledDownloadTaskReleasesItsWakeLock() throws Exception {
        Recorder recorder = new Recorder();
        DownloadTask task = new DownloadTask(_context, new File(_context.getFilesDir(), "slow.bin").getPath(),
                new DownloadRequestInfo(url("/slow"), null, DownloadRequestInfo.DownloadFileMode.WriteTempFile), recorder);
        task.execute();
        // Progress appears once the first 100 bytes of /slow arrive, while the server still holds
        // the rest.
        assertTrue(TestSupport.await(() -> !recorder.progress.isEmpty()));
        // cancel(false) sets the cancelled flag without interrupting the worker thread, which is
        // still blocked reading.
        task.cancel(false);
        // Releasing the server lets the blocked read return, so the task can run to its end.
        _resumeSlow.countDown();
        TestSupport.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        // The task's wake lock must be released even though the download was cancelled.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
