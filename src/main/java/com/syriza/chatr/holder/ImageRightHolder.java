/*
 * Caches the views of an own image row: the picture, its time, the transfer and status icons, and
 * the overlays for cancelling and retrying an upload.
 */
package com.syriza.chatr.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.piyuapps.chat.R;

/**
 * Own image (row_image_right). progressLayout is the view progress_cancel_lay: a tap cancels the
 * upload; retryLayout sends it again.
 */
public class ImageRightHolder extends RecyclerView.ViewHolder {

    public ImageView image, transferIcon, statusIcon;
    public TextView timeText;
    public View progressLayout, retryLayout;

    public ImageRightHolder(Activity activity, View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        timeText = itemView.findViewById(R.id.time_text);
        transferIcon = itemView.findViewById(R.id.transfer_icon);
        // The field name differs from the layout id, so look for progress_cancel_lay when editing
        // the layout.
        progressLayout = itemView.findViewById(R.id.progress_cancel_lay);
        retryLayout = itemView.findViewById(R.id.retry_layout);
        statusIcon = itemView.findViewById(R.id.status_icon);
    }
}
