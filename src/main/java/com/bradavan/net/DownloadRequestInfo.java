/*
 * Describes one download for DownloadManager: the URL, the delivery mode, optional POST parameters
 * and headers, and an optional target path, plus an id and type that are only stored. Every
 * constructor chains to the three-argument one and then fills in its extra fields.
 */
package com.bradavan.net;

import android.util.Log;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class DownloadRequestInfo{

    public enum DownloadFileMode {
        WriteTempFile,
        GetTextFileContent
    }

    private DownloadFileMode downloadMode;
    private URL url;
    /**
     * A non-empty map makes DownloadManager send POST; null or empty means GET.
     */
    private HashMap<String, String> postParameters;
    private String fileRequestId;
    private String fileRequestType;
    /**
     * When null or empty, DownloadManager writes to a new cache file instead.
     */
    private String fileRequestPath;

    private HashMap<String, String> headers;

    public DownloadFileMode getDownloadMode() {
        return downloadMode;
    }

    public String getFileRequestId() {
        return fileRequestId;
    }

    public String getFileRequestType() {
        return fileRequestType;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public String getFileRequestPath() {
        return fileRequestPath;
    }

    public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode) {
        this.url = url;
        this.postParameters = postParameters;
        this.downloadMode = downloadMode;
    }

    public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode, String fileRequestId, String fileRequestType) {
        this(url, postParameters, downloadMode);
        this.fileRequestId = fileRequestId;
        this.fileRequestType = fileRequestType;
    }
    public DownloadRequestInfo(URL url, HashMap<String, String> postParameters, DownloadFileMode downloadMode, String fileRequestPath) {
        this(url, postParameters, downloadMode);
        this.fileRequestPath = fileRequestPath;
    }
    /**
     * Headers come before postParameters here, and both have the same type, so swapped arguments
     * still compile.
     */
    public DownloadRequestInfo(URL url, HashMap<String, String> headers, HashMap<String, String> postParameters, DownloadFileMode downloadMode) {
        this(url, postParameters, downloadMode);
        this.headers = headers;
    }
    public URL getUrl() {
        return url;
    }

    public HashMap<String, String> getPostParameters() {
        return postParameters;
    }

    /**
     * Builds a form-encoded string with a trailing '&', e.g. {a: "x y"} gives "a=x+y&". It returns
     * null for no parameters and "" if encoding fails, such as on a null value. The order of the
     * pairs follows HashMap iteration, not insertion order.
     */
    public String postParametersToString() {
        if (postParameters == null || postParameters.isEmpty())
            return null;
        String parText = "";
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : postParameters.entrySet()) {
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                sb.append('&');
            }
            // URLEncoder output is plain ASCII, so converting to UTF-8 bytes and back leaves the
            // text unchanged.
            parText = new String(sb.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
            Log.e("download", "Error encoding post parameters: " + ex.getMessage());
        }
        return parText;
    }


}
