/*
 * Offers two buttons that share one click listener and pass the user's choice to the caller as a
 * source code. The dialog does not dismiss itself after a choice.
 */
package com.syriza.chatr.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.syriza.chatr.listener.ImageSourceListener;
import com.piyuapps.chat.R;

/**
 * Gallery (102) or camera (103). Stays open; ChatActivity dismisses it when the picture comes back.
 */
public class ImageSourceDialog extends Dialog {

    public ImageSourceDialog(Activity activity, final ImageSourceListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_source);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than gallery_btn maps to 103, so a click from another view
                // sharing this listener would also count as camera.
                listener.onImageSourceSelected(v.getId() == R.id.gallery_btn ? 102 : 103);
            }
        };
        findViewById(R.id.gallery_btn).setOnClickListener(onClick);
        findViewById(R.id.camera_btn).setOnClickListener(onClick);
    }
}
