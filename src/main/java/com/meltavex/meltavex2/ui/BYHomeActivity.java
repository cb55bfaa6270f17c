/*
 * Home screen layout; its gotoCatalog click handler opens the catalog list screen.
 */
package com.meltavex.meltavex2.ui;

import android.content.Intent;
import android.view.View;

import com.meltavex.meltavex2.R;

public class BYHomeActivity extends BYMenuScreenActivity {
	@Override
	protected int getLayout() {
		return R.layout.activity_home;
	}

	public void gotoCatalog(View view) {
		startActivity(new Intent(this, BYListActivity.class));
	}
}
