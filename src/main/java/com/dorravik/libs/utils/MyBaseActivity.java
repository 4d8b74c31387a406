/*
 * Base for the app's screens. onCreate registers the screen with ActivityStackManager, installs an
 * empty FrameLayout as the content view, then calls initView, initValues and initListeners in that
 * order before setting isInitialed; onDestroy unregisters the screen. Subclasses add their layout
 * with addViewToContainer and look up views inside it with getView.
 */
package com.dorravik.libs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.calmetia.bleapp.bekooc.utils.LocaleManager;

/**
 * Base screen: a FrameLayout content view that initView fills, then initValues and initListeners;
 * the screen is tracked in ActivityStackManager while it exists.
 */
public abstract class MyBaseActivity extends FragmentActivity {
    protected Activity context;
    protected boolean isInitialed;
    private FrameLayout container;

    protected abstract void initView();

    protected abstract void initValues();

    protected abstract void initListeners();

    /**
     * Resources follow the language chosen in the settings, also for a relaunched screen.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Works on a copy so the incoming context's configuration is left unchanged; the locale
        // comes from the saved language index.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.setLocale(LocaleManager.getLocale(newBase, LocaleManager.getLanguageIndex(newBase)));
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        ActivityStackManager.getInstance().addActivity(this);
        // The container must exist before initView runs, since addViewToContainer and getView both
        // use it.
        container = new FrameLayout(this);
        setContentView(container);
        initView();
        initValues();
        initListeners();
        // Set only after all three init steps have returned.
        isInitialed = true;
    }

    @Override
    protected void onDestroy() {
        ActivityStackManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    protected void addViewToContainer(View view) {
        container.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T getView(int id) {
        // Searches only the container's views and returns null when the id is absent; a wrong T
        // fails with a ClassCastException at the caller's assignment.
        return (T) container.findViewById(id);
    }
}
