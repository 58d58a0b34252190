package com.fendefen.smartmetro.model;

/**
 * A card of the home page's station pager: a favourite station (item type 1) or the empty card
 * that offers to add one (item type 0).
 */
public class StationItem {

    private int itemType = 0;
    private int stationId, flag, lineId;
    private String stationName, remark, endStationName, stationCode;
    private boolean requested = false;
    private String status;
    private int nextRequestTime;

    /**
     * The empty card.
     */
    public StationItem() {
    }

    /**
     * A favourite station; remark holds its line name and endStationName the direction shown
     * under it.
     */
    public StationItem(int stationId, int flag, int lineId, String stationName, String remark, String endStationName, String stationCode) {
        this.itemType = 1;
        this.stationId = stationId;
        this.flag = flag;
        this.lineId = lineId;
        this.stationName = stationName;
        this.remark = remark;
        this.endStationName = endStationName;
        this.stationCode = stationCode;
    }

    public int getItemType() {
        return itemType;
    }

    public String getStationName() {
        return stationName;
    }

    public String getSubtitle() {
        return endStationName;
    }

    public String getLineName() {
        return remark;
    }

    public String getStationCode() {
        return stationCode;
    }

    public int getFlag() {
        return flag;
    }

    /**
     * Whether the arrival time was asked for since the card was first bound.
     */
    public boolean isRequested() {
        return requested;
    }

    public void setRequested(boolean requested) {
        this.requested = requested;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setNextRequestTime(int nextRequestTime) {
        this.nextRequestTime = nextRequestTime;
    }
}
