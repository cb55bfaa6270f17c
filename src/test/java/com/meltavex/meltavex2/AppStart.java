package com.meltavex.meltavex2;

import static com.meltavex.meltavex2.TestSupport.app;
import static com.meltavex.meltavex2.TestSupport.idle;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloudstub.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not part of the test run): the cloud replacement on this machine, with the accounts
 * of -Daccounts=user:password:Right,Right;..., then the app as Android starts it, the Application
 * from the manifest and then the LAUNCHER activity, and the text its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		CloudServer server = new CloudServer(18080);
		for (String account : System.getProperty("accounts", "").split(";")) {
			String[] fields = (account + "::").split(":", -1);
			if (!account.isEmpty()) {
				server.addAccount(fields[0], fields[1], fields[2].isEmpty() ? new String[0] : fields[2].split(","));
			}
		}
		server.start();
		try {
			Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			idle();
			System.out.println("Started " + launcher.getSimpleName() + "; the screen shows:");
			print(activity.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
