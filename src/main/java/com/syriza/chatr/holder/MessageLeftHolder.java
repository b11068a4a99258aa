/*
 * Caches the message and time text views of a partner's text row, so the adapter can fill them on
 * each bind without looking them up again.
 */
package com.syriza.chatr.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.piyuapps.chat.R;

/**
 * Partner's text message (row_message_left).
 */
public class MessageLeftHolder extends RecyclerView.ViewHolder {

    public TextView messageText, timeText;

    public MessageLeftHolder(Activity activity, View itemView) {
        super(itemView);
        messageText = itemView.findViewById(R.id.message_text);
        timeText = itemView.findViewById(R.id.time_text);
    }
}
