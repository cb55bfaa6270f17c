package com.meltavex.meltavex2.logout;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened once the logout's sync has succeeded.
 */
public class BYLogoutActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogoutHelper.logOutAfterSync(this);
	}
}
