package com.fendefen.smartmetro.model;

/**
 * Data holder for one station, filled through setters. The string fields stay null until set.
 */
public class StationInfo {
    private int duration, fare;
    private String name, line, transfer, exit, remark, time;
    private int state;

    public void setState(int state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public void setFare(int fare) {
        this.fare = fare;
    }

    public String getTransfer() {
        return transfer;
    }

    public void setTransfer(String transfer) {
        this.transfer = transfer;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDuration() {
        return duration;
    }

    public void setExit(String exit) {
        this.exit = exit;
    }

    public String getExit() {
        return exit;
    }

    public String getRemark() {
        return remark;
    }
}
