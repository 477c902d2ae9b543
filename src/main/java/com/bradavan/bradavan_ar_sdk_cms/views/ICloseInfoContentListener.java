/*
 * Callback fired when the info panel's close icon is tapped.
 */
package com.bradavan.bradavan_ar_sdk_cms.views;

public interface ICloseInfoContentListener {
    void onCloseButtonClicked();
}
