/*
 * Loads lessons, cards and learned cards from the statistics overview table once on creation.
 * Shows them in a single formatted text.
 */
package com.meltavex.meltavex2.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.meltavex.meltavex2.MeltaVex2;
import com.meltavex.meltavex2.R;

/**
 * The home screen: the statistics overview of the last sync.
 */
public class BYHomePieChartActivity extends BYMenuScreenActivity {
	@Override
	protected int getLayout() {
		return R.layout.activity_home_pie_chart;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showStaticsOverviewAfterSync();
	}

	public void showStaticsOverviewAfterSync() {
		int[] overview = MeltaVex2.dataManager().getStatisticsOverviewDAO().loadOverview();
		TextView text = findViewById(R.id.statistics_overview);
		// The array's order fills the string's placeholders: {3, 120, 45} shows 3 lessons, 120
		// cards and 45 learned cards.
		text.setText(getString(R.string.statistics_overview, overview[0], overview[1], overview[2]));
	}
}
