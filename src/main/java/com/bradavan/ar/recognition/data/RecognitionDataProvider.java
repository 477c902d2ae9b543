/*
 * Connects the app's image recognition to a cloud service and a local store of markers and deep
 * models. Each public execute method sets its own busy flag, or returns at once if that flag is
 * already set. It then builds a small request object whose execute method calls the cloud service
 * with itself as the callback. The callback saves what came back, notifies a listener and clears
 * the flag. Bulk syncs handle one marker per cloud call, and each response builds the next request
 * until the id list is used up. Marker descriptors are written to "markers/<id>.dat" and models to
 * "deepModels/<code>.tflite" under the app data path, and the startup loaders copy bundled assets
 * onto external storage.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.INetworkInfoProvider;
import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.DownloadTask;
import com.bradavan.net.IDownloadManagerCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionDataProvider {

    protected Context _context;

    protected CloudRecognitionService _cloudRecognitionService;
    protected LocalRecognitionService _localRecognitionService;

    protected IRecognitionDataProviderListener _dataProviderListener;

    /**
     * Busy flags, one per operation kind. Each is set by its execute method and cleared on every
     * completion or early-exit path of the matching request class. A call made while the flag is
     * set returns without sending a request and without any callback.
     */
    private boolean _findMarkerRequestRunning = false;
    private boolean _findSimilarMarkerRequestRunning = false;
    private boolean _executeGetMarkerRequestRunning = false;
    private boolean _executeSyncLocalMarkersRunning = false;
    private boolean _executeGetCameraParamFromServer = false;
    private boolean _executeGetDeepModelRequestRunning = false;
    /**
     * Last marker handed to getMarkerCallback by GetMarker. It is set on both the local and the
     * cloud path and becomes null when the lookup finds nothing.
     */
    protected com.bradavan.ar.recognition.data.models.Marker _cachedMarker;

    /**
     * Model remembered at the end of GetDeepModel.onRensponse. It is null when the cloud reports
     * that the model no longer exists.
     */
    protected DeepModel _cachedDeepModel = null;

    private boolean _executeDownloadDeepModelRequestRunning = false;

    /**
     * Kept so that SetCloudRecognitionInfo can build a cloud service later if none exists yet.
     */
    protected String _deviceId;

    /**
     * Guards executeSyncMarkers. It stays set across the whole chain of SyncMarkersDownloadMarkers
     * requests, not just the first cloud call.
     */
    private boolean _executeSyncMarkersRunning = false;

    /**
     * The data provider listener may be null, as the static SyncMarkers overloads pass; only paths
     * that never touch _dataProviderListener work then, which are the update-list sync and the
     * static bulk sync.
     */
    public RecognitionDataProvider(Context context, CloudRecognitionInfo cloudInfo, IRecognitionDataProviderListener dataProviderListener, String deviceIdentifier) {
        this._context = context;
        this._dataProviderListener = dataProviderListener;
        this._cloudRecognitionService = new CloudRecognitionService(cloudInfo, deviceIdentifier, _context);
        this._localRecognitionService = new LocalRecognitionService(context);
        this._cachedMarker = null;
        this._deviceId = deviceIdentifier;
    }

    /**
     * Leaves every field at its default, so both services are null until assigned;
     * SetCloudRecognitionInfo can create the cloud service, but nothing here creates the local
     * one.
     */
    protected RecognitionDataProvider() {}

    /**
     * Reuses the existing cloud service when there is one, so requests already in flight keep
     * their service object. Otherwise it creates one from the stored device id and context.
     */
    public void SetCloudRecognitionInfo(CloudRecognitionInfo cloudInfo) {
        if (this._cloudRecognitionService != null) {
            this._cloudRecognitionService.SetCloudRecognitionInfo(cloudInfo);
        } else {
            this._cloudRecognitionService = new CloudRecognitionService(cloudInfo, this._deviceId, this._context);
        }
    }

    public boolean isFindMarkerRequestRunning() {
        return _findMarkerRequestRunning;
    }


    /**
     * The builder is read only when the request runs, which happens at once here. A second call
     * while a find is pending is dropped, and that caller never gets findMarkerCallback.
     */
    public void executeFindMarkerRequest(StringBuilder imageBase64) {

        if(_findMarkerRequestRunning==true) {
            return ;
        }
        _findMarkerRequestRunning = true;
        new FindMarkerRequest(imageBase64).execute();
    }

    private class FindMarkerRequest implements IDownloadCallback {
        private StringBuilder _imageBase64;

        FindMarkerRequest(StringBuilder imageBase64) {
            this._imageBase64 = imageBase64;
        }

        public void execute() {
            RecognitionDataProvider.this._cloudRecognitionService.findMarker(this._imageBase64.toString(), this);
        }
        /**
         * A successful response with a marker is saved at once, with masterMarker and forcesave
         * both true, so the descriptor goes to the native wrapper. The listener receives null for
         * a failed request or an empty result. The flag is cleared only after the callback
         * returns, so a find started from inside findMarkerCallback is rejected.
         */
        @Override
        public void onRensponse(CloudResponse cloudResponse) {

            com.bradavan.ar.recognition.data.models.Marker marker = null;
            if(cloudResponse.isSuccess()) {
                marker = (com.bradavan.ar.recognition.data.models.Marker) cloudResponse.getDataObject();
                if(marker!=null) {
                    RecognitionDataProvider.this.saveLocalMarker(marker, true, true);
                }
            }

            RecognitionDataProvider.this._dataProviderListener.findMarkerCallback(marker);
            RecognitionDataProvider.this._findMarkerRequestRunning = false;
        }
    }

    public boolean isFindSimilarMarkerRequestRunning() {
        return _findSimilarMarkerRequestRunning;
    }

    public void executeFindSimilarMarkerRequest(StringBuilder imageBase64) {

        if(_findSimilarMarkerRequestRunning==true) {
            return ;
        }

        _findSimilarMarkerRequestRunning=true;
        new FindSimilarMarkersRequest(imageBase64).execute();
    }

    private class FindSimilarMarkersRequest implements IDownloadCallback {
        private String _imageBase64;

        FindSimilarMarkersRequest(StringBuilder imageBase64) {
            this._imageBase64 = imageBase64.toString();
        }

        public void execute() {
            RecognitionDataProvider.this._cloudRecognitionService.findSimilarMarker(this._imageBase64, this);
        }

        /**
         * Unlike a find, the listener is called only on success with a non-null id array. A failed
         * request clears the flag without any callback, so callers cannot rely on hearing back.
         */
        @Override
        public void onRensponse(CloudResponse cloudResponse) {

            String[] markers = null;
            if(cloudResponse.isSuccess()) {
                markers = (String[]) cloudResponse.getDataObject();
                if(markers!=null) {
                    RecognitionDataProvider.this._dataProviderListener.findSimilarMarkerCallback(markers);
                }
            }
            RecognitionDataProvider.this._findSimilarMarkerRequestRunning=false;

        }
    }

    /**
     * getMarkerDescriptor is passed on to the cloud request. It also decides whether the returned
     * descriptor is written through saveLocalMarker or only the database row is updated.
     */
    public void executeGetMarker(String markerId, boolean getMarkerDescriptor) {
        if(_executeGetMarkerRequestRunning == true) {
            return;
        }
        _executeGetMarkerRequestRunning = true;
        new GetMarker(markerId, getMarkerDescriptor).execute();
    }

    private class GetMarker implements IDownloadCallback {

        private String _markerId;
        private boolean _getDescriptor;

        GetMarker(String markerId, boolean getDescriptor) {
            this._markerId = markerId;
            this._getDescriptor = getDescriptor;
        }

        /**
         * Resolution order: the cached marker first, then the local database, and the cloud last.
         * The cloud is asked only when a connection is reported and the marker is either missing
         * locally or flagged by needToSync.
         */
        public void execute() {

            if(RecognitionDataProvider.this._cachedMarker != null  && RecognitionDataProvider.this._cachedMarker.getMarkerId()==this._markerId) {
                RecognitionDataProvider.this._dataProviderListener.getMarkerCallback(RecognitionDataProvider.this._cachedMarker);
                RecognitionDataProvider.this._executeGetMarkerRequestRunning=false;
                return;
            }

            com.bradavan.ar.recognition.data.models.Marker marker = RecognitionDataProvider.this._localRecognitionService.getMarker(this._markerId);
            // Offline with no local copy, the else branch sets the cache to null and reports null.
            // A local marker that needs a sync is still returned as is when there is no
            // connection.
            if(RecognitionDataProvider.this._dataProviderListener.isConnectionAvailable(RecognitionDataProvider.this._context) &&
            (marker == null || marker.needToSync())) {
                RecognitionDataProvider.this._cloudRecognitionService.getMarker(this._markerId, this._getDescriptor, this);
            } else {
                //marker exists locally and needs no sync (or no connection), so return the local one
                RecognitionDataProvider.this._cachedMarker = marker;
                RecognitionDataProvider.this._dataProviderListener.getMarkerCallback(RecognitionDataProvider.this._cachedMarker);
                RecognitionDataProvider.this._executeGetMarkerRequestRunning = false;
            }
        }

        /**
         * The local copy is read again here because it decides between insert and update, and
         * which row to delete. If the request itself fails, the local copy read here is what gets
         * cached and returned, so a network error still yields any stored marker.
         */
        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            com.bradavan.ar.recognition.data.models.Marker marker = RecognitionDataProvider.this._localRecognitionService.getMarker(this._markerId);

            if(cloudResponse.isSuccess()) {
                com.bradavan.ar.recognition.data.models.Marker cloudMarker = (com.bradavan.ar.recognition.data.models.Marker) cloudResponse.getDataObject();
                // Only published markers are kept. With a descriptor requested, the full save
                // writes the descriptor file and the database row. Without one, only the row is
                // saved, passing marker!=null so an existing row is updated rather than inserted.
                if(cloudMarker != null && cloudMarker.isPublished()) {
                    if(this._getDescriptor) {
                        RecognitionDataProvider.this.saveLocalMarker(cloudMarker, true, true);
                    } else {
                        RecognitionDataProvider.this._localRecognitionService.saveMarker(cloudMarker, marker!=null);
                    }
                    marker = cloudMarker;
                } else {
                    //marker doesn't exist or is not published anymore... so deletes it
                    if(marker != null) {
                        //marker!=null existed locally in cache...
                        RecognitionDataProvider.this._localRecognitionService.deleteMarker(RecognitionDataProvider.this._context, marker.getMarkerId());
                    }
                    marker = null;
                }
            }
            RecognitionDataProvider.this._cachedMarker = marker;
            RecognitionDataProvider.this._dataProviderListener.getMarkerCallback(RecognitionDataProvider.this._cachedMarker);
            RecognitionDataProvider.this._executeGetMarkerRequestRunning=false;
        }
    }

    /**
     * isRecognitionManagerRunning is carried through the whole sync. It decides whether downloaded
     * descriptors go to the native wrapper or are decoded into .dat files.
     */
    public void executeSyncMarkers(boolean isRecognitionManagerRunning, ISyncMarkersCallback callback, INetworkInfoProvider networkInfoProvider) {
        if(_executeSyncMarkersRunning == true) {
            return;
        }
        _executeSyncMarkersRunning = true;
        new SyncMarkers(isRecognitionManagerRunning, callback, networkInfoProvider).execute();
    }

    /**
     * Builds a one-off provider with no data provider listener and starts a full sync on it. The
     * IRecognitionListener is passed where an INetworkInfoProvider is expected, which compiles
     * only because it is a subtype, and it supplies the connectivity check.
     */
    public static void SyncMarkers(Context context, CloudRecognitionInfo cloudInfo, ISyncMarkersCallback callback, IRecognitionListener listener) throws Exception {
        RecognitionDataProvider dataP = new RecognitionDataProvider(context, cloudInfo, null, RecognitionManager.getDeviceId(context));
        context.getAssets();
        dataP.executeSyncMarkers(false, callback, listener);
    }

    private class SyncMarkers implements IDownloadCallback {
        private boolean _isRecognitionManagerRunning;
        private ISyncMarkersCallback _listener;
        private INetworkInfoProvider _networkInfoProvider;

        SyncMarkers(boolean isRecognitionManagerRunning, ISyncMarkersCallback callback, INetworkInfoProvider networkInfoProvider) {
            this._isRecognitionManagerRunning = isRecognitionManagerRunning;
            this._listener = callback;
            this._networkInfoProvider = networkInfoProvider;
        }

        /**
         * Runs three gates in order: a native licence check against the app assets, the
         * connectivity check, and then the request for the server's update list. Each early exit
         * reports an error to the optional callback and clears the busy flag, because no response
         * will arrive to clear it.
         */
        public void execute() {
            try {
                boolean validLicence = ARNativeWrapper.CheckLicense(RecognitionDataProvider.this._context.getAssets());
                if(!validLicence) {
                    if(_listener!=null) {
                        _listener.onSyncMarkersError("SyncLocalMarkers: licence not valid!");
                    }
                    RecognitionDataProvider.this._executeSyncMarkersRunning = false;
                    return;
                }

                if(!_networkInfoProvider.isConnectionAvailable(RecognitionDataProvider.this._context)) {
                    if(_listener!=null) {
                        _listener.onSyncMarkersError("SyncLocalMarkers: Connection not available!");
                    }
                    RecognitionDataProvider.this._executeSyncMarkersRunning = false;
                    return;
                }

                RecognitionDataProvider.this._cloudRecognitionService.getMarkerUpdateInfo(this);
            } catch(Exception ex) {
                    // The message sent to the listener is the exception message followed directly
                    // by the full printed stack trace.
                    final Writer sw = new StringWriter();
                    final PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    String res = ex.getMessage() + sw.toString();
                    if (_listener != null) {
                        _listener.onSyncMarkersError(res);
                    }
                    RecognitionDataProvider.this._executeSyncMarkersRunning=false;

            }
        }

        /**
         * Unlike the other callbacks, this one tolerates a null response and treats it as an
         * error.
         */
        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            if(cloudResponse==null) {
                if(_listener!=null) {
                    _listener.onSyncMarkersError("getMarkerUpdateInfo error cloudResponse is null");
                }
                RecognitionDataProvider.this._executeSyncMarkersRunning=false;
            } else {
                if (cloudResponse.isSuccess()) {
                    com.bradavan.ar.recognition.data.models.MarkerUpdateInfo[] updates = (com.bradavan.ar.recognition.data.models.MarkerUpdateInfo[]) cloudResponse.getDataObject();
                    // Obsolete local data is removed before the comparison, so the markers it
                    // removes are then seen as missing and re-downloaded if the server still lists
                    // them.
                    LocalRecognitionService.deleteObsoleteLocalData(RecognitionDataProvider.this._context, true, this._isRecognitionManagerRunning);
                    List<String> markersToDownload = new ArrayList<>();
                    //check markers to sync
                    for (int i = 0; i < updates.length; i++) {
                        com.bradavan.ar.recognition.data.models.Marker marker = RecognitionDataProvider.this._localRecognitionService.getMarker(updates[i].getMarkerId());
                        // A listed marker is downloaded when it has no local row, when its local
                        // update date is strictly before the server's, or when its .dat file is
                        // absent. For example, local 10:00 against server 10:05 triggers a
                        // download, while equal dates download only if the file is gone.
                        if (marker != null) {
                            //marker exists locally, so download it only if the local update date is before the server one or its data file is missing
                            if (marker.getUpdateDate().before(updates[i].getUpdateDate())) {
                                markersToDownload.add(updates[i].getMarkerId());
                            } else {
                                String filePath = RecognitionManager.getAppDataPath(RecognitionDataProvider.this._context) + "markers/" + updates[i].getMarkerId() + ".dat";
                                File dataFile = new File(filePath);
                                if (!dataFile.exists()) {
                                    markersToDownload.add(updates[i].getMarkerId());
                                }
                            }
                        } else {
                            markersToDownload.add(updates[i].getMarkerId());
                        }
                    }
                    //check markers to delete
                    List<String> markers = RecognitionDataProvider.this._localRecognitionService.getLocalMarkers();
                    // Every local marker whose id does not appear in the server list is deleted.
                    // compareTo returning 0 means the two strings are equal. The nested scan costs
                    // local count times update count.
                    for (int i = 0; i < markers.size(); i++) {
                        boolean found = false;
                        for (int j = 0; j < updates.length; j++) {
                            if (updates[j].getMarkerId().compareTo(markers.get(i)) == 0) {
                                found = true;
                            }
                        }
                        if (!found) {
                            //local marker is no longer listed by the server, so delete it
                            RecognitionDataProvider.this._localRecognitionService.deleteMarker(RecognitionDataProvider.this._context, markers.get(i));
                        }
                    }
                    // The chain starts at index 0 with the list size as the total. With nothing to
                    // download the sync finishes here, clearing the flag after the success
                    // callback.
                    if (markersToDownload.size() > 0) {
                        new SyncMarkersDownloadMarkers(this._isRecognitionManagerRunning, _listener, markersToDownload, 0, markersToDownload.size()).execute();
                    } else {
                        if (_listener != null) {
                            _listener.onSyncMarkersSuccess();
                        }
                        RecognitionDataProvider.this._executeSyncMarkersRunning = false;
                    }
                } else {
                    if (_listener != null) {
                        _listener.onSyncMarkersError("getMarkerUpdateInfo error " + cloudResponse.getErrorMessage());
                    }
                    RecognitionDataProvider.this._executeSyncMarkersRunning = false;
                }
            }
        }
    }

    /**
     * Handles one marker id per instance. Its response saves that marker, reports progress, and
     * then builds a new instance for the next index, so downloads run strictly one after another.
     */
    private class SyncMarkersDownloadMarkers implements IDownloadCallback {

        private int _operationIndex;
        private int _operationsCount;
        private List<String> _markersIds;
        private boolean _isRecognitionManagerRunning;
        private ISyncMarkersCallback _listener;

        SyncMarkersDownloadMarkers(boolean isRecognitionManagerRunning, ISyncMarkersCallback listener, List<String> markersIds, int operationIndex, int operationsCount) {
            this._isRecognitionManagerRunning = isRecognitionManagerRunning;
            this._listener = listener;
            this._operationsCount = operationsCount;
            this._markersIds = markersIds;
            this._operationIndex = operationIndex;
        }

        public void execute() {
            RecognitionDataProvider.this._cloudRecognitionService.getMarker(_markersIds.get(_operationIndex), true, this);
        }

        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            // A failed download is reported for that id, but the chain carries on to the next
            // marker and the sync still ends with onSyncMarkersSuccess.
            if (cloudResponse.isSuccess()) {
                com.bradavan.ar.recognition.data.models.Marker cloudMarker = (com.bradavan.ar.recognition.data.models.Marker) cloudResponse.getDataObject();
                saveLocalMarker(cloudMarker, this._isRecognitionManagerRunning, true);
            } else {
                if(_listener!=null) {
                    _listener.onSyncMarkerDownloadError(this._markersIds.get(_operationIndex), cloudResponse.getErrorMessage());
                }
            }

            // Progress uses the index before it is incremented, so four markers report 0, 25, 50
            // and 75 percent. Completion is signalled by onSyncMarkersSuccess, not by a 100
            // percent update.
            float percentComplete = ((float)_operationIndex / (float)this._operationsCount) * 100;


            if(_listener!=null) {
                _listener.onSyncMarkersProgress(percentComplete);
            }


            ++_operationIndex;

            if(this._operationIndex<this._markersIds.size()) {
                new SyncMarkersDownloadMarkers(this._isRecognitionManagerRunning, this._listener, this._markersIds, this._operationIndex, this._operationsCount).execute();
            } else {
                // Here the flag is cleared before the success callback, so the listener may start
                // another sync from inside it.
                RecognitionDataProvider.this._executeSyncMarkersRunning = false;
                if(_listener!=null) {
                    _listener.onSyncMarkersSuccess();
                }
            }
        }
    }

    /**
     * Syncs a single marker with no busy flag, so concurrent calls each send their own request.
     * Whether the descriptor goes to the native wrapper depends on
     * RecognitionManager.NativeWrapperInitialized at the moment the response arrives.
     */
    private class SyncMarker implements IDownloadCallback {
        private String _markerId;
        private ISyncMarkerCallback _syncMarkerCallback;

        SyncMarker(String markerId, ISyncMarkerCallback callback) {
            this._markerId = markerId;
            this._syncMarkerCallback = callback;
        }

        public void execute() {
            if(RecognitionDataProvider.this._dataProviderListener.isConnectionAvailable(RecognitionDataProvider.this._context)) {
                RecognitionDataProvider.this._cloudRecognitionService.getMarker(this._markerId, true, this);
            } else {
                this._syncMarkerCallback.onSyncMarkerError("SyncMarker Error: Connection not available!");
            }
        }

        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            if(cloudResponse.isSuccess()) {
                com.bradavan.ar.recognition.data.models.Marker cloudMarker = (com.bradavan.ar.recognition.data.models.Marker) cloudResponse.getDataObject();
                if(cloudMarker != null) {
                    RecognitionDataProvider.this.saveLocalMarker(cloudMarker, RecognitionManager.NativeWrapperInitialized, true);
                    this._syncMarkerCallback.onSyncMarkerSuccess(cloudMarker);
                } else {
                    this._syncMarkerCallback.onSyncMarkerError("SyncMarker Error: Response dont't have a marker!");
                }
            } else {
                this._syncMarkerCallback.onSyncMarkerError("SyncMarker Error: " + cloudResponse.getErrorMessage());
            }
        }
    }

    /**
     * Static variant of the chained download used by the static SyncMarkers overloads. The
     * provider is passed in explicitly, and no busy flag is involved at any step.
     */
    private static class SyncMarkersProcessMarkers implements IDownloadCallback {

        private int _operationIndex;
        private int _operationsCount;
        private List<String> _markersIds;
        private boolean _isRecognitionManagerRunning;
        private IMarkerProgressListener _listener;

        private RecognitionDataProvider _dataP;

        SyncMarkersProcessMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener, List<String> markersIds, int operationIndex, int operationsCount, RecognitionDataProvider dataP) {
            this._isRecognitionManagerRunning = isRecognitionManagerRunning;
            this._listener = listener;
            this._operationsCount = operationsCount;
            this._markersIds = markersIds;
            this._operationIndex = operationIndex;
            this._dataP = dataP;
        }

        public void execute() {
            //download marker and save
            this._dataP._cloudRecognitionService.getMarker(_markersIds.get(_operationIndex), true, this);
        }

        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            com.bradavan.ar.recognition.data.models.Marker cloudMarker=null;
            if (cloudResponse.isSuccess()) {
                cloudMarker = (com.bradavan.ar.recognition.data.models.Marker) cloudResponse.getDataObject();
                this._dataP.saveLocalMarker(cloudMarker, _isRecognitionManagerRunning, true);
            } else {
                // The Ref starts at false and the listener may set Value to true to stop. On a
                // stop, onComplete(false) is sent and no further marker is requested. Left false,
                // the failed marker is skipped and progress is reported with a null marker.
                IMarkerProgressListener.Ref internalStop = new IMarkerProgressListener.Ref<Boolean>(false);
                if(_listener!=null) {
                    _listener.onProgressError(cloudResponse.getErrorMessage(), internalStop);
                }
                if((Boolean) internalStop.Value) {
                    if(_listener!=null) {
                        _listener.onComplete(false, "[syncLocalMarkers] downloadMarkerError: cancelled execution of download task!");
                    }
                    return;
                }
            }

            // Progress uses the pre-increment index over the total count, as in the other chains.
            // When the list runs out, onComplete(true) is sent only if a listener exists.
            double percentComplete = ((double) _operationIndex / (double) this._operationsCount) * 100;

            if(_listener!=null) {
                _listener.onProgressChange(percentComplete, cloudMarker);
            }

            ++_operationIndex;

            if(this._operationIndex<this._markersIds.size()) {
                new SyncMarkersProcessMarkers(this._isRecognitionManagerRunning, this._listener, this._markersIds, this._operationIndex, this._operationsCount, this._dataP).execute();
            } else if(_listener!=null) {
                _listener.onComplete(true, null);
            }
        }
    }

    /**
     * Starts the sync that sends the server the local marker state and lets the server decide what
     * to delete, update and download.
     */
    public void executeSyncLocalMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener) {
        if(_executeSyncLocalMarkersRunning == true) {
            return;
        }
        _executeSyncLocalMarkersRunning = true;
        new SyncLocalMarkers(isRecognitionManagerRunning, listener).execute();
    }

    private class SyncLocalMarkers implements IDownloadCallback {
        private boolean _isRecognitionManagerRunning;
        private IMarkerProgressListener _listener;

        SyncLocalMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener) {
            this._isRecognitionManagerRunning = isRecognitionManagerRunning;
            this._listener = listener;
        }

        public void execute() {
            try {
                //first of all delete old data
                LocalRecognitionService.deleteObsoleteLocalData(RecognitionDataProvider.this._context, true, false);
                if(!RecognitionDataProvider.this._dataProviderListener.isConnectionAvailable(RecognitionDataProvider.this._context)) {
                    if(_listener!=null) {
                        _listener.onComplete(false, "SyncLocalMarkers: Connection not available!");
                    }
                    RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
                    return;
                }
                HashMap<String,com.bradavan.ar.recognition.data.models.MarkerSyncRequestData> localMarkers = RecognitionDataProvider.this._localRecognitionService.getMarkersSyncRequestData();
                // The server may return at most the cache size plus the number of sync-request
                // entries, minus the local marker count. For example, a cache size of 50 with 10
                // entries and 55 local markers gives 5. A result clamped to 0 aborts with "Too
                // many markers to sync!".
                int maxResponseCount = RecognitionManager.MarkerCacheSize + localMarkers.size() - RecognitionDataProvider.this._localRecognitionService.getLocalMarkersCount();
                maxResponseCount = Math.max(maxResponseCount, 0);
                if(maxResponseCount==0) {
                    if(_listener!=null) {
                        _listener.onComplete(false, "SyncLocalMarkers: Too many markers to sync!");
                    }
                    RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
                    return;
                }
                RecognitionDataProvider.this._cloudRecognitionService.getMarkersToSync(localMarkers, maxResponseCount, this);
            } catch(Exception ex) {
                final Writer sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String res = ex.getMessage() + sw.toString();
                if(_listener!=null) {
                    _listener.onComplete(false, res);
                }
                RecognitionDataProvider.this._executeSyncLocalMarkersRunning=false;
            }
        }

        @Override
        public void onRensponse(CloudResponse cloudResponse) {

            List<String> markers = new ArrayList<String>();

            if (cloudResponse.isSuccess()) {

                com.bradavan.ar.recognition.data.models.MarkerSyncResponse response = (com.bradavan.ar.recognition.data.models.MarkerSyncResponse) cloudResponse.getDataObject();
                // The progress denominator counts updates plus downloads. Both arrays are
                // dereferenced here, before the null checks below.
                int totalCount = response.getMarkersToDownload().length + response.getMarkersToUpdate().length;

                //then delete markers
                RecognitionDataProvider.this._localRecognitionService.deleteMarkers(RecognitionDataProvider.this._context, response.getMarkersToDelete(), this._isRecognitionManagerRunning);

                if(response.getMarkersToUpdate()!=null) {
                    for (int i = 0; i < response.getMarkersToUpdate().length; i++) {
                        markers.add(response.getMarkersToUpdate()[i]);
                    }
                }

                if(response.getMarkersToDownload()!=null) {
                    for (int i = 0; i < response.getMarkersToDownload().length; i++) {
                        markers.add(response.getMarkersToDownload()[i]);
                    }
                }

                // An empty work list completes successfully straight away. Otherwise one download
                // per id runs in sequence.
                if(markers.size()>0) {
                    new SyncLocalMarkersProcessMarkers(this._isRecognitionManagerRunning, this._listener, markers, 0, totalCount).execute();
                } else {
                    if(_listener!=null) {
                        _listener.onComplete(true, null);
                    }
                    RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
                }


            } else {
                if(_listener!=null) {
                    _listener.onComplete(false, cloudResponse.getErrorMessage());
                }
                RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
            }
        }
    }

    /**
     * Same chained download as SyncMarkersDownloadMarkers, but with the listener's stop option.
     * Every terminal path, stop or end of list, clears _executeSyncLocalMarkersRunning after
     * notifying the listener.
     */
    private class SyncLocalMarkersProcessMarkers implements IDownloadCallback {

        private int _operationIndex;
        private int _operationsCount;
        private List<String> _markersIds;
        private boolean _isRecognitionManagerRunning;
        private IMarkerProgressListener _listener;

        SyncLocalMarkersProcessMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener, List<String> markersIds, int operationIndex, int operationsCount) {
            this._isRecognitionManagerRunning = isRecognitionManagerRunning;
            this._listener = listener;
            this._operationsCount = operationsCount;
            this._markersIds = markersIds;
            this._operationIndex = operationIndex;
        }

        public void execute() {
            //download marker and save
            RecognitionDataProvider.this._cloudRecognitionService.getMarker(_markersIds.get(_operationIndex), true, this);
        }

        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            com.bradavan.ar.recognition.data.models.Marker cloudMarker=null;
            if (cloudResponse.isSuccess()) {
                cloudMarker = (com.bradavan.ar.recognition.data.models.Marker) cloudResponse.getDataObject();
                RecognitionDataProvider.this.saveLocalMarker(cloudMarker, _isRecognitionManagerRunning, true);

            } else {
                IMarkerProgressListener.Ref internalStop = new IMarkerProgressListener.Ref<Boolean>(false);
                if(_listener!=null) {
                    _listener.onProgressError(cloudResponse.getErrorMessage(), internalStop);
                }
                if((Boolean) internalStop.Value) {
                    if(_listener!=null) {
                        _listener.onComplete(false, "[syncLocalMarkers] downloadMarkerError: cancelled execution of download task!");
                    }
                    RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
                    return;
                }
            }

            double percentComplete = ((double) _operationIndex / (double) this._operationsCount) * 100;

            if(_listener!=null) {
                _listener.onProgressChange(percentComplete, cloudMarker);
            }

            ++_operationIndex;

            if(this._operationIndex<this._markersIds.size()) {
                new SyncLocalMarkersProcessMarkers(this._isRecognitionManagerRunning, this._listener, this._markersIds, this._operationIndex, this._operationsCount).execute();
            } else {
                if(_listener!=null) {
                    _listener.onComplete(true, null);
                }
                RecognitionDataProvider.this._executeSyncLocalMarkersRunning = false;
            }
        }
    }

    /**
     * Creates the markers folder if needed, deletes any old file and writes the bytes without
     * appending. Write errors are only printed, so the caller is never told the file is missing.
     */
    public static void saveLocalMarkerFile(Context context, String markerId, byte[] markerDescriptor) {
        String filename = markerId + ".dat";
        String folderPath = RecognitionManager.getAppDataPath(context) + "markers";
        File dir = new File(folderPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File markerDat = new File(folderPath + "/" + filename);
        if (markerDat.exists()) markerDat.delete();
        try (FileOutputStream out = new FileOutputStream(markerDat, false)) {
            out.write(markerDescriptor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * forcesave false skips the marker entirely when its .dat file already exists. That check uses
     * the file path even when masterMarker sends the descriptor to the native wrapper instead. The
     * native call receives the Base64 text as stored, while the file path writes the decoded
     * bytes.
     */
    public void saveLocalMarker(final com.bradavan.ar.recognition.data.models.Marker cloudMarker, boolean masterMarker, boolean forcesave) {

        String filepath = RecognitionManager.getAppDataPath(this._context) + "markers/"+ cloudMarker.getMarkerId() + ".dat";
        File file = new File(filepath);

        if(!forcesave && file.exists()) {
            return;
        }

        if(masterMarker) {
            ARNativeWrapper.SaveLocalMarker(cloudMarker.getMarkerId(), cloudMarker.getMarkerDescriptor());
        } else {
            byte[] markerDescriptor = Base64.decode(cloudMarker.getMarkerDescriptor(), Base64.NO_WRAP);
            saveLocalMarkerFile(_context, cloudMarker.getMarkerId(), markerDescriptor);
        }

        // run() is called directly, so the database save happens on the current thread before this
        // method returns. An existing row is updated and a missing one inserted.
        Runnable myRunnable = new Runnable(){
            public void run(){
                com.bradavan.ar.recognition.data.models.Marker localMarker=RecognitionDataProvider.this._localRecognitionService.getMarker(cloudMarker.getMarkerId());
                RecognitionDataProvider.this._localRecognitionService.saveMarker(cloudMarker,localMarker!=null);
            }
        };
        myRunnable.run();
    }

    /**
     * Each asset under "markers" is read whole as JSON, turned into a marker by the cloud service
     * parser and saved with forcesave false, so markers already on disk are kept. One unreadable
     * or malformed asset ends the loop for all the assets after it, since the try wraps the whole
     * loop.
     */
    public void loadLocalMarkersOnStartup(boolean isRecognitionManagerRunning) {

        AssetManager assetManager = this._context.getAssets();

        File sdCardDir = Environment.getExternalStorageDirectory();
        File androidFolder = new File(sdCardDir.toString(), "/Android/data");
        File appFolder = new File(androidFolder, this._context.getPackageName());
        File markersFolder = new File(appFolder, "markers");
        appFolder.mkdirs();
        markersFolder.mkdirs();
        String[] files;
        try {
            files = assetManager.list("markers");

            for (int i = 0, max = files.length; i < max; i++) {
                InputStream ims = null;
                ims = assetManager.open("markers/" + files[i]);

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = ims.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                ims.close();
                // Converts the bytes with the platform default charset before JSON parsing.
                String jsonStr = buffer.toString();
                JSONObject json =new JSONObject(jsonStr);
                com.bradavan.ar.recognition.data.models.Marker marker = this._cloudRecognitionService.getMarkerFromJSON(json);
                this.saveLocalMarker(marker, isRecognitionManagerRunning, false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every asset under "markers3D" byte for byte into the external folder and replaces
     * existing files on every call. A failed write skips only that file, but a read or list
     * failure stops the rest.
     */
    public void loadLocalMarkers3DOnStartup(boolean isRecognitionManagerRunning) {

        AssetManager assetManager = this._context.getAssets();

        File sdCardDir = Environment.getExternalStorageDirectory();
        File androidFolder = new File(sdCardDir.toString(), "/Android/data");
        File appFolder = new File(androidFolder, this._context.getPackageName());
        File modelsFolder = new File(appFolder, "markers3D");
        appFolder.mkdirs();
        modelsFolder.mkdirs();
        String[] files;
        try {
            files = assetManager.list("markers3D");

            for (int i = 0, max = files.length; i < max; i++) {
                InputStream ims = null;
                ims = assetManager.open("markers3D/" + files[i]);

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = ims.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                ims.close();
                byte[] markerDescriptor = buffer.toByteArray();
                String folderPath = modelsFolder + "/";
                String filename = files[i];
                File currentRepFile = new File(folderPath + filename);
                if(currentRepFile.exists()) {
                    currentRepFile.delete();
                }
                try (FileOutputStream currentRepdst = new FileOutputStream(currentRepFile, false)) {
                    currentRepdst.write(markerDescriptor);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same copy as the 3D loader, for assets under "markers_dataset" into their own external
     * folder.
     */
    public void loadLocalMarkerDatabaseOnStartup(boolean isRecognitionManagerRunning) {
        AssetManager assetManager = this._context.getAssets();

        File sdCardDir = Environment.getExternalStorageDirectory();
        File androidFolder = new File(sdCardDir.toString(), "/Android/data");
        File appFolder = new File(androidFolder, this._context.getPackageName());
        File datasetFolder = new File(appFolder, "markers_dataset");
        appFolder.mkdirs();
        datasetFolder.mkdirs();
        String[] files;
        try {
            files = assetManager.list("markers_dataset");

            for (int i = 0, max = files.length; i < max; i++) {
                InputStream ims = null;
                ims = assetManager.open("markers_dataset/" + files[i]);

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = ims.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                ims.close();
                byte[] markerDescriptor = buffer.toByteArray();
                String folderPath = datasetFolder + "/";
                String filename = files[i];
                File currentRepFile = new File(folderPath + filename);
                if(currentRepFile.exists()) {
                    currentRepFile.delete();
                }
                try (FileOutputStream currentRepdst = new FileOutputStream(currentRepFile, false)) {
                    currentRepdst.write(markerDescriptor);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes how many markers exceed the cache size, clamped at zero, and passes markerId with
     * that count to the local service. For example, 53 local markers with a cache size of 50 asks
     * for 3 of the oldest to be deleted.
     */
    public void checkLocalMarkerCache(String markerId, boolean isRecognitionManagerRunning, Context context) {
        int markersOverCacheLimit = Math.max(this._localRecognitionService.getLocalMarkersCount() - RecognitionManager.MarkerCacheSize, 0);
        this._localRecognitionService.deleteOldestMarkers(markersOverCacheLimit, markerId, isRecognitionManagerRunning, context);
    }

    /**
     * Uses a cloud configuration built from an empty string array.
     */
    public static void SyncMarkers(Context context, String[] markerIds, String[] markerIdsToDelete, IMarkerProgressListener listener) throws Exception {
        CloudRecognitionInfo cloudInfo = new CloudRecognitionInfo(new String[] {});
        SyncMarkers(context, markerIds, markerIdsToDelete, cloudInfo, listener);
    }

    /**
     * Deletes the given ids first and then downloads the rest one after another on a throwaway
     * provider. markerIds must hold at least one id, because the first request reads index 0.
     */
    public static void SyncMarkers(Context context, String[] markerIds, String[] markerIdsToDelete, CloudRecognitionInfo cloudInfo, IMarkerProgressListener listener) throws Exception {

        RecognitionDataProvider dataP = new RecognitionDataProvider(context, cloudInfo, null, RecognitionManager.getDeviceId(context));
        AssetManager assetManager=context.getAssets();
        boolean validLicence = ARNativeWrapper.CheckLicense(assetManager);

        //first of all delete markers
        dataP._localRecognitionService.deleteMarkers(context, markerIdsToDelete, false);

        int totalCount = markerIds.length;

        List<String> markers = new ArrayList<String>();

        for (int i = 0; i < markerIds.length; i++) {
            markers.add(markerIds[i]);
        }

        new SyncMarkersProcessMarkers(false, listener, markers, 0, totalCount, dataP).execute();
    }

    /**
     * No busy flag here, so every call sends a request, and connectivity is checked through the
     * data provider listener.
     */
    public void executeSyncMarker(String markerId, ISyncMarkerCallback callback) {
        List<String> markers = new ArrayList<String>();
        markers.add(markerId);
        new SyncMarker(markerId, callback).execute();
    }

    /**
     * Asks the server for calibration data for the device's Build.MODEL, one request at a time.
     */
    public void executeGetCameraParamFromServer() {
        if(_executeGetCameraParamFromServer == true) {
            return;
        }
        _executeGetCameraParamFromServer = true;
        new GetCameraParamFromServer().execute();
    }

    private class GetCameraParamFromServer implements IDownloadCallback {

        public void execute() {
            String android_model = Build.MODEL;
            RecognitionDataProvider.this._cloudRecognitionService.getCalibrationData(android_model, this);
        }
        @Override
        public void onRensponse(CloudResponse cloudResponse) {

            // All four values stay at -1 unless the response decodes to exactly 20 bytes, which
            // the native wrapper decrypts into four floats. The listener therefore always receives
            // four values, with -1 meaning none were obtained.
            double[] camParam = { -1.0d, -1.0d, -1.0d, -1.0d };

            if(cloudResponse.isSuccess()) {
                JSONObject camParamEnc = (JSONObject)cloudResponse.getDataObject();
                try{
                    byte[] encValues =  Base64.decode(camParamEnc.getString("data"), Base64.NO_WRAP);
                    if(encValues.length == 20) {
                        float[] camParamF = new float[4];
                        ARNativeWrapper.DecryptCalibParams(encValues, camParamF);
                        camParam[0] = camParamF[0];
                        camParam[1] = camParamF[1];
                        camParam[2] = camParamF[2];
                        camParam[3] = camParamF[3];
                    }
                }catch (JSONException e) {
                    Log.e("GetCameraParams", "exception: " + e.getStackTrace().toString());
                }
            } else {
                Log.e("GetCameraParams", "device not calibrated");
            }
            // The flag is cleared before the callback, so the listener can request again from
            // inside it.
            RecognitionDataProvider.this._executeGetCameraParamFromServer = false;
            RecognitionDataProvider.this._dataProviderListener.getCameraParamCallback(camParam);
        }
    }

    /**
     * Always asks for the model file to be downloaded as well as its record, using the provider's
     * own context.
     */
    public void executeGetDeepModel(String modelCode, IProgressListener modelDownloadProgressListener) {
        if(_executeGetDeepModelRequestRunning) return;
        _executeGetDeepModelRequestRunning = true;
        new GetDeepModel(_context,modelCode,true,modelDownloadProgressListener).execute();
    }
    /**
     * Only one model download at a time; a call during a download returns with no listener
     * callback.
     */
    public void executeDownloadDeepModel(Context context, final DeepModel cloudModel, final boolean replace, final String url, final int model_id, final String model_code, final String serverHash, final IProgressListener modelDownloadProgressListener) {
        if(_executeDownloadDeepModelRequestRunning) return;
        _executeDownloadDeepModelRequestRunning = true;
        new DownloadDeepModel(context,cloudModel,replace,url,model_id,model_code,serverHash,modelDownloadProgressListener).execute();
    }

    private class DownloadDeepModel implements IDownloadManagerCallback {
        private String _url;
        private int _model_id;
        private String _model_code;
        private String _server_hash;
        private IProgressListener _modelDownloadProgressListener;
        private DeepModel _cloudModel;
        private boolean _replace;
        private Context _context;

        DownloadDeepModel(Context context, final DeepModel cloudModel, final boolean replace, final String url, final int model_id, final String model_code, final String serverHash, final IProgressListener modelDownloadProgressListener) {
            this._url = url;
            this._model_id = model_id;
            this._model_code = model_code;
            this._server_hash = serverHash;
            this._modelDownloadProgressListener = modelDownloadProgressListener;
            this._cloudModel = cloudModel;
            this._replace = replace;
            this._context = context;
        }

        /**
         * Builds the target path and URL. A malformed URL reports onError and clears the flag,
         * because no download will call back. URLs containing "gettype=download" get the signed
         * request headers from the cloud service.
         */
        public void execute() {

            String path = RecognitionManager.getAppDataPath(_context) + "deepModels/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            URL urlService=null;
            try {
                urlService = new URL(_url);
            } catch (Exception e) {
                Log.w("downloadMediaFile", "url error: "+ _url +" error:" + e.getMessage());
                _modelDownloadProgressListener.onError(_model_id, _model_code, e.getMessage());
                RecognitionDataProvider.this._executeDownloadDeepModelRequestRunning = false;
                return;
            }

            String local_path = path + _model_code + ".tflite";

            DownloadRequestInfo dloadInfo = new DownloadRequestInfo(urlService, null, DownloadRequestInfo.DownloadFileMode.WriteTempFile, local_path);
            if(urlService.toString().contains("gettype=download")) {
                HashMap<String, String> headers = CloudRecognitionService.getRequestHeaders(urlService, "GET", "");
                dloadInfo.setHeaders(headers);
            }
            try {
                DownloadTask downloadTask = new DownloadTask(_context, local_path, dloadInfo, this);
                downloadTask.execute();
            } catch(Exception ex) {
                Log.w("downloadMediaFile", "download error:" + ex.getMessage());
                File f = new File(local_path);
                if(f.exists()) {
                    f.delete();
                }
                _modelDownloadProgressListener.onError(_model_id, _model_code, ex.getMessage());
                RecognitionDataProvider.this._executeDownloadDeepModelRequestRunning = false;
            }
        }

        /**
         * A null responseInfo counts as success. A failed response deletes the partial file and
         * reports the inner exception's message.
         */
        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {

            if(responseInfo!= null)
            {
                if (!responseInfo.isSuccess()) {
                    String path = RecognitionManager.getAppDataPath(_context) + "deepModels/";
                    String local_path = path + _model_code + ".tflite";
                    File f = new File(local_path);
                    if(f.exists()) {
                        f.delete();
                    }
                    RecognitionDataProvider.this._executeDownloadDeepModelRequestRunning = false;
                    _modelDownloadProgressListener.onError(_model_id, _model_code, responseInfo.getInnerException().getMessage());
                    return;
                }
            }

            RecognitionDataProvider.this._executeDownloadDeepModelRequestRunning = false;

            // Setting the local hash equal to the server hash is what lets a later GetDeepModel
            // treat the file as current. The model row is saved, with replace deciding between
            // update and insert, before onDownloadComplete.
            _cloudModel.setDownloadDate(new Date());
            _cloudModel.setLocalHash(_cloudModel.getServerHash());
            RecognitionDataProvider.this._localRecognitionService.saveDeepModel(_cloudModel, this._replace);
            _modelDownloadProgressListener.onDownloadComplete(this._model_id, this._model_code);

        }

        /**
         * Transport failure: removes the partial file, reports the error and clears the flag.
         */
        @Override
        public void onError(Exception e) {

            String path = RecognitionManager.getAppDataPath(_context) + "deepModels/";
            String local_path = path + _model_code + ".tflite";
            Log.w("downloadMediaFile", "download error:" + e.getMessage());
            File f = new File(local_path);
            if(f.exists()) {
                f.delete();
            }
            _modelDownloadProgressListener.onError(_model_id, _model_code, e.getMessage());
            RecognitionDataProvider.this._executeDownloadDeepModelRequestRunning = false;
        }

        @Override
        public void onProgress(int progress) {
            _modelDownloadProgressListener.onProgressUpdate(progress, _model_id, _model_code);
        }
    }


    /**
     * Reads the model record from local storage only, with no cloud request.
     */
    public DeepModel getDeepRecognitionModelData(String modelCode) {
        return this._localRecognitionService.getDeepModel(modelCode);
    }

    private class GetDeepModel implements IDownloadCallback {
        private String _modelCode;
        private boolean _download_file;
        private IProgressListener _modelDownloadProgressListener;
        private Context _context;

        GetDeepModel(Context context, String modelCode, boolean download_file, IProgressListener modelDownloadProgressListener) {
            this._modelCode = modelCode;
            this._download_file = download_file;
            this._modelDownloadProgressListener = modelDownloadProgressListener;
            this._context = context;
        }

        /**
         * While connected, the cloud is asked even when a local model file exists, so the server
         * hash can be compared. Offline, the local model is reported only when both its record and
         * its file exist, and otherwise an error with id 0 is reported.
         */
        public void execute() {
            if(RecognitionDataProvider.this._cachedDeepModel != null  && RecognitionDataProvider.this._cachedDeepModel.getCode()==this._modelCode) {
                this._modelDownloadProgressListener.onDownloadComplete(RecognitionDataProvider.this._cachedDeepModel.getId(), RecognitionDataProvider.this._cachedDeepModel.getCode());
                RecognitionDataProvider.this._executeGetDeepModelRequestRunning=false;
                return;
            }
            DeepModel localDeepModel = RecognitionDataProvider.this._localRecognitionService.getDeepModel(this._modelCode);

            String path = RecognitionManager.getAppDataPath(_context) + "deepModels/";
            String model_path = path + _modelCode + ".tflite";

            File file = new File(model_path);
            boolean fileExistsAndDownloaded = file.exists();

            if(RecognitionDataProvider.this._dataProviderListener.isConnectionAvailable(_context)) {
                RecognitionDataProvider.this._cloudRecognitionService.getDeepModel(this._modelCode, this);
            } else if(fileExistsAndDownloaded && localDeepModel != null) {
                RecognitionDataProvider.this._executeGetDeepModelRequestRunning=false;
                this._modelDownloadProgressListener.onDownloadComplete(localDeepModel.getId(), localDeepModel.getCode());
            } else {
                RecognitionDataProvider.this._executeGetDeepModelRequestRunning=false;
                this._modelDownloadProgressListener.onError(0, this._modelCode, "Connection NOT available");
            }
        }

        @Override
        public void onRensponse(CloudResponse cloudResponse) {

            DeepModel localDeepModel = RecognitionDataProvider.this._localRecognitionService.getDeepModel(this._modelCode);

            String path = RecognitionManager.getAppDataPath(_context) + "deepModels/";
            String model_path = path + _modelCode + ".tflite";

            File file = new File(model_path);
            boolean fileExistsAndDownloaded = file.exists();

            DeepModel cloudModel = null;

            if(cloudResponse.isSuccess()) {
                cloudModel = (DeepModel) cloudResponse.getDataObject();
                // A download or save happens when there is no local record, the server hash
                // differs from the local hash, or the file is missing. For example, local hash "a"
                // against server "b" downloads with replace true. executeDownloadDeepModel ignores
                // the call if another download is running, and then no callback follows.
                if(cloudModel != null && (localDeepModel==null || cloudModel.getServerHash().compareTo(localDeepModel.getLocalHash())!=0 || !fileExistsAndDownloaded)) {
                    if(this._download_file) {
                        RecognitionDataProvider.this.executeDownloadDeepModel(_context, cloudModel, localDeepModel!=null, cloudModel.getUrl(), cloudModel.getId(), cloudModel.getCode(), cloudModel.getServerHash(), this._modelDownloadProgressListener);
                    } else {
                        RecognitionDataProvider.this._localRecognitionService.saveDeepModel(cloudModel, localDeepModel!=null);
                    }
                    localDeepModel = cloudModel;
                } else if(cloudModel == null) {
                    //model doesn't exist or is not published anymore... so deletes it locally
                    if(localDeepModel != null) {
                        RecognitionDataProvider.this._localRecognitionService.deleteModel(this._context, localDeepModel.getCode());
                    }
                    localDeepModel = null;
                    this._modelDownloadProgressListener.onError(0, this._modelCode, "Model NOT available");
                } else {
                    this._modelDownloadProgressListener.onDownloadComplete(localDeepModel.getId(), localDeepModel.getCode());
                }
            } else {
                this._modelDownloadProgressListener.onError(0, this._modelCode, cloudResponse.getErrorMessage());
            }
            RecognitionDataProvider.this._executeGetDeepModelRequestRunning=false;

            // The cache takes the cloud model as soon as a download is started, not when it
            // completes. On a failed request it keeps the local record.
            RecognitionDataProvider.this._cachedDeepModel = localDeepModel;

        }
    }
}
