/*
 * Lazily builds one SQLite helper for bleantilost.db on the context from
 * MyApplication.getInstance, so that instance must already exist at the first getHelper call.
 * getHelper is synchronized, so concurrent first callers share one helper. onCreate makes the
 * three entity tables only when the file is new. onUpgrade is empty, so raising DB_VERSION alone
 * changes no table.
 */
package com.oblavex.add100.bleantilost.db;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.oblavex.add100.bleantilost.MyApplication;
import com.oblavex.add100.bleantilost.bean.BindDevice;
import com.oblavex.add100.bleantilost.bean.DeviceSetting;
import com.oblavex.add100.bleantilost.bean.Pet;

import java.sql.SQLException;

/**
 * The app's ORMLite database: the bind_device, pet and device_setting tables, shared by the DAO
 * helpers through getHelper.
 */
public class MyDBHelp extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "bleantilost.db";
    private static final int DB_VERSION = 1;
    private static MyDBHelp helper;

    private MyDBHelp() {
        super(MyApplication.getInstance(), DB_NAME, null, DB_VERSION);
    }

    /**
     * The class lock stops two threads that call this at the same moment from each making a
     * helper.
     */
    public static synchronized MyDBHelp getHelper() {
        if (helper == null) {
            helper = new MyDBHelp();
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // If any createTable call fails, the exception below leaves onCreate. SQLiteOpenHelper
            // runs onCreate in a transaction, so tables that were already made are rolled back
            // with it.
            TableUtils.createTable(connectionSource, BindDevice.class);
            TableUtils.createTable(connectionSource, Pet.class);
            TableUtils.createTable(connectionSource, DeviceSetting.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * The DAO helpers call this outside their try blocks, so a failure is thrown unchecked.
     */
    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) {
        try {
            return super.getDao(clazz);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
