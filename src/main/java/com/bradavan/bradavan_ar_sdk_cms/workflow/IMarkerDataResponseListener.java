/*
 * Callback that delivers the MarkerData produced for a recognised marker pattern.
 */
package com.bradavan.bradavan_ar_sdk_cms.workflow;

import com.bradavan.bradavan_ar_sdk_cms.models.data.MarkerData;

public interface IMarkerDataResponseListener {
    void onMarkerDataObtained(MarkerData markerData);
}
