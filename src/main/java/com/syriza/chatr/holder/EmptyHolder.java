package com.syriza.chatr.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A holder that looks nothing up: the adapter's blank placeholder and the nav drawer's rows.
 */
public class EmptyHolder extends RecyclerView.ViewHolder {

    public EmptyHolder(View itemView) {
        super(itemView);
    }
}
