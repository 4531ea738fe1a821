/*
 * Edits an existing pet or creates a new one, depending on whether the launching intent carries an
 * "id" extra. initData must run before initView, because initView fills the views from the pet it
 * loads or builds. The photo (from the album or the camera), the sex (from a radio dialog) and the
 * breed (from PetVaritySelectActivity) are written into the shared pet field as each choice
 * arrives. Name and age are read from the views only at save time. Saving adds or updates the pet
 * through PetDao, returns RESULT_OK and closes; an update also posts the new name on EventBus.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.MyApplication;
import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.bean.PetVarify;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.db.PetVarityDao;
import com.oblavex.add100.bleantilost.event.PetNameChangeEvent;
import com.oblavex.add100.bleantilost.utils.EmojiFilter;
import com.oblavex.add100.bleantilost.utils.StringUtils;
import com.oblavex.add100.bleantilost.utils.XmlSettingUtils;
import com.oblavex.media.select.ImageSelectActivity;
import com.oblavex.media.select.bean.DeviceMedia;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class PetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the breed picker; onActivityResult uses it to tell that result apart from
     * the two image request codes below.
     */
    public static final int PET_VARIFY = 2;
    /**
     * Shared by every handler in this activity; each choice is written here first and persisted
     * only on save.
     */
    private Pet pet;
    private Widget widget;
    /**
     * Set when no "id" extra arrived; the save button uses it to choose between addPet and
     * savaPetInfo.
     */
    private boolean isAdd = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }
        initData();
        initView();
    }

    private void initData() {
        // The id travels as a string and is parsed to int below, so a non-numeric value throws
        // NumberFormatException.
        String petId = getIntent().getStringExtra("id");
        if (petId == null) {
            isAdd = true;
            pet = new Pet();
            // A new pet starts with breed id 0, so setPetVarifyInfo shows the unknown-breed text
            // unless a breed row with id 0 exists.
            pet.setPetVarifyId(0);
        } else {
            pet = PetDao.findById(Integer.parseInt(petId));

        }
    }

    private void initView() {
        HeadWieget headWieget = new HeadWieget();
        headWieget.rightIV.setVisibility(View.GONE);
        headWieget.right_tv.setVisibility(View.VISIBLE);
        headWieget.title.setText(R.string.pet_information);
        headWieget.right_tv.setOnClickListener(this);
        headWieget.right_tv.setText(R.string.save);
        // Widget's field initializers call findViewById, so it can only be built after
        // setContentView has run.
        widget = new Widget();
        widget.age.setText(pet.getAge());
        widget.nick.setText(pet.getName());
        // The nickname field drops emoji and caps input at 5 characters.
        widget.nick.setFilters(new InputFilter[]{new EmojiFilter(),new InputFilter.LengthFilter(5)});
        setPetVarifyInfo();
        // Negative sex values are ignored by setSex, so the layout's default icon stays until a
        // sex is chosen.
        setSex(pet.getSex());
        if (pet.getImagePath() != null) {
            ImageLoader.getInstance().displayImage("file://" + pet.getImagePath(), widget.image);
        }
        widget.image.setOnClickListener(this);
        widget.sex_img.setOnClickListener(this);
        widget.varify_tv.setOnClickListener(this);
    }

    private void setPetVarifyInfo() {
        // The DAO looks breeds up by string id, so the int id is concatenated with an empty
        // string.
        PetVarify petVarify = PetVarityDao.queryById(pet.getPetVarifyId() + "");
        if (petVarify == null) {
            widget.varify_tv.setText(R.string.bind_unhnow);
        } else {
            // When the language setting is English the English breed name is shown; any other
            // value shows the Chinese name.
            if (XmlSettingUtils.getLanguage() == XmlSettingUtils.LANGUAGE_ENGLISH) {
                widget.varify_tv.setText(petVarify.getName_en());
            } else {
                widget.varify_tv.setText(petVarify.getName_cn());
            }
        }
    }

    /**
     * Request codes returned to onActivityResult, one for the album picker and one for the camera.
     */
    private static final int IMAGE_SELECT = 21;

    private static final int CAMERA = 22;

    /**
     * Camera target path, set just before the capture intent starts; the CAMERA branch of
     * onActivityResult reads it from here, not from the result intent. It is kept in the saved
     * state, since Android may recreate this screen while the camera is in front.
     */
    private String imagePath;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    /**
     * Looks up all views once at construction, so an instance is valid only after the layout is
     * set.
     */
    private class Widget {
        CircleImageView image = (CircleImageView) findViewById(R.id.image);
        TextView device_id = (TextView) findViewById(R.id.device_id);
        TextView nick = (TextView) findViewById(R.id.nick);
        ImageView sex_img = (ImageView) findViewById(R.id.sex_img);
        EditText age = (EditText) findViewById(R.id.age);
        TextView varify_tv = (TextView) findViewById(R.id.varify_tv);
    }

    private void showImageSelect() {
        CharSequence[] items = {getString(R.string.album),getString(R.string.camera)};
        new AlertDialog.Builder(this).setTitle(R.string.image_source)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the album and item 1 is the camera, matching the order of the
                        // items array.
                        if (which == 0) {
                            pickImage();
                        } else {
                            // A random UUID file name in the app's external Pictures folder gives
                            // every capture a new file.
                            imagePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), UUID.randomUUID().toString()+".jpg").getPath();
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(new File(imagePath)));
                            startActivityForResult(intent, CAMERA);
                        }
                    }
                }).create().show();
    }

    private static Uri getUriForFile(File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(MyApplication.getInstance(), "com.oblavex.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    private void pickImage() {
        Intent intent = new Intent(this, ImageSelectActivity.class);
        startActivityForResult(intent, IMAGE_SELECT);
    }


    private void setSex(int i) {
        // A negative value means no sex is set and leaves the icon alone; 1 shows the male icon
        // and any other non-negative value shows the female icon.
        if (i >= 0) {
            if (i == 1) {
                widget.sex_img.setImageResource(R.drawable.sex_male);
            } else {
                widget.sex_img.setImageResource(R.drawable.sex_female);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image:
                showImageSelect();
                break;
            case R.id.sex_img:
                showSexDialog();
                break;
            case R.id.varify_tv:
                Intent varifyIntent = new Intent(PetActivity.this, PetVaritySelectActivity.class);
                startActivityForResult(varifyIntent, PET_VARIFY);
                break;
            case R.id.head_right_tv:
                if (isAdd) {
                    addPet();
                } else {
                    savaPetInfo();
                }
                break;
        }
    }

    private void showSexDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_sex, null);

        final Dialog dialog = new android.app.AlertDialog.Builder(this).setView(v).create();
        RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.sex_group);
        RadioButton maleRa = (RadioButton) v.findViewById(R.id.male);
        RadioButton femaleRa = (RadioButton) v.findViewById(R.id.female);
        // 0 is female, 1 is male
        switch (pet.getSex()) {
            case 0:
                femaleRa.setChecked(true);
                break;
            case 1:
                maleRa.setChecked(true);
                break;
        }
        // There is no confirm button: checking a radio button saves the sex to pet, closes the
        // dialog and refreshes the icon at once.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.male:
                        pet.setSex(1);
                        break;
                    case R.id.female:
                        pet.setSex(0);
                        break;
                }
                dialog.dismiss();
                setSex(pet.getSex());
            }
        });
        dialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the pet keeps its earlier image and breed.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case IMAGE_SELECT:
                    // The album picker returns a DeviceMedia under "media", and its getData value
                    // is used as the image file path.
                    DeviceMedia media = (DeviceMedia) data.getSerializableExtra("media");
                    ImageLoader.getInstance().displayImage("file://" + media.getData(), widget.image);
                    pet.setImagePath(media.getData());
                    break;
                case CAMERA:
                    ImageLoader.getInstance().displayImage("file://" + imagePath, widget.image);
                    pet.setImagePath(imagePath);
                    break;
                case PET_VARIFY:
                    PetVarify petVarify = (PetVarify) data.getSerializableExtra("petVarify");
                    if (XmlSettingUtils.getLanguage() == XmlSettingUtils.LANGUAGE_ENGLISH) {
                        widget.varify_tv.setText(petVarify.getName_en());
                    } else {
                        widget.varify_tv.setText(petVarify.getName_cn());
                    }
                    // The picker sends the breed id as a string; it is parsed to int to match the
                    // pet's breed id.
                    pet.setPetVarifyId(Integer.parseInt(petVarify.getId()));
                    break;
            }

        }
    }


    private void savaPetInfo() {
        String nick = widget.nick.getText().toString();
        String age = widget.age.getText().toString();
        // Nickname is checked before age, so only the first empty field gets reported.
        if (StringUtils.isExpmty(nick)) {
            showMsg(getString(R.string.dialog_oerror), getString(R.string.pet_dialog_nick_empty));
        } else if (StringUtils.isExpmty(age)) {
            showMsg(getString(R.string.dialog_oerror), getString(R.string.pet_dialog_age_empty));
        } else {
            pet.setName(nick);
            pet.setAge(age);
            // The update writes the whole pet, including the image, sex and breed chosen earlier
            // on this screen.
            PetDao.update(pet);
            setResult(RESULT_OK);
            finish();

            // finish() only schedules closing, so this event is still posted and listeners learn
            // the new name for this pet id.
            PetNameChangeEvent event = new PetNameChangeEvent();
            event.setPetId(pet.getId());
            event.setNewName(pet.getName());
            EventBus.getDefault().post(event);
        }
    }


    private void addPet() {
        String nick = widget.nick.getText().toString();
        String age = widget.age.getText().toString();
        if (StringUtils.isExpmty(nick)) {
            showMsg(getString(R.string.dialog_oerror), getString(R.string.pet_dialog_nick_empty));
        } else if (StringUtils.isExpmty(age)) {
            showMsg(getString(R.string.dialog_oerror), getString(R.string.pet_dialog_age_empty));
        } else if (pet.getSex() < 0) {
            showMsg("error", getString(R.string.pet_dialog_empty_sex));
        } else {
            pet.setName(nick);
            pet.setAge(age);
            PetDao.add(pet);
            setResult(RESULT_OK);
            finish();
        }
    }


}
