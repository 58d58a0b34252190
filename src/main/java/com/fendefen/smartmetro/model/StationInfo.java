/*
 * Plain bean of getters and setters with no other logic; no member reads another.
 */
package com.fendefen.smartmetro.model;

/**
 * Data holder for one news item, filled through setters. The string fields stay null until set.
 */
public class StationInfo {
    /**
     * The int fields start at 0 until their setters run.
     */
    private int itemType, top;
    private String title, publishTime, url, imageUrl, flag, category;
    private int id;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getItemType() {
        return itemType;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getFlag() {
        return flag;
    }
}
