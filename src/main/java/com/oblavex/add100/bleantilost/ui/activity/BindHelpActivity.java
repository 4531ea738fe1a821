/*
 * Shows the static binding help layout, with the shared header created by HeadWieget and left
 * unchanged.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.oblavex.add100.bleantilost.R;

/**
 * app 绑定说明
 *
 */
public class BindHelpActivity extends BaseActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_help);
		new HeadWieget();
	}
}
