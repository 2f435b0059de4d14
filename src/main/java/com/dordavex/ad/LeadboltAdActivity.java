package com.dordavex.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: a Leadbolt unlocker ad over its own layout, whose button opens the main activity
 * that the application registered.
 */
public class LeadboltAdActivity extends Activity implements View.OnClickListener {
    private static Class<? extends Activity> sMainActivity;

    public static void setMainActivity(Class<? extends Activity> mainActivity) {
        sMainActivity = mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdUtils.loadLeadboltUnlockerAd(this, CustomAd.getResId(this, "layout", "leadbolt_ad"));
        findViewById(CustomAd.getResId(this, "id", "enter")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, sMainActivity));
        finish();
    }
}
