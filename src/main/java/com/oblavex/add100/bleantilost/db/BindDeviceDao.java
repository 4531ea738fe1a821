/*
 * Reads and writes BindDevice rows of bind_device, fetching the DAO from MyDBHelp's shared helper
 * on each call. Each method catches SQLException and only prints it, so no error reaches callers:
 * a failed write does nothing and a failed query returns null. Rows are found by MAC or bindPetId
 * and removed by MAC or SN.
 */
package com.oblavex.add100.bleantilost.db;

import com.oblavex.add100.bleantilost.bean.BindDevice;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class BindDeviceDao {

    /**
     * Inserts rows one by one with no transaction, so an item that fails is skipped while those
     * before and after it are still stored.
     */
    public static void addAll(List<BindDevice> list){
        Dao<BindDevice, Integer> dao = MyDBHelp.getHelper().getDao(BindDevice.class);
        for (final BindDevice p : list) {
            try {
                dao.create(p);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns only the first match when several rows share the pet id; null means either no row or
     * a failed query.
     */
    public static BindDevice queryByPetId(String petId){
        Dao<BindDevice, Integer> dao = MyDBHelp.getHelper().getDao(BindDevice.class);
        BindDevice query = null;
        try {
            query = dao.queryBuilder().where().eq("bindPetId",petId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query;
    }

    public static void deleteBySn(String sn){
        Dao<BindDevice, Integer> dao = MyDBHelp.getHelper().getDao(BindDevice.class);
        try {
            // Raw SQL bypasses the entity mapping, so this column name must match the table
            // exactly as it was created.
            String sql = "delete from bind_device where SN = ?";
            dao.executeRaw(sql,sn);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void deleteByMac(String mac){
        Dao<BindDevice, Integer> dao = MyDBHelp.getHelper().getDao(BindDevice.class);
        try {
            String sql = "delete from bind_device where mac = ?";
            dao.executeRaw(sql,mac);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<BindDevice> queryAll() {
        Dao<BindDevice, Integer> dao = MyDBHelp.getHelper().getDao(BindDevice.class);
        List<BindDevice> q = null;
        try {
            q = dao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return q;
    }

    public static BindDevice queryByMac(String mac) {
        Dao<BindDevice, Integer> dao = MyDBHelp.getHelper().getDao(BindDevice.class);
        BindDevice q = null;
        try {
            q = dao.queryBuilder().where().eq("mac",mac).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return q;
    }

    public static void add(BindDevice p){
        Dao<BindDevice, Integer> dao = MyDBHelp.getHelper().getDao(BindDevice.class);
        try {
            dao.create(p);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void update(BindDevice p) {
        Dao<BindDevice, Integer> dao = MyDBHelp.getHelper().getDao(BindDevice.class);
        try {
            dao.update(p);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
