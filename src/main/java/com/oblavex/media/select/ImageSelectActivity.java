/*
 * Lets the user pick one picture from the device's external images and return it to the caller.
 * Images are loaded through MediaManager into a GridView backed by ImageAdapt. Tapping a cell
 * opens a full-screen preview dialog, and only that dialog's confirm button marks the cell by
 * storing its position in the adapter. The header's confirm button then looks the picture up by
 * that position and returns it under the "media" extra with RESULT_OK, while back returns
 * RESULT_CANCELED.
 */
package com.oblavex.media.select;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavex.media.select.adapt.ImageAdapt;
import com.oblavex.media.select.bean.DeviceMedia;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImageSelectActivity extends Activity implements AdapterView.OnItemClickListener {

    private ImageAdapt adapt;

    private List<DeviceMedia> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        MediaManager mediaManager = new MediaManager();
        // This is kept in a field because both the preview and the confirm handler index into it
        // by grid position.
        images = mediaManager.getImage(this);

        GridView gridView = (GridView) findViewById(R.id.grid);
        adapt = new ImageAdapt(this, images);
        gridView.setAdapter(adapt);
        gridView.setOnItemClickListener(this);

        TextView cancel = (TextView) findViewById(R.id.media_back);
        TextView title = (TextView) findViewById(R.id.media_title);
        TextView confirm = (TextView) findViewById(R.id.media_confirm);

        title.setText(R.string.media_pic_title);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's selected position is negative until a picture is chosen.
                DeviceMedia media = adapt.getSelectPosition() < 0 ? null : images.get(adapt.getSelectPosition());
                // With nothing chosen, a long toast is shown and the activity stays open.
                if (media == null) {
                    Toast.makeText(ImageSelectActivity.this, "请选择一个图片", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("media", media);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap only opens the preview and does not change the selection.
        showImage(position);
    }

    //显示大图
    private void showImage(final int position) {
        // The preview dialog uses its own layout with the same header views as the activity,
        // relabelled for previewing and selecting.
        DeviceMedia deviceMedia = images.get(position);
        View v = getLayoutInflater().inflate(R.layout.media_dialog_image, null);
        ImageView imageView = (ImageView) v.findViewById(R.id.img);

        TextView title = (TextView) v.findViewById(R.id.media_title);
        TextView back = (TextView) v.findViewById(R.id.media_back);
        TextView confirm = (TextView) v.findViewById(R.id.media_confirm);

        confirm.setText(R.string.media_pic_select);
        title.setText(R.string.media_pic_preview);

        final Dialog dialog = new Dialog(this, R.style.Transparent);
        dialog.setContentView(v);
        dialog.show();

        // The stored value is a plain file path, so the file scheme is prefixed to give the image
        // loader a URI it reads from local storage.
        ImageLoader.getInstance().displayImage("file://" + deviceMedia.getData(), imageView);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes, then the position is stored and the grid redraws with the new
                // mark. The position is final so this listener can capture it.
                dialog.dismiss();
                adapt.setSelectPosition(position);
                adapt.notifyDataSetChanged();
            }
        });
    }
}
