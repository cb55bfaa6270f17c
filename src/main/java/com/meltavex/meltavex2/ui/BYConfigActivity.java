/*
 * Settings screen whose logout sets a running flag and asks the sync service to start a sync. Code
 * outside this file reads the flag through isLogoutRunning and calls alertErrorSync when the sync
 * fails.
 */
package com.meltavex.meltavex2.ui;

import android.view.View;

import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.cloud.BYSynchronizerService;
import com.meltavex.meltavex2.ui.dialog.BYDialogCreator;

/**
 * Settings. Logout first syncs; ActivityStateHandler goes on to the logout screen once the sync
 * has succeeded.
 */
public class BYConfigActivity extends BYMenuScreenActivity {
	private boolean isLogoutRunning;

	@Override
	protected int getLayout() {
		return R.layout.activity_config;
	}

	public void logout(View view) {
		// Set before the sync command goes out, so the flag is already visible when the sync
		// result arrives.
		setIsLogoutRunning(true);
		BYSynchronizerService.Service.sendCommand(this, BYSynchronizerService.CMD_START_SYNC);
	}

	public boolean isLogoutRunning() {
		return isLogoutRunning;
	}

	public void setIsLogoutRunning(boolean isLogoutRunning) {
		this.isLogoutRunning = isLogoutRunning;
	}

	public void alertErrorSync() {
		BYDialogCreator.getInstance(this).createSyncErrorDialog();
	}
}
