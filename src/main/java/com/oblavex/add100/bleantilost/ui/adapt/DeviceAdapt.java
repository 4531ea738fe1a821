/*
 * Shows each Pet of the given list as an item_device row with only its name. The list is kept by
 * reference, which lets PetLinkActivity clear and refill it in onResume and then notify the
 * adapter without making a new one.
 */
package com.oblavex.add100.bleantilost.ui.adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.Pet;

import java.util.List;

/**
 * A row per pet, showing its name; getItem gives the Pet.
 */
public class DeviceAdapt extends BaseAdapter {

    private Context mContext;
    private List<Pet> pets;

    public DeviceAdapt(Context mContext, List<Pet> pets) {
        this.mContext = mContext;
        this.pets = pets;
    }

    @Override
    public int getCount() {
        return pets.size();
    }

    @Override
    public Object getItem(int position) {
        return pets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a different pet after the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
            // The MAC view is hidden only at inflation. That is enough because every row this
            // adapter recycles was inflated here.
            convertView.findViewById(R.id.mac).setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(pets.get(position).getName());
        return convertView;
    }
}
