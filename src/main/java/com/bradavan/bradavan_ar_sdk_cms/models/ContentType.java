/*
 * Declares two named constants, with ordinals 0 and 1 in declared order.
 */
package com.bradavan.bradavan_ar_sdk_cms.models;

public enum ContentType
{
    CONTENTTYPE_UNKNOWN,
    CONTENTVIEW_INFO
}
