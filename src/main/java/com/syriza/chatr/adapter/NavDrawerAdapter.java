/*
 * Fills the navigation drawer from the nav_rows string array, one text row per entry. A tap runs
 * an action chosen by the row's position, not by its text. The adapter keeps the hosting activity
 * so it can inflate rows and start the rate, share and welcome screens.
 */
package com.syriza.chatr.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syriza.chatr.activity.WelcomeActivity;
import com.syriza.chatr.holder.EmptyHolder;
import com.syriza.chatr.util.AppUtils;
import com.piyuapps.chat.R;

/**
 * The drawer's rows, in the order of R.array.nav_rows: rate, share, terms.
 */
public class NavDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private String[] rows;

    public NavDrawerAdapter(Activity activity) {
        this.activity = activity;
        // The row count and order come from this array, so the switch below depends on the array
        // keeping that order.
        rows = activity.getResources().getStringArray(R.array.nav_rows);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EmptyHolder(LayoutInflater.from(activity).inflate(R.layout.row_nav_drawer, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((TextView) holder.itemView).setText(rows[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions 0 and 1 rate and share the app. Every other position opens the welcome
                // screen, including any row added after the third.
                switch (position) {
                    case 0:
                        AppUtils.rateApp(activity, "NavDrawer", "", "", "");
                        break;
                    case 1:
                        AppUtils.shareApp(activity, "NavDrawer", "", "", "");
                        break;
                    default:
                        activity.startActivity(new Intent(activity, WelcomeActivity.class));
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.length;
    }
}
