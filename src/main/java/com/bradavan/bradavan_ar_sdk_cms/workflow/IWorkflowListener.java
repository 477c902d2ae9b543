/*
 * Host-side callbacks a workflow uses to fetch marker data, show or hide the modal content view,
 * report errors and query connectivity.
 */
package com.bradavan.bradavan_ar_sdk_cms.workflow;

import com.bradavan.bradavan_ar_sdk_cms.models.Content;

import org.json.JSONObject;

public interface IWorkflowListener {
    JSONObject downloadMarkerData(String crsMarkerId, int markerType);

    void showModalView(Content content, String crsId, int workFlowOption);

    boolean isModalViewVisible();

    void hideModalView();

    void onErrorFound(String msg);

    boolean isInternetConnectionAvailable();
}
