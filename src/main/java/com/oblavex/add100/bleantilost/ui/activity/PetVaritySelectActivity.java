/*
 * Lets the user pick a breed in two steps: a dog/cat fragment first, then a
 * PetVarifySelectFragment built for the chosen type. The activity receives the type-button clicks,
 * the list-item clicks and the save click. The last item clicked is kept in selectPetVarify. Save
 * returns it to the caller under "petVarify" with RESULT_OK.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.PetVarify;
import com.oblavex.add100.bleantilost.ui.fragment.DogOrCatFragment;
import com.oblavex.add100.bleantilost.ui.fragment.PetVarifySelectFragment;

public class PetVaritySelectActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private PetVarifySelectFragment petVarifySelectFragment;
    private DogOrCatFragment dogOrCatFragment;
    private HeadWieget headWieget;
    /**
     * The most recent list item clicked; it stays null until an item is picked, and save checks
     * for that.
     */
    private PetVarify selectPetVarify;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_varify);
        headWieget = new HeadWieget();
        headWieget.title.setText(R.string.pet_select_head);
        headWieget.right_tv.setOnClickListener(this);
        headWieget.right_tv.setText(R.string.save);
        headWieget.rightIV.setVisibility(View.GONE);
        // The save button stays hidden until goNext shows the breed list.
        headWieget.right_tv.setVisibility(View.GONE);
        dogOrCatFragment = new DogOrCatFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragmelayout, dogOrCatFragment);
        transaction.show(dogOrCatFragment);
        transaction.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only reachable after goNext has created petVarifySelectFragment, because the breed list
        // exists only in that fragment; the fragment is told which breed is selected.
        selectPetVarify = (PetVarify) parent.getItemAtPosition(position);
        petVarifySelectFragment.setSelectPetVarify(selectPetVarify);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.type_dog:
                // The type string is passed to the breed fragment as its "type" argument.
                goNext("dog");
                break;
            case R.id.type_cat:
                goNext("at");
                break;
            case R.id.head_right_tv:
                // Saving with nothing picked shows a message and keeps the screen open.
                if (selectPetVarify == null) {
                    showMsg("", "请选择一个种类");
                } else {
                    Bundle bundle = new Bundle();
                    // PetActivity reads the result back under the same "petVarify" key.
                    bundle.putSerializable("petVarify", selectPetVarify);
                    setResult(RESULT_OK,new Intent().putExtras(bundle));
                    finish();
                }

                break;
        }
    }

    private void goNext(String type) {
        petVarifySelectFragment = new PetVarifySelectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        petVarifySelectFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The dog/cat fragment is hidden rather than removed, so it stays in the fragment manager
        // under the breed list.
        transaction.hide(dogOrCatFragment);
        transaction.add(R.id.fragmelayout, petVarifySelectFragment);
        transaction.show(petVarifySelectFragment);
        transaction.commit();
        headWieget.right_tv.setVisibility(View.VISIBLE);
    }
}
