package com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * Where a car is, as the server reports it: coordinates as text, the address, the car's icon name,
 * its state and heading in degrees.
 */
public class Location implements Serializable {

    private String lat;
    private String lng;
    private String address;
    private String icon;
    private Double direction;
    private State state;

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }

    public String getIcon() {
        return icon;
    }

    public Double getDirection() {
        return direction;
    }

    public State getState() {
        return state;
    }

    /** The car's state (such as "driving" or "standing") and when it was last checked. */
    public static class State implements Serializable {

        private String value;
        @SerializedName("last_checked")
        private String lastChecked;

        public String getValue() {
            return value;
        }

        public String getLastChecked() {
            return lastChecked;
        }
    }
}
