package com.dorravik.libs.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base page: onCreateView makes a FrameLayout that initView fills, then runs initValues and
 * initListeners; context is the host while attached, null otherwise.
 */
public abstract class MyBaseFragment extends Fragment {
    protected Context context;
    private FrameLayout container;

    protected abstract void initView(LayoutInflater inflater, Bundle savedInstanceState);

    protected abstract void initValues();

    protected abstract void initListeners();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(context);
        initView(inflater, savedInstanceState);
        initValues();
        initListeners();
        return container;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    protected void addViewToContainer(View view) {
        container.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Searches this page's own views; Fragment.getView() is still null inside onCreateView.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T getView(int id) {
        return (T) container.findViewById(id);
    }
}
