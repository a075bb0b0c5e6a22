package com.seldenia;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.seldenia.flightControl.LocaleUtils;

import java.util.Locale;

/**
 * Parent of the app's screens: applies the language saved in the settings, when one is saved, to
 * the screen's resources before its views are made.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Locale locale = LocaleUtils.getLocale(this);
        // Null means no language is saved, and the device's own locale stays in effect.
        if (locale != null) {
            Configuration config = getResources().getConfiguration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        // The locale is set before super.onCreate, so layouts a subclass inflates afterwards use
        // it.
        super.onCreate(savedInstanceState);
    }
}
