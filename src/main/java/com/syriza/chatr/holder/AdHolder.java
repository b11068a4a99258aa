package com.syriza.chatr.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.piyuapps.chat.R;

/**
 * Banner row (row_message_ad, whose root is the banner's container).
 */
public class AdHolder extends RecyclerView.ViewHolder {

    private Activity activity;

    public AdHolder(Activity activity, View itemView) {
        super(itemView);
        this.activity = activity;
    }

    /**
     * Adds the banner on the first bind only; a recycled row keeps the one it has.
     */
    public void loadAd() {
        ViewGroup container = (ViewGroup) itemView;
        if (container.getChildCount() == 0) {
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(activity.getString(R.string.ads_banner_test_id));
            container.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
