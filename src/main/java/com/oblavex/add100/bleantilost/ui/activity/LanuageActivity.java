/*
 * Lets the user switch between Chinese and English. The radio buttons start from the stored
 * language code, where 2 means English and any other value Chinese. Save stores the new code, sets
 * the app Resources locale and posts LanguageChangeEvent. The onLanguageChange override opens
 * MainActivity and closes this screen.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.event.LanguageChangeEvent;
import com.oblavex.add100.bleantilost.utils.XmlSettingUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * 语言设置
 *
 */
public class LanuageActivity extends BaseActivity implements View.OnClickListener {

	private Widget widget;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		initView();
	}

	private void initView() {
		HeadWieget head = new HeadWieget();
		head.right_tv.setText(R.string.save);
		head.rightIV.setVisibility(View.GONE);
		head.right_tv.setVisibility(View.VISIBLE);
		head.right_tv.setOnClickListener(this);
		head.title.setText(R.string.language);

		widget = new Widget();
		// Any stored value other than English checks Chinese.
		if (XmlSettingUtils.getLanguage() == XmlSettingUtils.LANGUAGE_ENGLISH) {
			widget.english.setChecked(true);
		} else {
			widget.chinese.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_right_tv:
			switchLanguage();
			break;
		}
	}

	private void switchLanguage() {
		RadioGroup languageGroup = (RadioGroup) findViewById(R.id.language);
		int newLanguage;
		// Any checked button other than Chinese maps to English.
		if (languageGroup.getCheckedRadioButtonId() == R.id.chinese) {
			newLanguage = XmlSettingUtils.LANGUAGE_CHINESE;
		} else {
			newLanguage = XmlSettingUtils.LANGUAGE_ENGLISH;
		}
		// If the choice is unchanged, nothing is stored and no event is posted.
		if (newLanguage != XmlSettingUtils.getLanguage()) {
			XmlSettingUtils.setLanguage(newLanguage);
			Locale l;
			if (newLanguage == XmlSettingUtils.LANGUAGE_CHINESE) {
				l = Locale.SIMPLIFIED_CHINESE;
			} else {
				l = Locale.ENGLISH;
			}
			Resources resources = getResources();
			Configuration config = resources.getConfiguration();
			DisplayMetrics dm = resources.getDisplayMetrics();
			// The locale is set on the configuration taken from these Resources and applied with
			// updateConfiguration, so strings loaded afterwards use it.
			config.locale = l;
			resources.updateConfiguration(config, dm);
			LanguageChangeEvent event = new LanguageChangeEvent();
			EventBus.getDefault().post(event);
		}
	}

	@Override
	protected void onLanguageChange() {
		super.onLanguageChange();
		startMeActivity(MainActivity.class);
		finish();
	}

	/**
	 * Field initializers call findViewById, so the instance is created after setContentView.
	 */
	class Widget {
		RadioButton chinese = (RadioButton) findViewById(R.id.chinese);
		RadioButton english = (RadioButton) findViewById(R.id.english);
	}
}
