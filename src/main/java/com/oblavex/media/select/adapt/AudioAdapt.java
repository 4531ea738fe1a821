/*
 * Lists audio files by display name, with the picture view hidden. It marks the row whose
 * DeviceMedia is selectMedia. The match is by identity, so the selection must be an element of
 * this same list. setSelectMedia does not redraw, so a caller that changes it must notify the
 * adapter.
 */
package com.oblavex.media.select.adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblavex.media.select.R;
import com.oblavex.media.select.bean.DeviceMedia;

import java.util.List;

/**
 * A row per audio file with its name; the selected one shows its check mark.
 */
public class AudioAdapt extends BaseAdapter {

    private Context mContext;
    private List<DeviceMedia> medias;
    private DeviceMedia selectMedia;

    public AudioAdapt(Context mContext, List<DeviceMedia> medias) {
        this.mContext = mContext;
        this.medias = medias;
    }

    @Override
    public int getCount() {
        return medias.size();
    }

    @Override
    public Object getItem(int position) {
        return medias.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.media_item, parent, false);
            // The picture is hidden at inflation only. Every recycled row came from here, so it
            // stays hidden.
            convertView.findViewById(R.id.media_img).setVisibility(View.GONE);
        }
        DeviceMedia media = medias.get(position);
        ((TextView) convertView.findViewById(R.id.media_name)).setText(media.getDisplay_name());
        // INVISIBLE rather than GONE keeps the mark's space, so names line up whether a row is
        // checked or not.
        convertView.findViewById(R.id.media_check).setVisibility(media == selectMedia ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    public DeviceMedia getSelectMedia() {
        return selectMedia;
    }

    /**
     * Passing null clears the mark from every row after the next redraw.
     */
    public void setSelectMedia(DeviceMedia selectMedia) {
        this.selectMedia = selectMedia;
    }
}
