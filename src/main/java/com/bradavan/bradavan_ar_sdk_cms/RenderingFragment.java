/*
 * Connects the recognition and rendering fragment of the SDK to this app's content workflow.
 * onCreate sets up recognition options, the WorkFlow, a custom-tab helper and a blocking progress
 * dialog, then starts marker sync. The sync callbacks update and dismiss that dialog, and on
 * success load the synced markers into the native wrapper. onActivityCreated then starts
 * recognition and the workflow. Found markers go to the WorkFlow, which can ask the host
 * CordovaRecognitionActivity to show content, and AR object events run the marker's media action
 * as a dial, mail or web intent.
 */
package com.bradavan.bradavan_ar_sdk_cms;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.ISyncMarkersCallback;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.IRenderingListener;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.bradavan_ar_sdk_cms.customtab.CustomTabActivityHelper;
import com.bradavan.bradavan_ar_sdk_cms.customtab.WebviewFallback;
import com.bradavan.bradavan_ar_sdk_cms.models.Content;
import com.bradavan.bradavan_ar_sdk_cms.models.data.$value;
import com.bradavan.bradavan_ar_sdk_cms.models.data.MarkerData;
import com.bradavan.bradavan_ar_sdk_cms.utils.AppCloudRecognitionInfo;
import com.bradavan.bradavan_ar_sdk_cms.workflow.IMarkerDataResponseListener;
import com.bradavan.bradavan_ar_sdk_cms.workflow.IWorkflowListener;
import com.bradavan.bradavan_ar_sdk_cms.workflow.WorkFlow;

import org.json.JSONObject;

public class RenderingFragment extends com.bradavan.ar.rendering.RenderingFragment implements IRenderingListener, ISyncMarkersCallback, IWorkflowListener, CustomTabActivityHelper.ConnectionCallback {

    private static final String RECOGNITION_FRAGMENT_TAG = "RecognitionFragment";

    /**
     * Built in onCreate and used only when onActivityCreated starts recognition, so onCreate must
     * run first. Local storage with continuous scanning.
     */
    private RecognitionOptions _recognitionOptions;
    /**
     * Bound in onStart and unbound in onStop. Its session supplies the custom tab intents built in
     * openWebView.
     */
    private CustomTabActivityHelper _customTabActivityHelper;

    /**
     * Created in onCreate with this fragment as listener, started in onActivityCreated, and
     * queried for media actions by marker id.
     */
    private WorkFlow _workFlow;

    // Progress dialog
    private ProgressDialog _progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before marker sync begins further down. The sync success handler later calls
        // ARNativeWrapper.SyncMarkersWithFolder.
        ARNativeWrapper.SetRecognitionManager(_recognitionManager);

        // Set-up cloud recognition
        CloudRecognitionInfo cri = new AppCloudRecognitionInfo("https://ws.recognition.example",new String[0]);
        _recognitionOptions = new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL, RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN,cri);

        // Create the workflow
        _workFlow = new WorkFlow(this);

        // Create the custom-tab-activity-helper
        _customTabActivityHelper = new CustomTabActivityHelper();
        // Cleared again in onDestroyView so the helper stops calling back into a fragment with no
        // view.
        _customTabActivityHelper.setConnectionCallback(this);

        // Create progress dialog
        createProgressDialog();

        // Sync markers
        syncMarkers(getActivity(),cri,this,this);
    }

    public void createProgressDialog(){
        // Created lazily and shown only if not already visible, so repeated calls do not stack
        // dialogs.
        if(_progressDialog == null) _progressDialog = new ProgressDialog(getActivity());

        if(!_progressDialog.isShowing()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() { // This thread runs in the UI
                    _progressDialog.setIndeterminate(false);
                    _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // The dialog is not cancelable and cannot be dismissed by the user. Only the
                    // sync callbacks or a sync exception close it.
                    _progressDialog.setCancelable(false);
                    // A max of 100 matches the percent passed to onSyncMarkersProgress.
                    _progressDialog.setMax(100);
                    _progressDialog.show();
                }
            });
        }
    }

    @Override
    public void onActivityCreated (@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Start recognition
        startRecognition(_recognitionOptions, this);

        // Start workflow
        _workFlow.start();
    }

    private boolean isAppOnline() {
        // Check for network connection
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo activeNetwork = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    @Override
    public void arEventHandler(String arObjectId, RenderingManager.ArEventType arEventType, String arEventData) {
        try {
            // Execute MediaAction
            int markerId = Integer.parseInt(arObjectId.substring(2));
            $value markerMediaAction = _workFlow.getMediaAction(markerId);
            Log.e("single","markerMediaAction " + markerMediaAction);
            // A marker with no media action simply does nothing.
            if(markerMediaAction != null) {
                executeMediaAction(markerMediaAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Action types: 1 = call, 2 = mail, 3 = web
    private void executeMediaAction($value mediaAction) {
        // Any action type other than 1, 2 or 3 is ignored.
        switch (mediaAction.getActionType()) {
            case 1:
                openCallDialer(mediaAction.getActionParameter());
                break;
            case 2:
                openEmailClient(mediaAction.getActionParameter());
                break;
            case 3:
                openWebView(mediaAction.getActionParameter());
                break;
        }
    }

    private void openEmailClient(String mediaActionUrl) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The parameter is parsed as is, with no prefix, so it must already carry its own scheme.
        // With no matching app, the exception is swallowed and nothing opens.
        emailIntent.setData(Uri.parse(mediaActionUrl));
        try { startActivity(emailIntent); }
        catch(ActivityNotFoundException e) { }
    }

    private void openWebView(String mediaActionUrl) {
        final String cleanMediaActionUrl = formatValidUrl(mediaActionUrl);
        // Warms up the URL on the helper's session before the tab is built from that same session.
        _customTabActivityHelper.mayLaunchUrl(Uri.parse(cleanMediaActionUrl), null, null);
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(_customTabActivityHelper.getSession());
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        CustomTabActivityHelper.openCustomTab(this.getActivity(),customTabsIntent, Uri.parse(cleanMediaActionUrl),new WebviewFallback());
    }

    public static String formatValidUrl(String url) {
        String formattedUrl = "";
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            formattedUrl = "https://" + url;
        else formattedUrl = url;
        return formattedUrl;
    }

    private void openCallDialer(String mediaActionUrl) {
        // ACTION_DIAL only fills in the dialer and does not place the call. Exceptions other than
        // SecurityException reach the catch in arEventHandler when called from there.
        Uri number = Uri.parse("tel:" + mediaActionUrl);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        try {
            startActivity(callIntent);
        } catch (SecurityException e) { }
    }

    @Override
    public void markerFound(Marker marker) {
        Log.e(RECOGNITION_FRAGMENT_TAG,marker.getCustomData());
        // The marker id and its custom data go to the workflow, which decides whether to show
        // content.
        _workFlow.markerFound(marker.getId(), marker.getCustomData());
    }

    @Override
    public void ARLogoFound(String id, int type) {
        // The marker data returned to this listener is not used.
        _workFlow.markerPatternFound(id, type, new IMarkerDataResponseListener() {
            @Override
            public void onMarkerDataObtained(MarkerData markerData) {
            }
        });
    }

    @Override
    public boolean isConnectionAvailable(Context context) {
        // Both connectivity callbacks report the same isAppOnline check.
        return isAppOnline();
    }

    @Override
    public void showModalView(Content content, String crsId, int workFlowOption) {
        ((CordovaRecognitionActivity)getActivity()).showModalView(content);
    }

    @Override
    public boolean isInternetConnectionAvailable() {
        return isAppOnline();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _customTabActivityHelper.setConnectionCallback(null);
        // The sync dialog goes with the view, so its window does not outlive the activity.
        _progressDialog.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unbind in onStop, so the service is bound only while the fragment is
        // started.
        _customTabActivityHelper.bindCustomTabsService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        _customTabActivityHelper.unbindCustomTabsService(getActivity());
    }

    @Override
    public void onCustomTabsConnected() {

    }

    @Override
    public void onCustomTabsDisconnected() {

    }

    public void syncMarkers(Context context, CloudRecognitionInfo cloudRecognitionInfo, ISyncMarkersCallback callback,IRecognitionListener recognitionListener) {
        try { RecognitionDataProvider.SyncMarkers(context, cloudRecognitionInfo, callback, recognitionListener); }
        catch(Exception e) { Log.e("RenderingFragment","SyncMarkers exception " + e.getMessage()); _progressDialog.dismiss(); }
    }

    @Override
    public void cloudMarkerNotFound() {

    }

    @Override
    public void executingCloudSearch() {

    }

    @Override
    public void hideModalView() {

    }

    @Override
    public void internetConnectionNeeded() {

    }

    /**
     * The empty callbacks above do nothing. This one always reports false, whatever the activity's
     * panel state, and downloadMarkerData below returns null.
     */
    @Override
    public boolean isModalViewVisible() {
        return false;
    }

    @Override
    public void markerEngineToUpdate(String filename) {

    }

    @Override
    public void markerNotFound() {

    }

    @Override
    public void markerTrackingLost(String markerId) {

    }

    @Override
    public void onErrorFound(String msg) {

    }

    @Override
    public void sceneEngineToUpdate() {

    }

    @Override
    public void sceneInfoLoaded(SceneInfo sceneInfo) {

    }

    @Override
    public void sceneRenderReady() {

    }

    @Override
    public void tooMuchRAM(String data) {

    }

    // IWorkflowListener - Marker Data //
    @Override
    public JSONObject downloadMarkerData(String markerId, int markerType) { return null; }

    // ISyncMarkersCallback - On Marker Sync Success //
    @Override
    public void onSyncMarkersSuccess() {
        // The dialog closes before the synced folder is loaded into the native wrapper.
        _progressDialog.dismiss();
        ARNativeWrapper.SyncMarkersWithFolder();
    }

    // ISyncMarkersCallback - On Marker Sync Error //
    @Override
    public void onSyncMarkersError(String errorMessage) { _progressDialog.dismiss(); }

    // ISyncMarkersCallback - On Marker Sync Download Error //
    @Override
    public void onSyncMarkerDownloadError(String markerId, String errorMessage) { _progressDialog.dismiss(); }

    // ISyncMarkersCallback - On Marker Sync Progress //
    @Override
    public void onSyncMarkersProgress(float progress) {
        // Fractional progress is truncated; for example, 42.7 becomes 42 on the 0–100 bar.
        _progressDialog.setProgress((int)progress);
    }
}
