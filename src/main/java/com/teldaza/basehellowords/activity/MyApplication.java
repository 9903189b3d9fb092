package com.teldaza.basehellowords.activity;

import android.app.Application;

import com.teldaza.basehellowords.R;

/**
 * The app. Sign-in is not part of this code: getUid() is a stand-in that gives one fixed user.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** Stand-in for the signed-in user's id. */
    public String getUid() {
        return "0";
    }

    /** The app's product id on the audio server. */
    public String getProductId() {
        return getString(R.string.product_id);
    }
}
