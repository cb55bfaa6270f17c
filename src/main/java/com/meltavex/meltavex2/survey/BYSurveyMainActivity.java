/*
 * Shows the survey invitation. start opens the survey address from the string resources and closes
 * the screen; later just closes it.
 */
package com.meltavex.meltavex2.survey;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import butterknife.ButterKnife;

import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.ui.BYMenuScreenActivity;

/**
 * Invites to the survey. Its buttons are bound by BYSurveyMainActivity_ViewBinding.
 */
public class BYSurveyMainActivity extends BYMenuScreenActivity {
	Button start_button;
	Button later_button;

	@Override
	protected int getLayout() {
		return R.layout.activity_survey;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);
	}

	public void start() {
		// ACTION_VIEW lets the system choose an app for the address. finish follows, so back does
		// not return to this invitation.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.survey_url))));
		finish();
	}

	public void later() {
		finish();
	}
}
