package com.bradavan.net;

/**
 * Optional listener of a DownloadManager, told of every completed download and of progress.
 */
public interface IDownloadManagerListener {
    /**
     * One listener per manager hears of every download, unlike the per-call callback.
     */
    void onDownloadCompleted(DownloadResponseInfo result);

    void onDownloadProgress(int percent);
}
