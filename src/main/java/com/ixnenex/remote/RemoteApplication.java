package com.ixnenex.remote;

import android.app.Application;

import com.ixnenex.remote.util.I18nManager;
import com.ixnenex.remote.util.TokenManager;

/**
 * Loads the saved language before any screen starts, so every way into the app shows its texts.
 */
public class RemoteApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        I18nManager.getInstance().loadLanguage(this, TokenManager.getLanguageCode(this));
    }
}
