/*
 * Prompts the user to update. The positive button reuses rateApp to open the store listing, tagged
 * with this class's simple name for analytics. The negative button only closes the dialog.
 */
package com.syriza.chatr.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syriza.chatr.util.AppUtils;
import com.piyuapps.chat.R;

/**
 * Asks to update; Update opens the app's store page, Later just closes.
 */
public class UpdateDialog extends AlertDialog {

    public UpdateDialog(final Activity activity) {
        super(activity);
        setTitle(activity.getString(R.string.update_dialog_title));
        setMessage(activity.getString(R.string.update_dialog_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.update_dialog_update), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.rateApp(activity, UpdateDialog.class.getSimpleName(), "", "", "");
            }
        });
        // A null listener leaves only the dialog's own dismissal on click.
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.update_dialog_later), (OnClickListener) null);
    }
}
