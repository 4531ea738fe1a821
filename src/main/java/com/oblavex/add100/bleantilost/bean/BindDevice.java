package com.oblavex.add100.bleantilost.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A tag bound to a pet; column names must match the raw SQL and query strings in BindDeviceDao.
 */
@DatabaseTable(tableName = "bind_device")
public class BindDevice {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String mac;

    /**
     * The tag's serial number as comma-separated decimals, as BleMessage.getStringValue gives it.
     */
    @DatabaseField
    private String SN;

    @DatabaseField
    private String name;

    @DatabaseField
    private Date bindDate;

    @DatabaseField
    private String bindPetId;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSN() {
        return SN;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBindDate(Date bindDate) {
        this.bindDate = bindDate;
    }

    public String getBindPetId() {
        return bindPetId;
    }

    public void setBindPetId(String bindPetId) {
        this.bindPetId = bindPetId;
    }
}
