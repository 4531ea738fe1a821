package com.oblavex.media.select.bean;

import java.io.Serializable;

/**
 * One file of the phone's media store: its row id, display name, path (data) and size in bytes.
 */
public class DeviceMedia implements Serializable {
    private String id;
    private String display_name;
    private String data;
    private String size;

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
