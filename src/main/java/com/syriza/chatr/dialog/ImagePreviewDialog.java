/*
 * Shows one bitmap over the whole screen, in a dialog whose only view is an ImageView, and closes
 * when that view is tapped.
 */
package com.syriza.chatr.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * The picture over the whole screen; a tap closes it.
 */
public class ImagePreviewDialog extends Dialog {

    public ImagePreviewDialog(Activity activity, Bitmap bitmap) {
        // The theme removes the title and status bars, so the picture fills the display.
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(imageView);
    }
}
