/*
 * Shows a static layout that SplashScreenActivity opens instead of the app when the "indian_users"
 * pref is not "true".
 */
package com.syriza.chatr.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.piyuapps.chat.R;

public class NotAvailableActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_available);
    }
}
