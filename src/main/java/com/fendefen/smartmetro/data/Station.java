/*
 * Plain value object for a metro station, holding its id, line, order on the line, name and code.
 * It also holds a display name worked out once, when the station is built.
 */
package com.fendefen.smartmetro.data;

import com.fendefen.smartmetro.util.AppUtils;
import com.fendefen.smartmetro.myapplication.MyApplication;

public class Station {
    private int id;
    private int lineId;
    private int sequence;
    private String name;
    private String code;
    private String displayName;

    public Station() {
        // Leaves every other field at its default, so the name, code and display name are null.
        id = 0;
    }

    public Station(int id, String name, int lineId, int sequence, String code) {
        this.id = id;
        this.name = name;
        this.lineId = lineId;
        this.sequence = sequence;
        this.code = code;
        // Looked up from the shared application dictionary when the station is built, so the
        // dictionary must be loaded first; later changes to it do not update this field.
        this.displayName = AppUtils.lookupDisplayName(MyApplication.stationDict, code);
    }

    public int getId() {
        return id;
    }

    public int getLineId() {
        return lineId;
    }

    public int getSequence() {
        return sequence;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }
}
