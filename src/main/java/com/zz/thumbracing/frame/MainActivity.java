/*
 * Main game screen: fills ad_layout through AdUtils.loadAdmobAd, sends its two buttons to the
 * About and Our Market screens, and forwards create, resume and pause to the matching WLND hooks.
 */
package com.zz.thumbracing.frame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dordavex.ad.AboutActivity;
import com.dordavex.ad.AdUtils;
import com.dordavex.ad.OurMarketActivity;
import com.dordavex.ad.WLND;
import com.zz.thumbracing.R;

/**
 * The game's main screen: the banner ad, and the ways to About and to Our Market.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        AdUtils.loadAdmobAd(this, (LinearLayout) findViewById(R.id.ad_layout), R.string.tip_remove_ads);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.our_market).setOnClickListener(this);
        WLND.onActivityCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The module hook runs after the framework's resume and, in onPause, before the
        // framework's pause.
        WLND.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        WLND.onActivityPause(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so any click not from the about view opens Our Market.
        Class<?> screen = v.getId() == R.id.about ? AboutActivity.class : OurMarketActivity.class;
        startActivity(new Intent(this, screen));
    }
}
