package com.syriza.chatr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.syriza.chatr.util.AppUtils;
import com.piyuapps.chat.R;

/**
 * Welcome and terms, shown on first launch, after the terms changed, and from the drawer.
 */
public class WelcomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }

    /**
     * The accept button's android:onClick. Both values default to "true", as the splash reads them.
     */
    public void acceptTermsClick(View v) {
        AppUtils.setPref(this, "accepted_terms_version", AppUtils.getPref(this, "terms_version", "true"));
        // Clearing to an existing MainActivity keeps a single home screen when opened from the drawer.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
