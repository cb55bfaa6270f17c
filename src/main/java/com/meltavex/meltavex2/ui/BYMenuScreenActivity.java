package com.meltavex.meltavex2.ui;

import com.meltavex.meltavex2.R;

/**
 * A menu screen with the navigation drawer's menu; plain screens keep its empty layout.
 */
public class BYMenuScreenActivity extends BYAbstractMenuActivity {
	@Override
	protected int getLayout() {
		return R.layout.activity_plain;
	}

	@Override
	protected int getMenu() {
		return R.menu.navigation;
	}
}
