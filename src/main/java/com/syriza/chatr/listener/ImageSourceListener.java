/*
 * Lets a dialog report which image source the user picked, as a numeric code.
 */
package com.syriza.chatr.listener;

public interface ImageSourceListener {
    void onImageSourceSelected(int sourceId);
}
