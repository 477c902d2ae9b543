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

import com.bradavan.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private HttpServer _server;
    private final byte[] _file = new byte[10000];
    private final Context _context = RuntimeEnvironment.getApplication();

    /** Records what a download reported. */
    private static class Recorder implements IDownloadManagerCallback {
        DownloadResponseInfo result;
        Exception error;
        final List<Integer> progress = new ArrayList<>();

        public void onSuccess(DownloadResponseInfo r) { result = r; }
        public void onError(Exception e) { error = e; }
        public void onProgress(int percent) { progress.add(percent); }

        void await() {
            TestSupport.await(() -> result != null || error != null);
        }
    }

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < _file.length; i++) _file[i] = (byte) i;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/text") ? ("hello " + exchange.getRequestMethod()).getBytes()
                    : path.equals("/file") ? _file : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        _server.start();
    }

    @After
    public void stopServer() {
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
    }

    @Test
    public void fileDownloadWritesTheBytes() throws Exception {
        File target = new File(_context.getFilesDir(), "file.bin");
        Recorder recorder = new Recorder();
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
        new DownloadTask(_context, target.getPath(), new DownloadRequestInfo(url("/file"), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile), recorder).execute();
        recorder.await();

        assertTrue(recorder.result.isSuccess());
        assertArrayEquals(_file, Files.readAllBytes(target.toPath()));
        assertEquals(Integer.valueOf(100), recorder.progress.get(recorder.progress.size() - 1));
    }

    @Test
    public void downloadTaskOfAMissingFileReportsOnlyTheError() throws Exception {
        File target = new File(_context.getFilesDir(), "missing.bin");
        Recorder recorder = new Recorder();
        DownloadTask task = new DownloadTask(_context, target.getPath(), new DownloadRequestInfo(url("/missing"), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile), recorder);
        task.execute();
        TestSupport.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(recorder.error.getMessage().contains("404"));
        assertNull(recorder.result);
        assertFalse(target.exists());
    }
}
