/*
 * Inflates fragment_dogcat and sends clicks on its dog and cat views to the host activity. That
 * activity must implement View.OnClickListener, or the casts throw ClassCastException.
 */
package com.oblavex.add100.bleantilost.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblavex.add100.bleantilost.R;

public class DogOrCatFragment extends BaseFragment {
    private View mainView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters from the XML are not
        // applied.
        mainView = inflater.inflate(R.layout.fragment_dogcat, null);
        return mainView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View typeDog = mainView.findViewById(R.id.type_dog);
        View typecat = mainView.findViewById(R.id.type_cat);
        typeDog.setOnClickListener((View.OnClickListener) getActivity());
        typecat.setOnClickListener((View.OnClickListener) getActivity());

    }
}
