package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.ar.recognition.data.models.MarkerUpdateInfo;
import com.bradavan.commons.Convert;
import com.bradavan.net.DownloadManager;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client of the cloud recognition web service. Every request is a signed call through
 * {@link DownloadManager} to a path under the base URL (Java system property bradavan.cloud.url);
 * the answer is JSON with its result in "data", and each request reports exactly once to its
 * {@link IDownloadCallback}, failures included (HTTP 404 gives the message "not found").
 */
public class CloudRecognitionService {
    private static final String DEFAULT_URL = "https://api.cloud-recognition.example/";

    /** Credentials of the latest service, used by the static getRequestHeaders. */
    private static CloudRecognitionInfo _signingInfo;
    private static String _signingDeviceId;

    protected CloudRecognitionInfo _cloudInfo;
    protected String _deviceId;
    protected Context _context;

    /** Turns a successful JSON answer into the response's data object. */
    protected interface ResponseParser {
        Object parse(JSONObject answer) throws Exception;
    }

    public CloudRecognitionService(CloudRecognitionInfo info, String deviceId, Context context) {
        // Must be set before SetCloudRecognitionInfo, which copies it into the static signing
        // device id.
        _deviceId = deviceId;
        _context = context;
        SetCloudRecognitionInfo(info);
    }

    /**
     * Also replaces the credentials every caller of the static getRequestHeaders signs with.
     */
    public void SetCloudRecognitionInfo(CloudRecognitionInfo info) {
        _cloudInfo = info;
        _signingInfo = info;
        _signingDeviceId = _deviceId;
    }

    /** Data: the best matching marker with its descriptor, or null when none matches. */
    public void findMarker(String imageBase64, IDownloadCallback callback) {
        HashMap<String, String> params = bundleParams();
        params.put("image", imageBase64);
        // No match is a success with null data, not a failure.
        request("markers/find", params, true, answer -> answer.isNull("data") ? null : getMarkerFromJSON(answer.getJSONObject("data")), callback);
    }

    /** Data: String[] of the ids of the similar markers, best first. */
    public void findSimilarMarker(String imageBase64, IDownloadCallback callback) {
        HashMap<String, String> params = bundleParams();
        params.put("image", imageBase64);
        request("markers/similar", params, true, answer -> strings(answer, "data"), callback);
    }

    /** Data: the marker, published or not; the descriptor only when asked for. */
    public void getMarker(String markerId, boolean getDescriptor, IDownloadCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", markerId);
        params.put("descriptor", String.valueOf(getDescriptor));
        // getJSONObject throws on a null or missing data, so an unknown marker ends as a failed
        // "invalid answer" response.
        request("markers/get", params, false, answer -> getMarkerFromJSON(answer.getJSONObject("data")), callback);
    }

    /** Data: MarkerUpdateInfo[] of every marker the device should hold. */
    public void getMarkerUpdateInfo(IDownloadCallback callback) {
        request("markers/updates", bundleParams(), false, answer -> {
            JSONArray items = answer.getJSONArray("data");
            MarkerUpdateInfo[] result = new MarkerUpdateInfo[items.length()];
            for (int i = 0; i < result.length; i++) {
                JSONObject item = items.getJSONObject(i);
                result[i] = new MarkerUpdateInfo(item.getString("markerId"), date(item, "updateDate"));
            }
            return result;
        }, callback);
    }

    /** Data: MarkerSyncResponse telling which local markers to delete or update and which to download. */
    public void getMarkersToSync(HashMap<String, MarkerSyncRequestData> localMarkers, int maxResponseCount, IDownloadCallback callback) throws JSONException {
        JSONObject markers = new JSONObject();
        for (Map.Entry<String, MarkerSyncRequestData> local : localMarkers.entrySet()) {
            markers.put(local.getKey(), new JSONObject()
                    .put("updateDate", Convert.DateToJSONString(local.getValue().getUpdateDate()))
                    .put("lastAccessDate", Convert.DateToJSONString(local.getValue().getLastAccessDate()))
                    .put("isGeolocalized", local.getValue().isGeolocalized()));
        }
        HashMap<String, String> params = bundleParams();
        params.put("markers", markers.toString());
        params.put("maxCount", String.valueOf(maxResponseCount));
        request("markers/sync", params, true, answer -> {
            JSONObject data = answer.getJSONObject("data");
            return new MarkerSyncResponse(strings(data, "toDelete"), strings(data, "toUpdate"), strings(data, "toDownload"));
        }, callback);
    }

    /** Data: the whole answer, whose "data" is the base64 of the 20 encrypted calibration bytes. */
    public void getCalibrationData(String deviceModel, IDownloadCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("model", deviceModel);
        request("calibration", params, false, answer -> answer, callback);
    }

    /** Data: the DeepModel with its server hash and file URL. */
    public void getDeepModel(String modelCode, IDownloadCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("code", modelCode);
        request("models/get", params, false, answer -> {
            JSONObject m = answer.getJSONObject("data");
            // The nulls are fields the answer does not carry; absent optional fields read as 0,
            // false or "".
            return new DeepModel(m.getInt("id"), m.getString("code"), null, m.getString("serverHash"),
                    date(m, "updateDate"), null, m.getString("url"), m.optBoolean("quantized"),
                    m.optInt("height"), m.optInt("width"), m.optInt("channel"), m.optInt("batch"), m.optString("listClass"));
        }, callback);
    }

    /**
     * Reads a marker (as the service sends it and as the app's assets/markers files hold it):
     * markerId, markerDescriptor, customData, publishedFrom, publishedTo, cacheEnabled, updateDate,
     * arLogoEnabled, isGeolocalized and markerDatabase {id, code, customData, cloud, updateDate}.
     * The download date is now.
     */
    public Marker getMarkerFromJSON(JSONObject json) throws JSONException {
        JSONObject db = json.getJSONObject("markerDatabase");
        Date now = new Date();
        // optString gives "" for a missing descriptor or custom data, never null; marker and
        // database share the same download date.
        return new Marker(json.getString("markerId"), json.optBoolean("arLogoEnabled"), json.optString("markerDescriptor"),
                json.optString("customData"), date(json, "publishedFrom"), date(json, "publishedTo"),
                json.optBoolean("cacheEnabled"), date(json, "updateDate"), now,
                new MarkerDatabase(db.getString("id"), db.getString("code"), db.optString("customData"),
                        db.optBoolean("cloud"), date(db, "updateDate"), now),
                json.optBoolean("isGeolocalized"));
    }

    /**
     * Headers of a call signed with the latest service's credentials: X-Device-Id, X-Api-Key,
     * X-Timestamp and X-Signature, the base64 HMAC-SHA256 (secret key) of method, path with query,
     * timestamp and body, one per line.
     */
    public static HashMap<String, String> getRequestHeaders(URL url, String method, String body) {
        return headers(_signingInfo, _signingDeviceId, url, method, body);
    }

    /** A signed GET with no params, else a POST of the params as a form; the answer is text. */
    protected void callWsApi(Context context, URL url, HashMap<String, String> params, IDownloadManagerCallback callback) {
        DownloadRequestInfo request = new DownloadRequestInfo(url, null, params, DownloadRequestInfo.DownloadFileMode.GetTextFileContent);
        String body = request.postParametersToString();
        // The method is inferred from the body: no body signs as GET with an empty body line, else
        // POST with the form text.
        request.setHeaders(headers(_cloudInfo, _deviceId, url, body == null ? "GET" : "POST", body == null ? "" : body));
        new DownloadManager(context).download_volley(request, callback);
    }

    /** Sends params in the query (GET) or as a form (POST) to path and reports the parsed answer. */
    protected void request(String path, HashMap<String, String> params, boolean post, final ResponseParser parser, final IDownloadCallback callback) {
        try {
            String base = System.getProperty("bradavan.cloud.url", DEFAULT_URL);
            StringBuilder url = new StringBuilder(base).append(base.endsWith("/") ? "" : "/").append(path);
            // GET params go in the query, UTF-8 URL-encoded, in map iteration order; the signature
            // covers them because it signs the path with query.
            if (!post) {
                char separator = '?';
                for (Map.Entry<String, String> param : params.entrySet()) {
                    url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
            // GET passes an empty map so the params travel only in the query.
            callWsApi(_context, new URL(url.toString()), post ? params : new HashMap<String, String>(), new IDownloadManagerCallback() {
                @Override
                public void onSuccess(DownloadResponseInfo result) {
                    CloudResponse response;
                    try {
                        // A non-success result rethrows its inner exception so it is reported as
                        // "invalid answer".
                        if (!result.isSuccess()) throw result.getInnerException();
                        // Success needs both valid JSON and a parser that does not throw.
                        response = new CloudResponse(true, parser.parse(new JSONObject(result.getTextContent())), null);
                    } catch (Exception e) {
                        response = new CloudResponse(false, null, "invalid answer: " + e);
                    }
                    // Outside the try so an exception thrown by the callback cannot trigger a
                    // second report.
                    callback.onRensponse(response);
                }

                @Override
                public void onError(Exception e) {
                    String message = String.valueOf(e);
                    // Without a network response (no connection, timeout) the message is the
                    // exception's text.
                    if (e instanceof VolleyError && ((VolleyError) e).networkResponse != null) {
                        int status = ((VolleyError) e).networkResponse.statusCode;
                        message = status == 404 ? "not found" : "HTTP " + status;
                    }
                    callback.onRensponse(new CloudResponse(false, null, message));
                }

                @Override
                public void onProgress(int percent) {
                }
            });
        } catch (Exception e) {
            // Failures before the request goes out (bad base URL, signing) reach the same callback
            // once.
            callback.onRensponse(new CloudResponse(false, null, String.valueOf(e)));
        }
    }

    private HashMap<String, String> bundleParams() {
        HashMap<String, String> params = new HashMap<>();
        // Comma-joined, e.g. {"a", "b"} gives "a,b"; an empty string means no limit.
        params.put("bundles", _cloudInfo == null ? "" : TextUtils.join(",", _cloudInfo.getAllowedTargetBundles()));
        return params;
    }

    private static HashMap<String, String> headers(CloudRecognitionInfo info, String deviceId, URL url, String method, String body) {
        HashMap<String, String> headers = new HashMap<>();
        // The same timestamp goes in the header and the signed text, so both must come from this
        // one value.
        String timestamp = Convert.DateToJSONString(new Date());
        headers.put("X-Timestamp", timestamp);
        // Null device id or api key leaves that header out; without a secret key the call is
        // unsigned.
        if (deviceId != null) headers.put("X-Device-Id", deviceId);
        if (info != null && info.getApiKey() != null) headers.put("X-Api-Key", info.getApiKey());
        if (info != null && info.getSecretKey() != null) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(info.getSecretKey().getBytes("UTF-8"), "HmacSHA256"));
                // E.g. "GET\n/markers/get?id=7&descriptor=false\n<timestamp>\n" for a GET; getFile
                // includes any base path and the query.
                byte[] signature = mac.doFinal((method + "\n" + url.getFile() + "\n" + timestamp + "\n" + body).getBytes("UTF-8"));
                // NO_WRAP keeps line breaks out of the header value.
                headers.put("X-Signature", Base64.encodeToString(signature, Base64.NO_WRAP));
            } catch (Exception e) {
                // Unchecked; inside request() it is caught and reported as a failed response.
                throw new IllegalStateException(e);
            }
        }
        return headers;
    }

    private static Date date(JSONObject json, String key) {
        // A missing key passes null to the date conversion.
        return Convert.JSONDateToJavaDate(json.optString(key, null));
    }

    private static String[] strings(JSONObject json, String key) throws JSONException {
        // A missing array throws and fails the whole response.
        JSONArray items = json.getJSONArray(key);
        String[] result = new String[items.length()];
        for (int i = 0; i < result.length; i++) result[i] = items.getString(i);
        return result;
    }
}
