package com.bradavan.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a local file on a background thread, reporting percent progress and
 * errors to the listener.
 */
public class DownloadTask extends AsyncTask<Void, Integer, String> {

    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private IDownloadManagerCallback mListener = null;
    private String mOutputFile = "";
    private DownloadRequestInfo mRequestInfo = null;

    public DownloadTask(Context context,String outputFile,DownloadRequestInfo rqInfo,IDownloadManagerCallback listener) {
        this.context = context;
        mListener = listener;
        mOutputFile = outputFile;
        mRequestInfo = rqInfo;
    }

    @Override
    protected String doInBackground(Void... voids) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = mRequestInfo.getUrl();
            connection = (HttpURLConnection) url.openConnection();

            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String error = "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
                mListener.onError(new IOException(error));
                return error;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // The output file is opened only after a 200 response, so a failed request never
            // creates or truncates it.
            output = new FileOutputStream(mOutputFile);

            byte data[] = new byte[4096];
            // Kept as long so the multiplication by 100 below cannot overflow for large files.
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                // Percent is total * 100 / length. For example, 2048 of 8192 bytes gives 25. It is
                // skipped when the length is -1 or 0.
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // The listener gets the exception, and the returned text describes it.
            mListener.onError(e);
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }

        // Null means the loop ran to the end of the stream. When cancelled, AsyncTask calls
        // onCancelled instead of onPostExecute.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is tagged with this
        // class name.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        mListener.onProgress(progress[0]);
    }

    @Override
    protected void onCancelled(String result) {
        mWakeLock.release();
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        // A returned text means the error was already reported in doInBackground.
        if (result == null)
            mListener.onSuccess(new DownloadResponseInfo(mRequestInfo,null,mOutputFile));
    }
}
