/*
 * Binds a list of PetVarify entries to rows of item_pet_select. Each row shows an avatar loaded
 * from the assets folder, a name, and a heading letter that appears only on the first row of each
 * run of equal letters. The language value set at construction decides whether the _cn or the _en
 * fields are read. The adapter keeps the list reference it is given, so a caller that changes that
 * list and then calls notifyDataSetChanged sees the new rows. selectPetVarify marks at most one
 * row with a distinct background.
 */
package com.oblavex.add100.bleantilost.ui.adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.PetVarify;
import com.oblavex.add100.bleantilost.utils.XmlSettingUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * List adapter for pet breeds, grouped under a heading letter; Chinese shows the _cn fields,
 * English the _en fields, and any other value leaves name and heading text unset.
 */
public class PetSelectAdapt extends BaseAdapter {
    private Context mContext;
    private List<PetVarify> petVarifyList;
    private int language;
    /**
     * Null means no row is highlighted; otherwise the highlighted row is found with
     * PetVarify.equals, not by position.
     */
    private PetVarify selectPetVarify = null;

    public PetSelectAdapt(Context mContext, List<PetVarify> petVarifyList, int language) {
        this.mContext = mContext;
        this.petVarifyList = petVarifyList;
        this.language = language;
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public List<PetVarify> getPetVarifyList() {
        return petVarifyList;
    }

    public void setPetVarifyList(List<PetVarify> petVarifyList) {
        this.petVarifyList = petVarifyList;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    @Override
    public int getCount() {
        // The list must be non-null; the count follows whatever the shared list holds at the time
        // of the call.
        return petVarifyList.size();
    }

    @Override
    public Object getItem(int position) {
        return petVarifyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same breed gets a different id once the shared list is
        // filtered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are recycled: a new row is inflated once and its child views are cached in a
        // ViewHolder tag, while a reused row takes its holder back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pet_select, null);
            viewHolder.character = (TextView) convertView.findViewById(R.id.character);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.pet_slect_back = convertView.findViewById(R.id.pet_slect_back);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();
        PetVarify petVarify = petVarifyList.get(position);

        // The heading is decided before the name and background because it hides or shows a view
        // the recycled row may still carry from an earlier position.
        setCharater(viewHolder, position);
        ImageLoader.getInstance().displayImage("assets://" + petVarify.getAvatar(), viewHolder.avatar);
        switch (language) {
            case XmlSettingUtils.LANGUAGE_CHINESE:
                viewHolder.name.setText(petVarify.getName_cn());
                break;
            case XmlSettingUtils.LANGUAGE_ENGLISH:
                viewHolder.name.setText(petVarify.getName_en());
                break;
        }
        // Both branches set a colour, so a recycled row that was highlighted is repainted when it
        // now holds another breed.
        if (selectPetVarify != null && selectPetVarify.equals(petVarify))
            viewHolder.pet_slect_back.setBackgroundColor(mContext.getResources().getColor(R.color.main_back));
        else
            viewHolder.pet_slect_back.setBackgroundColor(mContext.getResources().getColor(R.color.white_translucent));
        return convertView;
    }

    private void setCharater(ViewHolder viewHolder, int position) {
        PetVarify petVarify = petVarifyList.get(position);
        // Hidden first so a recycled row that showed a heading loses it unless this position needs
        // one. For letters A, A, B at positions 0, 1 and 2, only positions 0 and 2 show a heading.
        viewHolder.character.setVisibility(View.GONE);
        if (position == 0)
            showCharater(viewHolder.character, petVarify);
        else {
            // Comparing only with the previous row means the list must be grouped by letter; an A,
            // B, A order shows the A heading twice.
            PetVarify petVarifyPre = petVarifyList.get(position - 1);

            switch (language) {
                case XmlSettingUtils.LANGUAGE_CHINESE:
                    if (!petVarifyPre.getCharacter_cn().equals(petVarify.getCharacter_cn()))
                        showCharater(viewHolder.character, petVarify);
                    break;
                case XmlSettingUtils.LANGUAGE_ENGLISH:
                    if (!petVarifyPre.getCharacter_en().equals(petVarify.getCharacter_en()))
                        showCharater(viewHolder.character, petVarify);
                    break;
            }
        }
    }

    public PetVarify getSelectPetVarify() {
        return selectPetVarify;
    }

    public void setSelectPetVarify(PetVarify selectPetVarify) {
        this.selectPetVarify = selectPetVarify;
    }

    /**
     * Makes the heading visible and fills it with the letter for the current language.
     */
    private void showCharater(TextView textView, PetVarify petVarify) {
        textView.setVisibility(View.VISIBLE);
        switch (language) {
            case XmlSettingUtils.LANGUAGE_CHINESE:
                textView.setText(petVarify.getCharacter_cn());
                break;
            case XmlSettingUtils.LANGUAGE_ENGLISH:
                textView.setText(petVarify.getCharacter_en());
                break;
        }
    }


    /**
     * Caches the four child views of one row so getView does not look them up again on reuse.
     */
    class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView character;
        View pet_slect_back;
    }
}
