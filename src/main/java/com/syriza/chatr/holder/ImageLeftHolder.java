/*
 * Caches the views of a partner's image row when the holder is created. These are the picture, its
 * time, caption and transfer icon, and the three overlay layouts the adapter shows or hides.
 */
package com.syriza.chatr.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.piyuapps.chat.R;

/**
 * Partner's image (row_image_left): imageLayout takes the taps, downloadLayout and progressLayout
 * lie over the picture.
 */
public class ImageLeftHolder extends RecyclerView.ViewHolder {

    public ImageView image, transferIcon;
    public TextView timeText, captionText;
    public View imageLayout, progressLayout, downloadLayout;

    public ImageLeftHolder(Activity activity, View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        imageLayout = itemView.findViewById(R.id.image_layout);
        timeText = itemView.findViewById(R.id.time_text);
        transferIcon = itemView.findViewById(R.id.transfer_icon);
        captionText = itemView.findViewById(R.id.caption_text);
        progressLayout = itemView.findViewById(R.id.progress_layout);
        // findViewById returns null for an id the inflated layout lacks, so the layout must keep
        // all seven ids.
        downloadLayout = itemView.findViewById(R.id.download_layout);
    }
}
