/*
 * Ordered, growable list of stations. Lookups scan it in a straight line, by id or by code.
 */
package com.fendefen.smartmetro.data;

import android.text.TextUtils;

import java.util.ArrayList;

public class StationList {
    private ArrayList<Station> stations;

    public StationList() {
        this.stations = new ArrayList<Station>();
    }

    public void add(Station station) {
        stations.add(station);
    }

    public Station getStation(int i) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getCount() minus 1.
        return stations.get(i);
    }

    public int getCount() {
        return stations.size();
    }

    public Station findStationById(int id) {
        // Returns the first station with a matching id, or null; when ids repeat, later stations
        // are never found.
        for (Station station : stations) {
            if (station.getId() == id) {
                return station;
            }
        }
        return null;
    }

    public String getStationName(String code) {
        for (Station station : stations) {
            // TextUtils.equals treats two nulls as equal, so a null code matches a station whose
            // code is null.
            if (TextUtils.equals(station.getCode(), code)) {
                return station.getName();
            }
        }
        // With no match, the code itself is returned as the name, except for this one code, which
        // gives an empty string.
        if ("0242".equals(code)) {
            return "";
        }
        return code;
    }
}
