/*
 * Holds a device address, a gap value and whether the device is outside the area. The fields are
 * public and also have getters and setters, so both ways read and change the same values.
 */
package com.oblavex.add100.bleantilost.event;

public class FollowGapEvent {
    public String deviceAdress;
    public double gap;
    public boolean isOutAres;

    public FollowGapEvent() {
    }

    public String getDeviceAdress() {
        return deviceAdress;
    }

    public void setDeviceAdress(String deviceAdress) {
        this.deviceAdress = deviceAdress;
    }

    public double getGap() {
        return gap;
    }

    public void setGap(double gap) {
        this.gap = gap;
    }

    public boolean isOutAres() {
        return isOutAres;
    }

    public void setOutAres(boolean outAres) {
        isOutAres = outAres;
    }
}
