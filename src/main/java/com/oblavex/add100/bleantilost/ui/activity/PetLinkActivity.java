/*
 * First step of binding a tag: lists the pets that are not bound yet. Picking one opens
 * BindActivity with that pet's id; with none left, it says so and offers the pet screen.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.ui.adapt.DeviceAdapt;

import java.util.List;

public class PetLinkActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private List<Pet> pets;
    private DeviceAdapt adapt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_link);
        HeadWieget head = new HeadWieget();
        head.title.setText(R.string.pet_link_title);
        head.rightIV.setVisibility(View.GONE);
        pets = PetDao.queryByStatue("0");
        adapt = new DeviceAdapt(this, pets);
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapt);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pets added or bound on another screen are taken in on the way back.
        pets.clear();
        pets.addAll(PetDao.queryByStatue("0"));
        adapt.notifyDataSetChanged();
        if (pets.isEmpty()) {
            showConfirmdMsg("", getString(R.string.pet_link_none), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideDialog();
                    startMeActivity(PetSelectActivity.class);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Pet pet = (Pet) parent.getItemAtPosition(position);
        Bundle bundle = new Bundle();
        bundle.putString("petid", pet.getId() + "");
        startMeActivity(BindActivity.class, bundle);
        finish();
    }
}
