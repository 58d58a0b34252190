package com.fendefen.smartmetro.model;

/**
 * Route segment whose fields are set only in the constructor and never change afterwards.
 */
public class RouteInfo {
    private String startStation, endStation, lineName, lineColor, direction; //起点、终点、线名、线色、方向
    private int stopCount, price, duration; //经过站数、价格、时长

    public String getDirection() {
        return direction;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * price comes before duration in the arguments. Swapping these two ints still compiles.
     */
    public RouteInfo(String startStation, String endStation, String lineName, String lineColor, String direction, int stopCount, int price, int duration) {
        this.startStation = startStation;
        this.endStation = endStation;
        this.lineName = lineName;
        this.lineColor = lineColor;
        this.direction = direction;
        this.stopCount = stopCount;
        this.duration = duration;
        this.price = price;
    }

    public String getStartStation() {
        return startStation;
    }

    public String getEndStation() {
        return endStation;
    }

    public String getLineName() {
        return lineName;
    }

    public String getLineColor() {
        return lineColor;
    }

    public int getStopCount() {
        return stopCount;
    }

    public int getPrice() {
        return price;
    }
}
