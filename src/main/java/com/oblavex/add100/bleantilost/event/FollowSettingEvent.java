/*
 * Pairs a device MAC address with its DeviceSetting so both travel in one event object. Both are
 * null until set.
 */
package com.oblavex.add100.bleantilost.event;

import com.oblavex.add100.bleantilost.bean.DeviceSetting;

public class FollowSettingEvent {
    private String mac;
    private DeviceSetting setting;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public DeviceSetting getSetting() {
        return setting;
    }

    public void setSetting(DeviceSetting setting) {
        this.setting = setting;
    }
}
