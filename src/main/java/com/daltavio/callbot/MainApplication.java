package com.daltavio.callbot;

import android.app.Application;

import com.daltavio.callbot.util.DebugUtil;

/**
 * The application object, reachable from the data managers through getInstance().
 */
public class MainApplication extends Application {

    private static MainApplication INSTANCE;

    public static MainApplication getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;

        DebugUtil.setUncaughtExceptionHandler();
    }
}
