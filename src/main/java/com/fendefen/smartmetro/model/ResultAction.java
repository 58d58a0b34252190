package com.fendefen.smartmetro.model;

import android.content.Intent;

/**
 * Either a titled entry with a request code and intent, or an entry built from a type alone.
 */
public class ResultAction {

    private String title;
    private Intent intent;
    private int code, status = 0, type = 1;
    private boolean enabled = false;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Leaves title and intent null and code 0.
     */
    public ResultAction(int type) {
        this.type = type;
    }

    /**
     * Type keeps its default of 1. Both constructors start with status 0 and enabled false.
     */
    public ResultAction(String title, int code, Intent intent) {
        this.title = title;
        this.code = code;
        this.intent = intent;
    }

    public String getTitle() {
        return title;
    }

    public int getCode() {
        return code;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
