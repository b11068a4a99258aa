/*
 * Lets a dialog hand a permission retry back to the screen that asked for the permission.
 */
package com.syriza.chatr.listener;

public interface RequestSender {
    void onPermissionRetry();
}
