/*
 * Shows each media file's picture in a grid cell, loaded from its path through the Universal Image
 * Loader, and checks the cell at selectPosition. The selection is a position, not a file, so it
 * names another file if the list changes. setSelectPosition does not redraw, so callers notify the
 * adapter.
 */
package com.oblavex.media.select.adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblavex.media.select.R;
import com.oblavex.media.select.bean.DeviceMedia;

import java.util.List;

/**
 * A grid cell per picture; the selected position shows its check mark, -1 while none is chosen.
 */
public class ImageAdapt extends BaseAdapter {

    private Context mContext;
    private List<DeviceMedia> medias;
    private int selectPosition = -1;

    public ImageAdapt(Context mContext, List<DeviceMedia> medias) {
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
            // The name view is hidden only at inflation, which covers recycled cells as well.
            convertView.findViewById(R.id.media_name).setVisibility(View.GONE);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.media_img);
        ImageLoader.getInstance().displayImage("file://" + medias.get(position).getData(), image);
        // The default -1 matches no position, so no cell is checked until one is chosen.
        convertView.findViewById(R.id.media_check).setVisibility(position == selectPosition ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }
}
