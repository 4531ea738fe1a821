/*
 * Reads image, video or audio entries from the external MediaStore and turns each row into a
 * DeviceMedia. The three getters differ only in their content URI and column constants. Each sorts
 * by display name and passes the work to getContentProvider, which runs the query, copies the
 * path, name, size and id of every row, and closes the cursor.
 */
package com.oblavex.media.select;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.oblavex.media.select.bean.DeviceMedia;

import java.util.ArrayList;
import java.util.List;

public class MediaManager {

    //图片
    public List<DeviceMedia> getImage(Context context) {
       String[] projection=new String[]{
               MediaStore.Images.Media._ID,
               MediaStore.Images.Media.DISPLAY_NAME,
               MediaStore.Images.Media.DATA,
               MediaStore.Images.Media.SIZE
       };

        String sortOrder = MediaStore.Images.Media.DISPLAY_NAME;
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return getContentProvider(context,imageUri,projection, sortOrder);
    }

    //视频
    public List<DeviceMedia> getVideo(Context context) {

        String[] projection=new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE
        };
        String sortOrder = MediaStore.Video.Media.DISPLAY_NAME;
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        return getContentProvider(context,videoUri,projection, sortOrder);

    }

    //音频
    public List<DeviceMedia> getAudio(Context context) {
        String[] projection=new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE
        };

        String sortOrder = MediaStore.Audio.Media.DISPLAY_NAME;
        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        return getContentProvider(context,audioUri,projection, sortOrder);
    }

    public  List<DeviceMedia> getContentProvider(Context context,Uri uri,String[] projection,String sortOrder){
        List<DeviceMedia> list=new ArrayList<>();
        ContentResolver contentResolver=context.getContentResolver();

        // The selection keeps only rows whose size column exceeds 1024*100 = 102400 bytes, so
        // smaller files never appear in any list.
        Cursor cursor=contentResolver.query(uri, projection, "_size>1024*100", null, sortOrder);

        // A null cursor leaves the list empty, so callers get a list rather than null.
        if(cursor!=null) {
            while (cursor.moveToNext()) {
               DeviceMedia media = new DeviceMedia();
               // The Images column constants are used for every media type. They name the same
               // columns because all three classes take them from the shared MediaStore columns.
               // All four values, including size and id, are read as strings.
               media.setData(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
               media.setDisplay_name(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
               media.setSize(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
               media.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
               list.add(media);
            }
            cursor.close();
        }
        return list;

    }

}
