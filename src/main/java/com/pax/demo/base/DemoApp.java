/*
 * The application: hands out the terminal's IDAL, loaded once through the vendor loader. When
 * the loader refuses, getDal() gives null and the callers report the device as not available.
 */
package com.pax.demo.base;

import android.app.Application;
import android.util.Log;

import com.pax.dal.IDAL;
import com.pax.neptunelite.api.NeptuneLiteUser;

public class DemoApp extends Application {
    private static DemoApp instance;
    private static IDAL dal;
    private static boolean loaded;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dal = null;
        loaded = false;
    }

    public static synchronized IDAL getDal() {
        if (!loaded && instance != null) {
            loaded = true;
            try {
                dal = NeptuneLiteUser.getInstance().getDal(instance);
            } catch (Exception e) {
                Log.e("DemoApp", "PAX DAL not available: " + e);
            }
        }
        return dal;
    }
}
