/*
 * Reads PetVarify rows from the pet table of a separate SQLite database opened through
 * PetVarifyDBHelp, not the ORMLite helper the other DAOs use. Each query opens the helper, runs
 * one parameterised select, maps the cursor with cursor2Bean, and closes the cursor and then the
 * helper before returning, so no connection outlives a call. The two list queries sort by the
 * Chinese or English character column, and TYPE_CAT and TYPE_DOG are the type strings this class
 * names.
 */
package com.oblavex.add100.bleantilost.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavex.add100.bleantilost.MyApplication;
import com.oblavex.add100.bleantilost.bean.PetVarify;

import java.util.ArrayList;
import java.util.List;

public class PetVarityDao {
    public static final String TYPE_CAT="cat";
    public static final String TYPE_DOG="dog";

    public static List<PetVarify> queryChineseByType(String type){
        PetVarifyDBHelp db = new PetVarifyDBHelp(MyApplication.getInstance());
        // A writable handle is requested even though only reads follow.
        SQLiteDatabase writableDatabase = db.getWritableDatabase();
        String sql = "select * from pet where type=? order by character_cn";
        Cursor cursor = writableDatabase.rawQuery(sql, new String[]{type});
        List<PetVarify> varifies = cursor2Bean(cursor);
        // The cursor is closed only after cursor2Bean has copied every row into beans, so the
        // returned list stays usable once the database is closed.
        cursor.close();
        db.close();
        return varifies;
    }

    public static List<PetVarify> queryEnlishByType(String type){
        PetVarifyDBHelp db = new PetVarifyDBHelp(MyApplication.getInstance());
        SQLiteDatabase writableDatabase = db.getWritableDatabase();
        String sql = "select * from  pet where type=? order by character_en";
        Cursor cursor = writableDatabase.rawQuery(sql, new String[]{type});
        List<PetVarify> varifies = cursor2Bean(cursor);
        cursor.close();
        db.close();
        return varifies;
    }

    /**
     * Returns null when no row has this id.
     */
    public static PetVarify queryById(String id){
        PetVarifyDBHelp db = new PetVarifyDBHelp(MyApplication.getInstance());
        SQLiteDatabase writableDatabase = db.getWritableDatabase();
        String sql = "select * from  pet where id = ?";
        Cursor cursor = writableDatabase.rawQuery(sql, new String[]{id});
        List<PetVarify> varifies = cursor2Bean(cursor);
        cursor.close();
        db.close();
        // When several rows share the id, only the first one the cursor returns is kept.
        return varifies.isEmpty()?null:varifies.get(0);
    }

    /**
     * 结果集解析
     */
    private static List<PetVarify> cursor2Bean(Cursor cursor){

        List<PetVarify> list = new ArrayList<>();
        // The cursor starts before its first row, so an empty result skips the loop and returns an
        // empty list, never null.
        while (cursor.moveToNext()){
            PetVarify varify = new PetVarify();

            // getColumnIndex returns -1 for a missing column and getString then fails, so the
            // table must have all seven of these columns.
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name_en = cursor.getString(cursor.getColumnIndex("name_en"));
            String name_cn = cursor.getString(cursor.getColumnIndex("name_cn"));
            String character_en = cursor.getString(cursor.getColumnIndex("character_en"));
            String character_cn = cursor.getString(cursor.getColumnIndex("character_cn"));
            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            String type = cursor.getString(cursor.getColumnIndex("type"));

            varify.setId(id);
            varify.setName_en(name_en);
            varify.setName_cn(name_cn);
            varify.setCharacter_en(character_en);
            varify.setCharacter_cn(character_cn);
            varify.setAvatar(avatar);
            varify.setType(type);

            list.add(varify);
        }
        return list;
    }

}
