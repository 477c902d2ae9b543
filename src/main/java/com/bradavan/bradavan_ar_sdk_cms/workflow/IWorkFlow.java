/*
 * Contract for driving a marker workflow: start and stop it, feed in recognised markers or
 * patterns, and report changes in internet connectivity.
 */
package com.bradavan.bradavan_ar_sdk_cms.workflow;

public interface IWorkFlow {
    void start();

    void stop(boolean removeAllContent);

    void markerFound(String crsId, String markerDataJson);

    void showMarkerDataContent(String crsId);

    void markerPatternFound(String generatedCode, int markerId, IMarkerDataResponseListener listener);

    void internetConnectionStateChange(boolean connected);

    void internetConnectionNeeded();

}
