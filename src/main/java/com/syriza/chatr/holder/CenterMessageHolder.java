/*
 * Holds the single text view of a centred notice row. It is looked up once when the holder is
 * created, so binding does not search the view tree again.
 */
package com.syriza.chatr.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.piyuapps.chat.R;

/**
 * Centred notice such as the welcome row (row_message_center).
 */
public class CenterMessageHolder extends RecyclerView.ViewHolder {

    public TextView messageText;

    public CenterMessageHolder(View itemView) {
        super(itemView);
        messageText = itemView.findViewById(R.id.message_text);
    }
}
