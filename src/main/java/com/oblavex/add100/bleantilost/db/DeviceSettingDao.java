/*
 * Stores and reads DeviceSetting rows in device_setting through the DAO from MyDBHelp's shared
 * helper. Every method prints and swallows SQLException, so callers see a null result or an
 * unchanged table rather than an error. Update and delete locate the row by its generated id,
 * while lookup and raw removal go by MAC.
 */
package com.oblavex.add100.bleantilost.db;

import com.oblavex.add100.bleantilost.bean.DeviceSetting;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class DeviceSettingDao {

    public static void add(DeviceSetting setting) {
        Dao<DeviceSetting, Integer> dao = MyDBHelp.getHelper().getDao(DeviceSetting.class);
        try {
            dao.create(setting);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates each setting separately, so one failing row does not stop the rest and nothing is
     * rolled back.
     */
    public static void addAll(List<DeviceSetting> list) {
        Dao<DeviceSetting, Integer> dao = MyDBHelp.getHelper().getDao(DeviceSetting.class);

        for (DeviceSetting deviceSetting : list) {
            try {
                dao.create(deviceSetting);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches on the generated id, so the object must carry the id the database assigned, as
     * objects from a query or an earlier create do.
     */
    public static void delete(DeviceSetting setting) {
        Dao<DeviceSetting, Integer> dao = MyDBHelp.getHelper().getDao(DeviceSetting.class);
        try {
            dao.delete(setting);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<DeviceSetting> queryAll() {
        Dao<DeviceSetting, Integer> dao = MyDBHelp.getHelper().getDao(DeviceSetting.class);
        List<DeviceSetting> q = null;
        try {
            q = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return q;
    }

    public static void deleteByMac(String mac) {
        Dao<DeviceSetting, Integer> dao = MyDBHelp.getHelper().getDao(DeviceSetting.class);
        try {
            String sql = "delete from device_setting where MAC=?";
            dao.executeRaw(sql, mac);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * 更新
     *
     * @param setting
     */
    public static void update(DeviceSetting setting) {
        // dao.update rewrites every mapped column of the row with the object's id, so any field
        // left unset on the object overwrites the stored value.
        Dao<DeviceSetting, Integer> dao = MyDBHelp.getHelper().getDao(DeviceSetting.class);
        try {
            dao.update(setting);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row whose MAC equals mac, or null for no match or a failed query; the
     * column name matches the one in the raw delete above.
     */
    public static DeviceSetting findByMac(String mac) {
        Dao<DeviceSetting, Integer> dao = MyDBHelp.getHelper().getDao(DeviceSetting.class);
        DeviceSetting q = null;
        try {
            q = dao.queryBuilder().where().eq("MAC", mac).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return q;
    }

}
