/*
 * Explains why the accounts permission is needed and lets the user either retry through the
 * caller's RequestSender or cancel.
 */
package com.syriza.chatr.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syriza.chatr.listener.RequestSender;
import com.piyuapps.chat.R;

/**
 * Says why the accounts permission is needed. Retry hands back to the sender; both buttons close it.
 */
public class PermissionRationaleDialog extends AlertDialog {

    public PermissionRationaleDialog(Activity activity, final RequestSender sender) {
        super(activity);
        setTitle(activity.getString(R.string.account_permission_required));
        setMessage(activity.getString(R.string.permission_reason));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.retry_label), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog requests nothing itself; the sender decides how to ask for the
                // permission again.
                sender.onPermissionRetry();
            }
        });
        // A null listener still gives a working button, because AlertDialog dismisses after any
        // button click.
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (OnClickListener) null);
    }
}
