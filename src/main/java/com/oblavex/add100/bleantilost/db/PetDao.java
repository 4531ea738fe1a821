/*
 * Stores and fetches Pet rows through the DAO from MyDBHelp's shared helper, with lookups by
 * generated id or bindStatue and removal by object or by bindDeviceMac. Errors are printed and
 * swallowed, so a null result can mean either that nothing was found or that the query failed.
 */
package com.oblavex.add100.bleantilost.db;

import com.oblavex.add100.bleantilost.bean.Pet;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class PetDao {

    public static void add(Pet p) {
        Dao<Pet, Integer> dao = MyDBHelp.getHelper().getDao(Pet.class);
        try {
            dao.create(p);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts each pet on its own, so a failing one is skipped and the rest are still added.
     */
    public static void addAll(List<Pet> list) {
        Dao<Pet, Integer> dao = MyDBHelp.getHelper().getDao(Pet.class);
        for (final Pet p : list) {
            try {
                dao.create(p);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static List<Pet> queryAll() {
        Dao<Pet, Integer> dao = MyDBHelp.getHelper().getDao(Pet.class);
        List<Pet> q = null;
        try {
            q = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return q;
    }

    /**
     * queryForId returns null when no row has this id, which callers cannot tell apart from a
     * failed query.
     */
    public static Pet findById(int id) {
        Dao<Pet, Integer> dao = MyDBHelp.getHelper().getDao(Pet.class);
        Pet q = null;
        try {
            q = dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return q;
    }

    /**
     * Matches bindStatue by exact string equality and returns every match; an empty list means
     * none matched, while null means the query failed.
     */
    public static List<Pet> queryByStatue(String statue) {
        Dao<Pet, Integer> dao = MyDBHelp.getHelper().getDao(Pet.class);
        List<Pet> q = null;
        try {
            q = dao.queryBuilder().where()
                    .eq("bindStatue", statue)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return q;
    }

    public static void update(Pet p) {
        Dao<Pet, Integer> dao = MyDBHelp.getHelper().getDao(Pet.class);
        try {
            dao.update(p);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void deleteByMac(String mac){
        Dao<Pet, Integer> dao = MyDBHelp.getHelper().getDao(Pet.class);
        try {
            // Removes every pet whose bindDeviceMac equals mac, not just the first, and leaves the
            // device_setting and bind_device rows for that MAC in place.
            String sql = "delete from pet where bindDeviceMac=?";
            dao.executeRaw(sql,mac);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void delete(Pet pet){
        Dao<Pet, Integer> dao = MyDBHelp.getHelper().getDao(Pet.class);
        try {
            dao.delete(pet);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
