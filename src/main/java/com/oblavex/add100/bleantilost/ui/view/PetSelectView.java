package com.oblavex.add100.bleantilost.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical stack of a round avatar and a name line centered below it.
 */
public class PetSelectView extends LinearLayout {
    private MyAvatarView myAvatarView;
    private TextView nameText;

    public PetSelectView(Context context) {
        super(context);
        init();
    }



    public PetSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PetSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        int width = getContext().getResources().getDisplayMetrics().widthPixels;

        myAvatarView = new MyAvatarView(getContext());
        // Sized to a third of the display width at construction, not of the parent; MyAvatarView
        // then makes its height equal to that width.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(myAvatarView, params);
        nameText = new TextView(getContext());
        nameText.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(nameText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void scaleAvatar(float scale) {
        // Scaling through view properties changes only how the avatar draws, not the space the
        // layout gives it.
        myAvatarView.setScaleX(scale);
        myAvatarView.setScaleY(scale);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    public void setAvatar(String imagePath) {
        myAvatarView.setImagePath(imagePath);
    }
}
