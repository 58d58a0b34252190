package com.fendefen.smartmetro.model;

import android.content.Intent;

/**
 * Either a titled entry with an icon and intent, or an entry built from a view type alone.
 */
public class ResultAction {

    private String title;
    private Intent intent;
    private int iconRes, unreadCount = 0, viewType = 1;
    private boolean dividerHidden = false;

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Leaves title and intent null and iconRes 0.
     */
    public ResultAction(int viewType) {
        this.viewType = viewType;
    }

    /**
     * viewType keeps its default of 1. Both constructors start with unreadCount 0 and dividerHidden false.
     */
    public ResultAction(String title, int iconRes, Intent intent) {
        this.title = title;
        this.iconRes = iconRes;
        this.intent = intent;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getViewType() {
        return viewType;
    }

    public boolean isDividerHidden() {
        return dividerHidden;
    }

}
