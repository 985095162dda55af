// Stand-in for the maker's base library (com.hmc, not served): the application base, keeping the running application.
package com.hmc;

import android.app.Application;

public class BaseApplication extends Application {
    public static BaseApplication mApp;

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
    }
}
