/*
 * Login screen, with the username field prefilled from the username extra of the starting intent.
 * login hands username and password to the sync service as a login command. startHomeActivity
 * opens the home screen and closes this one.
 */
package com.meltavex.meltavex2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.cloud.BYSynchronizerService;

public class BYLoginActivity extends BYMenuScreenActivity {
	@Override
	protected int getLayout() {
		return R.layout.activity_login;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((EditText) findViewById(R.id.username)).setText(getIntent().getStringExtra(BYSynchronizerService.CMD_LOGIN_USERNAME_KEY));
	}

	public void login(View view) {
		Intent intent = new Intent(this, BYSynchronizerService.class)
				.putExtra(BYSynchronizerService.INTENT_CMD_KEY, BYSynchronizerService.CMD_LOGIN)
				.putExtra(BYSynchronizerService.CMD_LOGIN_USERNAME_KEY, ((EditText) findViewById(R.id.username)).getText().toString())
				.putExtra(BYSynchronizerService.CMD_LOGIN_PASSWORD_KEY, ((EditText) findViewById(R.id.password)).getText().toString());
		// Android 8 and later require startForegroundService here, and the started service must
		// then call startForeground within a short time.
		ContextCompat.startForegroundService(this, intent);
	}

	public void startHomeActivity() {
		startActivity(new Intent(this, BYHomePieChartActivity.class));
		// finish takes the login screen off the back stack, so back from home does not lead here.
		finish();
	}
}
