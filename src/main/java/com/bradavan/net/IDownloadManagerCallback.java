package com.bradavan.net;

/**
 * Per-call callback of DownloadManager and DownloadTask.
 */
public interface IDownloadManagerCallback {
    /**
     * Takes the whole result; DownloadResponseInfo.isSuccess tells the two outcomes apart.
     */
    void onSuccess(DownloadResponseInfo result);

    void onError(Exception e);

    /**
     * percent is a whole-number percentage.
     */
    void onProgress(int percent);
}
