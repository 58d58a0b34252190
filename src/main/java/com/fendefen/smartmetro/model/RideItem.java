package com.fendefen.smartmetro.model;

/**
 * One pass through a gate: type 7 is an entry, other types exits; time is the server's text.
 */
public class RideItem {

    private int type;
    private String stationName, time;

    public RideItem(int type, String stationName, String time) {
        this.type = type;
        this.stationName = stationName;
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public String getStationName() {
        return stationName;
    }

    public String getTime() {
        return time;
    }
}
