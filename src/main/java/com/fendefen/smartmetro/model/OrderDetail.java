package com.fendefen.smartmetro.model;

import java.util.HashMap;

/**
 * The texts of a QR ride order detail, keyed as the detail screen's binding reads them
 * (StatusName, Start, End, Price, PayWay, ...).
 */
public class OrderDetail {

    private HashMap<String, String> detailMap;

    public OrderDetail(HashMap<String, String> detailMap) {
        this.detailMap = detailMap;
    }

    public HashMap<String, String> getDetailMap() {
        return detailMap;
    }
}
