/*
 * Opens pet_varify.db and, only when that file does not exist yet, makes the table and copies the
 * asset into it, one row for each line that is not blank. Each line is split on '|' and its fields
 * are bound in order to the seven columns. String.split drops trailing empty fields, so a line
 * that ends in empty columns yields fewer values.
 */
package com.oblavex.add100.bleantilost.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The breed database read by PetVarityDao: table pet, filled on creation from the file
 * assets/pet_varify.txt that the app ships, one breed a line with its columns split by '|'.
 */
public class PetVarifyDBHelp extends SQLiteOpenHelper {

    private static final String DB_NAME = "pet_varify.db";
    private static final String DATA_FILE = "pet_varify.txt";
    /**
     * Kept for onCreate, which runs at the first getReadableDatabase or getWritableDatabase call
     * and not in the constructor.
     */
    private final Context context;

    public PetVarifyDBHelp(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so a repeated id in the file makes that insert throw a runtime
        // SQLiteException, which is not caught here.
        db.execSQL("create table pet(id integer primary key, name_en text, name_cn text,"
                + " character_en text, character_cn text, avatar text, type text)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(DATA_FILE), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    db.execSQL("insert into pet(id, name_en, name_cn, character_en, character_cn, avatar, type)"
                            + " values(?, ?, ?, ?, ?, ?, ?)", line.split("\\|"));
                }
            }
        } catch (IOException e) {
            // Leaves onCreate inside SQLiteOpenHelper's transaction, so the half-filled table is
            // rolled back and the next open tries again.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Empty, and the version stays 1, so an existing file never reloads: a changed asset reaches
     * only a new install or cleared data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
