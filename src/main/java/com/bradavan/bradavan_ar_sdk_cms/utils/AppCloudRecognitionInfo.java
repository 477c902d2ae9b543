/*
 * Subclass of CloudRecognitionInfo that adds nothing of its own: each of its four constructors
 * passes its key and bundle arguments unchanged to the matching superclass constructor.
 */
package com.bradavan.bradavan_ar_sdk_cms.utils;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;

public class AppCloudRecognitionInfo extends CloudRecognitionInfo {
    public AppCloudRecognitionInfo(String apiKey) {
        super(apiKey);
    }

    public AppCloudRecognitionInfo(String[] allowedTargetBundles) {
        super(allowedTargetBundles);
    }

    public AppCloudRecognitionInfo(String secretKey, String apiKey) {
        super(secretKey, apiKey);
    }

    public AppCloudRecognitionInfo(String secretKey, String[] allowedTargetBundles) {
        super(secretKey, allowedTargetBundles);
    }
}
