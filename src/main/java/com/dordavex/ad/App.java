/*
 * Registers MainActivity with LeadboltAdActivity when the class loads, then starts WLND and sets
 * its price and contact details when the application is created.
 */
package com.dordavex.ad;

import android.app.Application;

import com.zz.thumbracing.frame.MainActivity;

public class App extends Application {
    static {
        LeadboltAdActivity.setMainActivity(MainActivity.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WLND.onApplicationCreate(this, false, "YOUR_APP_ID");
        WLND.setPrice("1.97");
        WLND.setEmail("support@mail.example");
    }

}
