/*
 * Bundles a bitmap, an integer gap and a MAC string into one value, with plain getters and setters
 * and no validation.
 */
package com.oblavex.add100.bleantilost.bean;

import android.graphics.Bitmap;

public class SearchViewBean {

    private Bitmap bitmap;
    private int gap;
    private String mac;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

}
