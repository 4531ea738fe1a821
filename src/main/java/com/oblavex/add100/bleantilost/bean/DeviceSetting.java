/*
 * Holds one device's alert and light preferences, stored as rows of the device_setting table
 * through ORMLite, with a generated id and a MAC that the settings DAO uses for lookup. The
 * setters only store values and check nothing against the constants declared beside each field, so
 * callers must keep warn_distance, light_color and safeGap in range. getLightByte turns the stored
 * colour code into a one-byte array.
 */
package com.oblavex.add100.bleantilost.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "device_setting")
public class DeviceSetting {

    /**
     * The database assigns this on create, so it is only meaningful after the row has been
     * inserted; ORMLite update and delete match rows by it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String MAC;

    @DatabaseField
    private boolean warn_enable;

    @DatabaseField
    private int warn_distance;//0漏出  1附近  2中间  3远
    /**
     * No constant is declared for 0, so only the levels 1 to 3 have names here.
     */
    public static final int DISTANCE_NEARBY = 1;
    public static final int DISTANCE_MIDDLE = 2;
    public static final int DISTANCE_FARAWAY = 3;

    @DatabaseField
    private boolean warn_vibrate;

    @DatabaseField
    private boolean warn_ring;

    @DatabaseField
    private String ringPath;

    @DatabaseField
    private boolean light_open;

    @DatabaseField
    private int light_color;
    public static final int LIGHT_RED = 1;
    public static final int LIGHT_GREEN = 2;
    public static final int LIGHT_BLUE = 3;
    public static final int LIGHT_RED_GREEN = 4;
    public static final int LIGHT_GREEN_BLUE = 5;
    public static final int LIGHT_RED_BLUE = 6;
    public static final int LIGHT_RED_GREEN_BLUE = 7;

    @DatabaseField
    private double safeGap;
    /**
     * These gaps share names with the distance levels, but nothing in this class ties safeGap to
     * warn_distance, so a caller has to keep the two in step.
     */
    public static final double DISTANCE_GAP_NEARBY=5;
    public static final double DISTANCE_GAP_MIDDLE=10;
    public static final double DISTANCE_GAP_FARAWAY=15;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public boolean isWarn_enable() {
        return warn_enable;
    }

    public void setWarn_enable(boolean warn_enable) {
        this.warn_enable = warn_enable;
    }

    public int getWarn_distance() {
        return warn_distance;
    }

    public void setWarn_distance(int warn_distance) {
        this.warn_distance = warn_distance;
    }

    public boolean isWarn_vibrate() {
        return warn_vibrate;
    }

    public void setWarn_vibrate(boolean warn_vibrate) {
        this.warn_vibrate = warn_vibrate;
    }

    public boolean isWarn_ring() {
        return warn_ring;
    }

    public void setWarn_ring(boolean warn_ring) {
        this.warn_ring = warn_ring;
    }

    public String getRingPath() {
        return ringPath;
    }

    public void setRingPath(String ringPath) {
        this.ringPath = ringPath;
    }

    public boolean isLight_open() {
        return light_open;
    }

    public void setLight_open(boolean light_open) {
        this.light_open = light_open;
    }

    public int getLight_color() {
        return light_color;
    }

    public void setLight_color(int light_color) {
        this.light_color = light_color;
    }

    public double getSafeGap() {
        return safeGap;
    }

    public void setSafeGap(double safeGap) {
        this.safeGap = safeGap;
    }

    /**
     * Maps light_color onto a one-element array, where each named code gives the same number as
     * its byte, e.g. LIGHT_RED_BLUE (6) gives 0x06. Any other value, including the 0 of a fresh
     * object, matches no case and returns the array still holding 0, because Java zero-fills new
     * byte arrays.
     */
    public byte[] getLightByte(){
        byte[] bytes = new byte[1];
        switch (light_color){
            case LIGHT_RED:
                bytes[0]=0x01;
                break;
            case LIGHT_GREEN:
                bytes[0]=0x02;
                break;
            case LIGHT_BLUE:
                bytes[0]=0x03;
                break;
            case LIGHT_RED_GREEN:
                bytes[0]=0x04;
                break;
            case LIGHT_GREEN_BLUE:
                bytes[0]=0x05;
                break;
            case LIGHT_RED_BLUE:
                bytes[0]=0x06;
                break;
            case LIGHT_RED_GREEN_BLUE:
                bytes[0]=0x07;
                break;
        }
        return bytes;
    }
}
