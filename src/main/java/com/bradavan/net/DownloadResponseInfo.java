package com.bradavan.net;

/**
 * Result of a download: the request with its text content or written file path on success, or the
 * exception that ended it.
 */
public class DownloadResponseInfo {
    private DownloadRequestInfo _request;
    private String _textContent;
    private String _filePath;
    private Exception _innerException;

    public DownloadResponseInfo(DownloadRequestInfo request, String textContent, String filePath) {
        _request = request;
        _textContent = textContent;
        _filePath = filePath;
    }

    /**
     * The failure form leaves request, text and path null.
     */
    public DownloadResponseInfo(Exception innerException) {
        _innerException = innerException;
    }

    /**
     * Success only means no exception was stored, whichever constructor built this.
     */
    public boolean isSuccess() {
        return _innerException == null;
    }

    public Exception getInnerException() {
        return _innerException;
    }

    public String getTextContent() {
        return _textContent;
    }
}
