/*
 * Turns marker JSON into displayed content. markerFound parses the JSON with Gson into the current
 * MarkerData, and showMarkerDataContent then asks the listener to show or hide a modal view for
 * that marker's content. The id of the content last handled is kept so that a modal that is
 * already visible is not reopened for the same content. getMediaAction searches the current
 * marker's media actions by scene element id. A nested Runnable can download marker data through
 * the listener on its own thread and store the parsed result as the current marker.
 */
package com.bradavan.bradavan_ar_sdk_cms.workflow;

import android.util.Log;

import com.google.gson.Gson;
import com.bradavan.bradavan_ar_sdk_cms.models.Content;
import com.bradavan.bradavan_ar_sdk_cms.models.data.$value;
import com.bradavan.bradavan_ar_sdk_cms.models.data.MarkerData;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkFlow implements IWorkFlow {
    /**
     * Host callbacks; every display, visibility query and download in this class goes through it.
     */
    private IWorkflowListener _workflowListener;
    private Content _markerContent;
    /**
     * Current marker, replaced on each markerFound call and by the download thread; null until a
     * marker is parsed.
     */
    private MarkerData _markerData;
    /**
     * Id of the most recent non-null content handled by showMarkerDataContent; 0 before any has
     * been handled.
     */
    private int _modalViewContentId = 0;

    public WorkFlow(IWorkflowListener workflowListener) {
        this._workflowListener = workflowListener;
    }


    public int getModalViewContentId() {
        return _modalViewContentId;
    }

    public void setModalViewContentId(int value) {
        _modalViewContentId = value;
    }


    @Override
    public void start() {
    }

    @Override
    public void stop(boolean removeAllContent) {

    }

    @Override
    public void markerFound(String crsMarkerId, String markerDataJson) {
        // Empties the previous marker's media action list in place before the marker is replaced,
        // so any holder of that list sees it empty.
        if (this._markerData != null && this._markerData.getMediaActions() != null && this._markerData.getMediaActions().get$values() != null)
            this._markerData.getMediaActions().get$values().clear();

        // Gson returns null for null input, in which case displaySkinAndContent shows nothing.
        this._markerData = parseStringMarkerData(markerDataJson);
        Log.e("markerDataJson", "markerDataJson: " + markerDataJson);
        displaySkinAndContent();
    }

    private void displaySkinAndContent() {
        if (_markerData != null) {
            // Uses the crs id from the parsed info rather than the id passed to markerFound.
            showMarkerDataContent(_markerData.getInfo().getCrsId());
        }
    }

    @Override
    public void markerPatternFound(String generatedCode, int markerId, IMarkerDataResponseListener listener) {

    }


    @Override
    public void showMarkerDataContent(String crsMarkerId) {
        if (this._markerData.getContent() != null) {
            // Opens the modal only when it is hidden or holds different content; e.g. visible with
            // id 5 and new id 5 skips the call, while new id 7 reopens it.
            if (!this._workflowListener.isModalViewVisible() || this._markerData.getContent().getId() != this._modalViewContentId) {
                // Passes workflow option 0.
                this._workflowListener.showModalView(this._markerData.getContent(), crsMarkerId, 0);
            }
            // Recorded even when no show happened, so the next call compares against this content.
            this._modalViewContentId = this._markerData.getContent().getId();
        } else {
            // The marker has no content, so any open modal is closed.
            if (this._workflowListener.isModalViewVisible())
                this._workflowListener.hideModalView();
        }

    }

    @Override
    public void internetConnectionStateChange(boolean connected) {

    }

    @Override
    public void internetConnectionNeeded() {

    }

    public $value getMediaAction(int elementId) {
        if (_markerData != null && _markerData.getMediaActions() != null && _markerData.getMediaActions().get$values() != null) {
            // Linear scan returning the first action whose scene element id matches; null when the
            // marker or its actions are absent or nothing matches.
            for ($value value : _markerData.getMediaActions().get$values()) {
                if (value.getCrsSceneElementId() == elementId) {
                    return value;
                }
            }
        }
        return null;
    }

    private MarkerData parseStringMarkerData(String markerData) {
        Gson gson = new Gson();
        return gson.fromJson(markerData, MarkerData.class);
    }


    /**
     * Reads the content fields of a download response; when a JSONException occurs it prints the
     * stack trace and returns null.
     */
    private MarkerData parseJsonMarkerData(JSONObject jresult, int patternType) {
        try {
            // getJSONObject throws JSONException when "data" is missing, so that case ends in the
            // catch.
            JSONObject jMarker = jresult.getJSONObject("data");
            if (jMarker != null) {

                JSONObject jContent = jMarker.getJSONObject("content");

                // The values are only read (a missing key throws); an empty MarkerData is returned
                jContent.getInt("id");
                jContent.getInt("ctnType");
                jContent.getInt("ctnView");
                jContent.getString("title");
                jContent.getString("descr");
                jContent.getString("imageUrl");
                jContent.getDouble("lat");
                jContent.getDouble("long");
                jContent.getString("addrName");
                jContent.getString("webUrl");
                jContent.getString("webViewContent");
                jContent.getString("email");
                jContent.getString("phone");
                jContent.getString("attchmUrl");
                jContent.getString("attchmName");
                jContent.getString("attchmDescr");
                jContent.getDouble("price");
                jContent.getString("e-commerceUrl");
                jContent.getString("youtubeUrl");
                jContent.getString("youtubeName");
                jContent.getString("youtubeName");
                return new MarkerData();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return null;
    }


    /**
     * Starts its own thread in the constructor, so creating an instance begins the download at
     * once.
     */
    class GetMarkerDataThread implements Runnable {
        String _crsMarkerId;
        int _markerType;

        Thread _thread;

        GetMarkerDataThread(String crsMarkerId, int markerType) {
            _crsMarkerId = crsMarkerId;
            _markerType = markerType;
            _thread = new Thread(this);
            _thread.start();
        }

        @Override
        public void run() {
            // Runs on the background thread, so the listener's download is called from there.
            JSONObject jobject = _workflowListener.downloadMarkerData(_crsMarkerId, _markerType);
            if (jobject != null) {
                MarkerData markerData = parseJsonMarkerData(jobject, _markerType);
                // Overwrites the current marker from this thread without displaying it; the value
                // is null if parsing failed.
                _markerData = markerData;
            }
        }
    }
}
