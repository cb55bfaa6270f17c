package com.meltavex.meltavex2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.meltavex.meltavex2.cloud.BYSynchronizerService;
import com.meltavex.meltavex2.model.BYUser;

import cloudstub.CloudServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Joins the app as Android would: WorkManager's test initializer, the cloud replacement on the
 * port the app's setting names, services started from the intents the app sent.
 */
public class TestSupport {
	public static final String USER = "anna@example.org";
	public static final String PASSWORD = "secret";

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A fresh cloud replacement with the account USER; the caller stops it. Singletons that keep
	 * an earlier test's application are dropped first.
	 */
	public static CloudServer startServer(String... rights) throws Exception {
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		WorkManagerTestInitHelper.initializeTestWorkManager(app(), new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		BYSynchronizerService.Service.setSyncing(false);
		BYSynchronizerService.Service.setBackgroundSync(false);
		BYSynchronizerService.Service.setShowSyncDialog(false);
		CloudServer server = new CloudServer(18080);
		server.addAccount(USER, PASSWORD, rights);
		server.start();
		return server;
	}

	/** The user as a login stores it. */
	public static void storeUser(String username, String password, boolean anonymous, String... rights) {
		MeltaVex2.dataManager().getUserDAO().saveUser(new BYUser(username, password, anonymous, List.of(rights)));
	}

	public static List<Integer> recordMessages() {
		List<Integer> messages = new ArrayList<>();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				messages.add(intent.getIntExtra(BYSynchronizerService.INTENT_MSG_KEY, -1));
			}
		}, new IntentFilter(BYSynchronizerService.UPDATE_BROADCAST_NAME));
		return messages;
	}

	/** Runs the service from the intent the app started, until it stops itself; then destroys it. */
	public static void runStartedService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		ServiceController<BYSynchronizerService> controller = Robolectric.buildService(BYSynchronizerService.class, intent).create();
		controller.startCommand(0, 1);
		waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and its clock run until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
