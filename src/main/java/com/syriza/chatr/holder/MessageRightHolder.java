/*
 * Caches the views of an own text row: the message text, the time text and the status icon. They
 * are found once when the holder is built and reused each time the row is recycled and bound.
 */
package com.syriza.chatr.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.piyuapps.chat.R;

/**
 * Own text message (row_message_right).
 */
public class MessageRightHolder extends RecyclerView.ViewHolder {

    public TextView messageText, timeText;
    public ImageView statusIcon;

    public MessageRightHolder(Activity activity, View itemView) {
        super(itemView);
        messageText = itemView.findViewById(R.id.message_text);
        timeText = itemView.findViewById(R.id.time_text);
        statusIcon = itemView.findViewById(R.id.status_icon);
    }
}
