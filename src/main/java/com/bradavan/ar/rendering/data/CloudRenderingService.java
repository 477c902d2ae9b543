package com.bradavan.ar.rendering.data;

import android.content.Context;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.CloudRecognitionService;
import com.bradavan.ar.recognition.data.IDownloadCallback;
import com.bradavan.ar.rendering.data.models.Marker;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.commons.Convert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The cloud recognition service plus the rendering requests (media elements and marker scenes).
 * Markers it reads are rendering markers carrying their scenes. A scene item is
 * {patternCode, cacheEnabled, updateDate, scene}, where scene is the scene JSON with its "id".
 */
public class CloudRenderingService extends CloudRecognitionService {

    public CloudRenderingService(CloudRecognitionInfo cloudRecInfo, String appKey, Context context) {
        super(cloudRecInfo, appKey, context);
    }

    /** Data: the MediaElement {fileUrl, fileHash, updateDate}, or null when the media no longer exists. */
    public void getMediaElement(final String mediaId, IDownloadCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", mediaId);
        request("media/get", params, false, answer -> {
            // A null "data" means the media no longer exists. Returning null here avoids the
            // JSONException that getJSONObject would throw on it.
            if (answer.isNull("data")) return null;
            JSONObject media = answer.getJSONObject("data");
            // A missing fileHash becomes "" through optString. The download date is the parse
            // time, so the record counts as freshly downloaded.
            return new MediaElement(mediaId, media.getString("fileUrl"), media.optString("fileHash"),
                    Convert.JSONDateToJavaDate(media.optString("updateDate", null)), new Date());
        }, callback);
    }

    /** Data: List&lt;MarkerScene&gt; of the marker's scenes for the pattern code (every scene when sceneId is empty). */
    public void getMarkerScenes(final String markerId, int patternCode, String sceneId, IDownloadCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("markerId", markerId);
        params.put("patternCode", String.valueOf(patternCode));
        params.put("sceneId", sceneId);
        // Unlike media/get, getJSONArray throws when "data" is absent or null, so an empty result
        // must arrive as an empty array.
        request("scenes/get", params, false, answer -> scenes(answer.getJSONArray("data"), markerId), callback);
    }

    /** The marker with its scenes from "markerScenes" (none when absent). */
    @Override
    public Marker getMarkerFromJSON(JSONObject json) throws JSONException {
        // The base class parses the recognition fields. The rendering Marker copies them and adds
        // the scenes.
        com.bradavan.ar.recognition.data.models.Marker marker = super.getMarkerFromJSON(json);
        JSONArray items = json.optJSONArray("markerScenes");
        // An absent "markerScenes" yields an empty list, so markers read here never carry a null
        // scene list.
        return new Marker(marker, items == null ? new ArrayList<MarkerScene>() : scenes(items, marker.getMarkerId()));
    }

    /** Scene items; a missing patternCode is -1, the code of plain markers. */
    private static List<MarkerScene> scenes(JSONArray items, String markerId) throws JSONException {
        List<MarkerScene> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // getJSONObject throws when an item lacks "scene", which fails the whole list rather
            // than skipping the item.
            JSONObject scene = item.getJSONObject("scene");
            // The scene id is read inside the scene object, and a missing one becomes "". The
            // whole scene object is kept as its JSON string.
            result.add(new MarkerScene(markerId, item.optInt("patternCode", -1), scene.optString("id"), scene.toString(),
                    item.optBoolean("cacheEnabled"), Convert.JSONDateToJavaDate(item.optString("updateDate", null)), new Date()));
        }
        return result;
    }
}
