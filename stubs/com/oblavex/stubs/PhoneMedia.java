/*
 * Stand-in for the phone's media store: a content provider for authority media (images and audio
 * under external/<kind>/media) and for the default ringtone under settings, holding rows in
 * SQLite for real files that a run creates, so the app's own projection, selection and sort order
 * are answered by SQLite; and the media player's data sources for those files and the default
 * ringtone. install() sets it up for a run.
 */
package com.oblavex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhoneMedia extends ContentProvider {

    private static SQLiteDatabase db;

    public static void install() {
        db = SQLiteDatabase.create(null);
        for (String kind : new String[]{"images", "audio"}) {
            db.execSQL("create table " + kind + "(_id integer primary key, _display_name text, _data text, _size integer)");
        }
        db.execSQL("create table system(name text, value text)");
        Uri ringtone = Settings.System.DEFAULT_RINGTONE_URI;
        ContentValues row = new ContentValues();
        row.put("name", Settings.System.RINGTONE);
        row.put("value", ringtone.toString());
        db.insert("system", null, row);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), ringtone),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Robolectric.setupContentProvider(PhoneMedia.class, "media");
        Robolectric.setupContentProvider(PhoneMedia.class, "settings");
    }

    /** A picture of this many bytes in the phone's Pictures folder, listed by the store. */
    public static File addImage(String name, int size) throws IOException {
        return add("images", Environment.DIRECTORY_PICTURES, name, size);
    }

    /** A sound of this many bytes in the phone's Music folder, listed and playable. */
    public static File addAudio(String name, int size) throws IOException {
        File file = add("audio", Environment.DIRECTORY_MUSIC, name, size);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return file;
    }

    private static File add(String kind, String folder, String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(folder), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        ContentValues row = new ContentValues();
        row.put("_display_name", name);
        row.put("_data", file.getPath());
        row.put("_size", file.length());
        db.insert(kind, null, row);
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** media: external/<kind>/media is table <kind>; settings: system/<name> is that row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getAuthority().equals("settings")) {
            return db.query("system", projection, "name=?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        return db.query(uri.getPathSegments().get(1), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
