package com.bradavan.ar.recognition.data;

/**
 * Credentials and scope of the cloud recognition service: the API key, the secret key that signs
 * the requests, and the target bundles (marker database codes) the requests are limited to; an
 * empty list means no limit.
 */
public class CloudRecognitionInfo {
    private String _apiKey;
    private String _secretKey;
    /**
     * Empty by default, so constructors without bundles still join to an empty bundles param,
     * meaning no limit.
     */
    private String[] _allowedTargetBundles = new String[0];

    public CloudRecognitionInfo(String apiKey) {
        _apiKey = apiKey;
    }

    public CloudRecognitionInfo(String[] allowedTargetBundles) {
        _allowedTargetBundles = allowedTargetBundles;
    }

    public CloudRecognitionInfo(String secretKey, String apiKey) {
        _secretKey = secretKey;
        _apiKey = apiKey;
    }

    public CloudRecognitionInfo(String secretKey, String[] allowedTargetBundles) {
        _secretKey = secretKey;
        _allowedTargetBundles = allowedTargetBundles;
    }

    public String getApiKey() {
        return _apiKey;
    }

    public String getSecretKey() {
        return _secretKey;
    }

    /**
     * Returns the array itself; changing its items changes the scope of later requests.
     */
    public String[] getAllowedTargetBundles() {
        return _allowedTargetBundles;
    }
}
