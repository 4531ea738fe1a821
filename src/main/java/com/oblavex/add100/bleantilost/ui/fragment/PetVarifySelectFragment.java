/*
 * Shows the breeds of one pet type, dog or cat, read from PetVarityDao in the current language,
 * and lets the user search them by name or jump to them by letter. initData loads the full list
 * and copies it into a second list that the PetSelectAdapt shares. The text watcher refills that
 * shared list in place, and the SideBar scrolls within it. Row clicks go to the host activity, and
 * setSelectPetVarify lets the host highlight the chosen breed.
 */
package com.oblavex.add100.bleantilost.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.PetVarify;
import com.oblavex.add100.bleantilost.db.PetVarityDao;
import com.oblavex.add100.bleantilost.ui.adapt.PetSelectAdapt;
import com.oblavex.add100.bleantilost.ui.view.SideBar;
import com.oblavex.add100.bleantilost.utils.StringUtils;
import com.oblavex.add100.bleantilost.utils.XmlSettingUtils;

import java.util.ArrayList;
import java.util.List;

public class PetVarifySelectFragment extends BaseFragment {
    private View mainView;
    /**
     * The full query result, never changed after initData.
     */
    private List<PetVarify> allPetVarifyList;
    /**
     * The rows on screen. The adapter holds this same instance, so it is changed only in place,
     * never replaced.
     */
    private List<PetVarify> petVarifyList;
    private PetSelectAdapt adapter;
    private int language;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_pet_select, null);

        return mainView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData must run first, because initView builds the adapter on petVarifyList.
        initData();
        initView();
    }

    private void initView() {
        final ListView listView = (ListView) findViewById(R.id.list);
        adapter = new PetSelectAdapt(getActivity(), petVarifyList, XmlSettingUtils.getLanguage());
        listView.setAdapter(adapter);
        listView.smoothScrollToPosition(4);
        // The host activity must implement AdapterView.OnItemClickListener, and the position it
        // receives indexes the filtered petVarifyList, not allPetVarifyList.
        listView.setOnItemClickListener((AdapterView.OnItemClickListener) getActivity());
        final SideBar sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Scrolls to the first row whose letter equals the touched one; for letters A, B,
                // B, C, touching "B" scrolls to position 1, and a letter with no row scrolls
                // nowhere.
                for (int i = 0; i < petVarifyList.size(); i++) {
                    PetVarify petvarify = petVarifyList.get(i);
                    int position = -1;
                    // Any language other than English is matched against the _cn letters.
                    if (language == XmlSettingUtils.LANGUAGE_ENGLISH) {
                        if (petvarify.getCharacter_en().equals(s))
                            position = i;
                    } else {
                        if (petvarify.getCharacter_cn().equals(s))
                            position = i;
                    }

                    if (position > -1) {
                        listView.smoothScrollToPosition(position);
                        break;
                    }
                }
            }
        });
        EditText input = (EditText) findViewById(R.id.input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A blank search restores the full list; any other text rebuilds it from
                // allPetVarifyList, so narrowing and widening both start from the full data.
                if (StringUtils.isExpmty(s.toString())) {
                    petVarifyList.clear();
                    petVarifyList.addAll(allPetVarifyList);
                } else {
                    petVarifyList.clear();
                    // Substring match, case-sensitive; for a language other than Chinese or
                    // English the filtered list stays empty.
                    for (PetVarify petVarify : allPetVarifyList) {
                        switch (language) {
                            case XmlSettingUtils.LANGUAGE_CHINESE:
                                if (petVarify.getName_cn().indexOf(s.toString()) > -1)
                                    petVarifyList.add(petVarify);
                                break;
                            case XmlSettingUtils.LANGUAGE_ENGLISH:
                                if (petVarify.getName_en().indexOf(s.toString()) > -1)
                                    petVarifyList.add(petVarify);
                                break;

                        }
                    }
                }
                // Needed because the adapter reads the shared list directly and must redraw after
                // the in-place change.
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void initData() {
        language = XmlSettingUtils.getLanguage();
        // The arguments must carry a "type" string; any value other than "dog" loads cats.
        String type = getArguments().getString("type");
        // For a language other than Chinese or English, allPetVarifyList stays null and addAll
        // below throws.
        switch (language) {
            case XmlSettingUtils.LANGUAGE_CHINESE:
                if (type.equals("dog"))
                    allPetVarifyList = PetVarityDao.queryChineseByType("dog");
                else
                    allPetVarifyList = PetVarityDao.queryChineseByType("cat");
                break;
            case XmlSettingUtils.LANGUAGE_ENGLISH:
                if (type.equals("dog"))
                    allPetVarifyList = PetVarityDao.queryEnlishByType("dog");
                else
                    allPetVarifyList = PetVarityDao.queryEnlishByType("cat");
                break;
        }
        // A separate list, so searching never empties allPetVarifyList.
        petVarifyList = new ArrayList<>();
        petVarifyList.addAll(allPetVarifyList);
    }

    /**
     * Only valid after onViewCreated, because adapter is null until initView runs.
     */
    public void setSelectPetVarify(PetVarify petVarify) {
        adapter.setSelectPetVarify(petVarify);
        adapter.notifyDataSetChanged();
    }

    private View findViewById(int id) {
        return mainView.findViewById(id);
    }
}
