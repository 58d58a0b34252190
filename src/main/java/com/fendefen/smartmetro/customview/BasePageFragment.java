/*
 * Lazy-loading base fragment: loadData runs once, when onActivityCreated has run and
 * setUserVisibleHint has marked the fragment visible, whichever of the two happens last.
 * Visibility changes and attachment also report page start or end to JAnalytics.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;

public abstract class BasePageFragment extends Fragment {

    protected boolean created, loaded;
    protected boolean userVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        created = true;
        tryLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
        tryLoad();
        if (isVisibleToUser) {
            // setUserVisibleHint can run before the fragment is attached, when there is no
            // context. In that case the report is skipped, and onAttach later reports according to
            // the saved visibility.
            if (getContext() == null) {
                return;
            }

            JAnalyticsInterface.onPageStart(getContext(), this.getClass().getCanonicalName());
        } else {
            if (getContext() == null) {
                return;
            }

            JAnalyticsInterface.onPageEnd(getContext(), this.getClass().getCanonicalName());
        }
    }

    public boolean tryLoad() {
        return loadIfNeeded(false);
    }

    /**
     * Returns true only when loadData ran. Passing force reloads an already loaded page, but the
     * created and visible flags must still be true. loaded is set only after loadData returns, so
     * an exception from loadData leaves the page marked as not loaded.
     */
    public boolean loadIfNeeded(boolean force) {
        if (userVisible && created && (!loaded || force)) {
            loadData();
            loaded = true;
            return true;
        }
        return false;
    }

    public abstract void loadData();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (userVisible) {
            JAnalyticsInterface.onPageStart(context, this.getClass().getCanonicalName());
        } else {
            JAnalyticsInterface.onPageEnd(context, this.getClass().getCanonicalName());
        }
    }

}
