/*
 * Gives a PreferenceActivity the support library's action bar by handing its life cycle and its
 * content views to one AppCompatDelegate. The delegate is made on first use and reached only
 * through delegate(). It must install its view factory and run its onCreate before the platform's
 * onCreate. Post-create, post-resume, configuration changes, stop and destroy reach it only after
 * the platform has handled them. Every content-view call goes only to the delegate, never to the
 * platform.
 */
package com.seldenia;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that drives an AppCompatDelegate through its life cycle, so that it gets
 * the support library's action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Made on first use by delegate(); every override reads it through that accessor, so no
     * callback ever finds it null.
     */
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be in place before any view is inflated, so this call comes
        // before the delegate's onCreate and before super.onCreate.
        delegate().installViewFactory();
        delegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        delegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getActionBarCompat() {
        return delegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Passing the layout only to the delegate lets it place the content inside its own view
        // tree, which holds the support action bar.
        delegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        delegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        delegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        delegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        delegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the support action bar's title in step with the activity's title whenever the
        // title changes.
        delegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate().onDestroy();
    }

    private AppCompatDelegate delegate() {
        if (delegate == null) {
            // The null second argument gives the delegate no AppCompatCallback.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
