/*
 * Lists every stored pet as an avatar view. Tapping an avatar opens PetActivity to edit that pet,
 * the add button opens it empty, and a long press offers to delete a pet that has no bound device.
 * pets and viewList are parallel lists: viewList.get(i) shows pets.get(i), so every change to pets
 * is followed by reSetSelect to rebuild the views in the same order. Any RESULT_OK from
 * PetActivity reloads the whole list from PetDao.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.BindDevice;
import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.db.BindDeviceDao;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.ui.view.PetSelectView;

import java.util.ArrayList;
import java.util.List;

public class PetSelectActivity extends BaseActivity implements View.OnLongClickListener, View.OnClickListener {


    private List<Pet> pets;
    /**
     * Holds only the pet avatars, in the same order as pets; the invisible end spacers are never
     * added here.
     */
    private List<PetSelectView> viewList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_petselect);
        initData();
        initView();
    }

    private void initData() {
        pets = new ArrayList<>();
        pets.addAll(PetDao.queryAll());
        viewList = new ArrayList<>();
    }

    private void initView() {
        HeadWieget head = new HeadWieget();
        head.title.setText(R.string.pet_select_title);
        reSetSelect();
        findViewById(R.id.add).setOnClickListener(this);
    }

    /**
     * Rebuilds everything from scratch: it clears the container and viewList, then adds one view
     * per pet between two spacers.
     */
    private void reSetSelect() {
        viewList.clear();
        ViewGroup layout = (ViewGroup) findViewById(R.id.scrollpet);
        layout.removeAllViews();
        // An invisible PetSelectView keeps its layout space but has no listener and no pet, so it
        // pads the start of the row; a second one pads the end.
        PetSelectView transLayout= new PetSelectView(this);
        layout.addView(transLayout,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        transLayout.setVisibility(View.INVISIBLE);
        for (Pet pet : pets) {
            PetSelectView selectView = new PetSelectView(this);
            layout.addView(selectView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewList.add(selectView);
            selectView.setOnLongClickListener(this);
            selectView.setOnClickListener(this);
            selectView.setName(pet.getName());
            selectView.setAvatar(pet.getImagePath());
        }
        if (!viewList.isEmpty()) {
            // The first pet's avatar is drawn at 1.2 times its normal size; with no pets nothing
            // is scaled.
            viewList.get(0).scaleAvatar(1.2f);
        }
        transLayout= new PetSelectView(this);
        layout.addView(transLayout,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        transLayout.setVisibility(View.INVISIBLE);

    }

    @Override
    public boolean onLongClick(View v) {

        Pet pet = null;
        // Finds the pet by matching the view's identity against viewList; its index in viewList is
        // also its index in pets.
        for (int i = 0; i < viewList.size(); i++) {
            if (v == viewList.get(i)) {
                pet = pets.get(i);
                break;
            }
        }
        final Pet finalPet = pet;
        // Deleting is refused while any device is bound to this pet's id.
        BindDevice device = BindDeviceDao.queryByPetId(pet.getId() + "");
        if (device == null) {
            showConfirmdMsg("warn", getString(R.string.pet_select_confirm) + pet.getName() + "?", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PetDao.delete(finalPet);
                    // The pet is removed from the list before the rebuild so that views and pets
                    // stay aligned.
                    pets.remove(finalPet);
                    reSetSelect();
                    hideDialog();
                }
            });
        } else {
            showMsg("error", getString(R.string.pet_select_remove_error));
        }

        // The long press is consumed, so the click listener does not fire when the finger lifts.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every successful result, whether from an add or an edit, triggers a full reload.
        if (resultCode == RESULT_OK) {
            pets.clear();
            pets.addAll(PetDao.queryAll());
            reSetSelect();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add) {
            Intent intent = new Intent(this, PetActivity.class);
            // Adding and editing share request code 100, and onActivityResult treats both the same
            // way.
            startActivityForResult(intent, 100);
        } else {
            Pet pet = null;
            for (int i = 0; i < viewList.size(); i++) {
                if (v == viewList.get(i)) {
                    pet = pets.get(i);
                    break;
                }
            }
            if (pet != null) {
                Intent intent = new Intent(this, PetActivity.class);
                // The id is sent as a string because PetActivity reads it with getStringExtra and
                // parses it.
                intent.putExtra("id", pet.getId()+"");
                startActivityForResult(intent, 100);
            }
        }


    }


}
