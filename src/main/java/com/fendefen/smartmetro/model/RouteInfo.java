package com.fendefen.smartmetro.model;

/**
 * QR trip record whose fields are set only in the constructor and never change afterwards.
 */
public class RouteInfo {
    private String startStation, endStation, time, price, json; //起点、终点、时间、价格、订单json
    private int status, refundAmount, channel; //状态、退款金额、渠道

    public String getJson() {
        return json;
    }

    public int getChannel() {
        return channel;
    }

    /**
     * refundAmount comes before channel in the arguments. Swapping these two ints still compiles.
     */
    public RouteInfo(String startStation, String endStation, String time, String price, String json, int status, int refundAmount, int channel) {
        this.startStation = startStation;
        this.endStation = endStation;
        this.time = time;
        this.price = price;
        this.json = json;
        this.status = status;
        this.channel = channel;
        this.refundAmount = refundAmount;
    }

    public String getStartStation() {
        return startStation;
    }

    public String getEndStation() {
        return endStation;
    }

    public String getTime() {
        return time;
    }

    public String getPrice() {
        return price;
    }

    public int getStatus() {
        return status;
    }

    public int getRefundAmount() {
        return refundAmount;
    }
}
