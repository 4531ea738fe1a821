/*
 * Lays out each BluetoothDevice of the given list as an item_device row. The adapter keeps the
 * caller's list itself, not a copy, so devices the scan adds to that list appear once the adapter
 * is told the data changed.
 */
package com.oblavex.add100.bleantilost.ui.adapt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.R;

import java.util.List;

/**
 * A row per tag found by the bind screen's scan: its name and MAC.
 */
public class BindAdapt extends BaseAdapter {

    private Context mContext;
    private List<BluetoothDevice> devices;

    /**
     * The list is stored as passed, so the caller must not hand in null, and it keeps the list
     * that getCount and getView read.
     */
    public BindAdapt(Context mContext, List<BluetoothDevice> devices) {
        this.mContext = mContext;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable: once the list changes, the same id can
        // name another device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent but without attaching gives the row the list's layout
            // params, which the list then adds itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
        }
        // Both texts are set on every call, so a recycled row never keeps the previous device's
        // name or MAC.
        BluetoothDevice device = devices.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.mac)).setText(device.getAddress());
        return convertView;
    }
}
