package com.zc.base;

import android.app.Application;

/**
 * Application base of the apps built on this library.
 */
public abstract class BaseApplication extends Application {

    public abstract boolean isDebug();
}
