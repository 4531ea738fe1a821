/*
 * Lets the user pick one audio file from the device's external media store and hand it back to the
 * calling activity. The list comes from MediaManager and is shown in a ListView through
 * AudioAdapt, which also remembers the chosen entry. Confirm returns that DeviceMedia under the
 * "media" extra with RESULT_OK, while back returns RESULT_CANCELED with no data.
 */
package com.oblavex.media.select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavex.media.select.adapt.AudioAdapt;
import com.oblavex.media.select.bean.DeviceMedia;

import java.util.List;

public class AudioSelectActivity extends Activity implements AdapterView.OnItemClickListener {

    private AudioAdapt adapt;

    private List<DeviceMedia> audios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_activity_audio);
        MediaManager mediaManager = new MediaManager();
        // The query runs on the main thread during creation, and the list is kept in a field so an
        // item click can map its position back to an entry.
        audios = mediaManager.getAudio(this);


        ListView listView = (ListView) findViewById(R.id.media_list);
        adapt = new AudioAdapt(this, audios);
        listView.setAdapter(adapt);
        listView.setOnItemClickListener(this);

        TextView cancel = (TextView) findViewById(R.id.media_back);
        TextView title = (TextView) findViewById(R.id.media_title);
        TextView confirm = (TextView) findViewById(R.id.media_confirm);

        title.setText(R.string.audio_title);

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
                DeviceMedia media = adapt.getSelectMedia();
                // This is null until an item has been tapped, so confirming with nothing chosen
                // shows a long toast and leaves the screen open.
                if (media == null) {
                    Toast.makeText(AudioSelectActivity.this, "请选择一个音频文件", Toast.LENGTH_LONG).show();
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
        // The adapter stores the chosen object itself rather than its position, and the refresh
        // redraws the list to show the new mark.
        adapt.setSelectMedia(audios.get(position));
        adapt.notifyDataSetChanged();
    }
}
