/*
 * Drives the synchronizer service end to end against a stub cloud server under Robolectric. Each
 * test seeds the server account and the local database, sends a command, and runs the started
 * service to completion. It then checks the recorded client messages, the stored preferences, the
 * local tables and what the server now holds. A fresh server starts before every test and stops
 * after it, and the message list records codes in the order the service sends them. Background
 * syncs go through WorkManager's unique AUTO_SYNC work, which the tests read back to see whether a
 * retry was enqueued.
 */
package com.meltavex.meltavex2.cloud;

import static com.meltavex.meltavex2.TestSupport.PASSWORD;
import static com.meltavex.meltavex2.TestSupport.USER;
import static com.meltavex.meltavex2.TestSupport.app;
import static com.meltavex.meltavex2.TestSupport.recordMessages;
import static com.meltavex.meltavex2.TestSupport.runStartedService;
import static com.meltavex.meltavex2.TestSupport.storeUser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.meltavex.meltavex2.MeltaVex2;
import com.meltavex.meltavex2.TestSupport;
import com.meltavex.meltavex2.authorization.BYAuthorityManager;
import com.meltavex.meltavex2.model.BYFeatureType;
import com.meltavex.meltavex2.persistence.SharedPreferencesUtil;
import com.meltavex.meltavex2.persistence.db.BYDataManager;
import com.meltavex.meltavex2.ui.preferences.BYSharedPreferences;

import cloudstub.CloudServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
	/**
	 * Stub server started with the argument LearnCoach, which the first test relies on when it
	 * checks the LearnCoach user right after a sync; tests edit its accounts and stored objects
	 * directly.
	 */
	private CloudServer server;
	/**
	 * Message codes the service sends to clients, in arrival order; tests clear it before a step
	 * when earlier codes could otherwise satisfy the next assertion.
	 */
	private List<Integer> messages;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer("LearnCoach");
		messages = recordMessages();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private BYDataManager data() {
		return MeltaVex2.dataManager();
	}

	/**
	 * Sends the start-sync command with the given background flag and then runs the started
	 * service, so the whole sync has finished and its messages are recorded before the caller
	 * asserts anything.
	 */
	private void sync(boolean background) {
		BYSynchronizerService.Service.sendCommand(app(), BYSynchronizerService.CMD_START_SYNC, background);
		runStartedService();
	}

	/**
	 * Builds the login intent by hand because the credentials travel as extras; runStartedService
	 * then performs the login synchronously.
	 */
	private void login(String username, String password) {
		app().startService(new Intent(app(), BYSynchronizerService.class)
				.putExtra(BYSynchronizerService.INTENT_CMD_KEY, BYSynchronizerService.CMD_LOGIN)
				.putExtra(BYSynchronizerService.CMD_LOGIN_USERNAME_KEY, username)
				.putExtra(BYSynchronizerService.CMD_LOGIN_PASSWORD_KEY, password));
		runStartedService();
	}

	@Test
	public void fullSyncDownloadsUploadsAndReportsEveryStep() {
		// Seeds one object of each synced kind, linked by reference ids: card 10 points at lesson
		// 1, and the media and the statistic point at card 10.
		server.store(USER, "Lesson", "{\"id\":1,\"name\":\"Verbs\"}");
		server.store(USER, "Filecard", "{\"objectType\":\"textCard\",\"id\":10,\"lesson_ref\":1,\"orderID\":1,\"question\":\"gehen\"}");
		server.store(USER, "Media", "{\"objectType\":\"media\",\"id\":20,\"card_ref\":10,\"mediaName\":\"a.png\",\"type\":\"ATTACHMENT\"}");
		server.store(USER, "FilecardStatistic", "{\"id\":30,\"card_ref\":10}");
		storeUser(USER, PASSWORD, false);
		// A local category written straight into the table with changed = 1 stands for an unsynced
		// local edit that the sync must upload.
		data().getDatabase().execSQL("INSERT INTO Category (cloud_id, data, changed) VALUES (5, '{\"id\":5,\"name\":\"Languages\"}', 1)");

		sync(false);

		assertEquals(Integer.valueOf(BYSynchronizerService.MSG_SYNC_STARTED), messages.get(0));
		// Thirty-four step messages must arrive, because the count minus one is compared with 33,
		// while the stored progress maximum and final value are both 32.
		assertEquals(33, messages.stream().filter(m -> m == BYSynchronizerService.MSG_SYNC_STEP).count() - 1);
		assertTrue(messages.contains(BYSynchronizerService.MSG_SYNC_SUCCEEDED));
		SharedPreferencesUtil preferences = new SharedPreferencesUtil(app());
		assertEquals(32, preferences.getOverallProgressMax());
		assertEquals(32, preferences.getOverallProgress());
		assertTrue(preferences.hasInitialSyncSucceeded());
		assertFalse(data().getFilecardDAO().isTableEmpty());
		assertFalse(data().getMediaDAO().isTableEmpty());
		// The statistics overview has to hold exactly 1, 1, 1 after this download.
		assertArrayEquals(new int[] {1, 1, 1}, data().getStatisticsOverviewDAO().loadOverview());
		assertTrue(BYAuthorityManager.getInstance().hasUserRightOf(BYFeatureType.LEARNCOACH));
		// The server's bundle app list for the user must contain the given identifier once the
		// sync is done.
		assertTrue(server.bundleApps(USER).contains("5f1c0a9e"));
		assertEquals("Languages", server.stored(USER, "Category").get(0).get("name").getAsString());
		// The uploaded category now sits on the server with its name and is no longer reported as
		// changed locally.
		assertTrue(data().getSyncTableDAO("Category").loadChanged().isEmpty());
		// A successful sync leaves the forced-new-sync setting at 0; the forced-session test sets
		// it to 1 to get a new cookie.
		assertEquals(Integer.valueOf(0), data().getSettingsDAO().loadIntegerValue("default_force_new_sync"));
	}

	@Test
	public void deletionsTravelBothWaysAndSelfRepairDropsOrphans() {
		server.store(USER, "Lesson", "{\"id\":1}");
		// The card refers to lesson 2, which exists on neither side, so the self-repair step drops
		// it and the local filecard table stays empty.
		server.store(USER, "Filecard", "{\"objectType\":\"textCard\",\"id\":11,\"lesson_ref\":2,\"orderID\":1}");
		server.store(USER, "Glossary", "{\"id\":40}");
		storeUser(USER, PASSWORD, false);
		sync(false);
		assertTrue(data().getFilecardDAO().isTableEmpty());

		// Marking the lesson deleted locally must send deleted = true to the server and then
		// remove the local row; the glossary deletion comes from the server and removes its local
		// row too.
		data().getDatabase().execSQL("UPDATE Lesson SET deleted = 1");
		server.store(USER, "Glossary", "{\"id\":40,\"deleted\":true}");
		sync(false);
		assertTrue(server.stored(USER, "Lesson").get(0).get("deleted").getAsBoolean());
		assertTrue(data().getSyncTableDAO("Lesson").isTableEmpty());
		assertTrue(data().getSyncTableDAO("Glossary").isTableEmpty());
	}

	@Test
	public void loginStoresTheUserOrDeletesTheWrongPassword() {
		login(USER, PASSWORD);
		// A good login sends LOGIN_STARTED then LOGIN_SUCCEEDED as the first two codes and stores
		// a non-anonymous user.
		assertEquals(List.of(BYSynchronizerService.MSG_LOGIN_STARTED, BYSynchronizerService.MSG_LOGIN_SUCCEEDED), messages.subList(0, 2));
		assertEquals(USER, data().getUserDAO().loadUser().getUsername());
		assertFalse(data().getUserDAO().loadUser().isAnonymous());

		// Cleared so only codes from the second login are checked.
		messages.clear();
		login(USER, "wrong");
		assertTrue(messages.contains(BYSynchronizerService.MSG_LOGIN_FAILED));
		// A refused password is removed from the stored user rather than kept.
		assertNull(data().getUserDAO().loadUser().getPassword());
	}

	@Test
	public void cookieLoginAsksTheUserNameFirst() {
		login(USER, PASSWORD);
		// Overwrites the stored user with another name while the cookie from the real login stays
		// in the preferences; the cookie login must learn the name from the server and store it
		// with the cookie as the password.
		storeUser("someone", "x", false);
		messages.clear();
		BYSynchronizerService.Service.sendCommand(app(), BYSynchronizerService.CMD_LOGIN_COOKIE);
		runStartedService();
		assertTrue(messages.contains(BYSynchronizerService.MSG_LOGIN_SUCCEEDED));
		assertEquals(USER, data().getUserDAO().loadUser().getUsername());
		assertEquals(new BYSharedPreferences(app()).getCookie(), data().getUserDAO().loadUser().getPassword());
	}

	@Test
	public void forcedNewSyncAsksTheServerForANewSession() {
		login(USER, PASSWORD);
		// A sync without the forced-new-sync setting must reuse this cookie; with the setting at 1
		// it must end with a different one.
		String cookie = new BYSharedPreferences(app()).getCookie();
		assertNull(data().getSettingsDAO().loadIntegerValue("default_force_new_sync"));
		sync(false);
		assertEquals(cookie, new BYSharedPreferences(app()).getCookie());
		data().getSettingsDAO().saveValue(1, "default_force_new_sync");
		sync(false);
		assertNotEquals(cookie, new BYSharedPreferences(app()).getCookie());
	}

	@Test
	public void failuresReachClientsAsTheirMessages() {
		storeUser(USER, PASSWORD, false);
		// A refused service start leaves the next command free to run.
		BYSynchronizerService.Service.sendCommand(new ContextWrapper(app()) {
			@Override
			public ComponentName startForegroundService(Intent service) {
				throw new ForegroundServiceStartNotAllowedException("in the background");
			}
		}, BYSynchronizerService.CMD_START_SYNC);
		// Maintenance mode on the server ends the sync with the maintenance message; it is
		// switched off again before the next step.
		server.setMaintenance(true);
		sync(false);
		assertTrue(messages.contains(BYSynchronizerService.MSG_MAINTAINANCE_MODE));
		server.setMaintenance(false);

		login(USER, PASSWORD);
		// A second server account; logging in under it with USER's session cookie as the password
		// must be refused as the wrong user.
		server.addAccount("ben@example.org", "pw");
		login("ben@example.org", new BYSharedPreferences(app()).getCookie());
		assertTrue(messages.contains(BYSynchronizerService.MSG_WRONG_USER));

		// The user is stored again so that the last sync fails only because the server is stopped
		// and reports it unreachable.
		storeUser(USER, PASSWORD, false);
		server.stop();
		sync(false);
		assertTrue(messages.contains(BYSynchronizerService.MSG_SERVER_UNREACHABLE));
	}

	/**
	 * Stores the user afresh before each attempt, since an access-denied refusal clears the stored
	 * password, and clears earlier codes so only this sync's messages count.
	 */
	private void assertSyncRefused(int message) {
		storeUser(USER, PASSWORD, false);
		messages.clear();
		sync(false);
		assertTrue(messages.contains(message));
	}

	@Test
	public void eachRefusalOfTheServerReachesClientsAsItsMessage() {
		// The first four causes are each switched off again before the next is tried, so each of
		// those syncs meets one refusal only.
		server.changeAccount(USER, account -> account.activated = false);
		assertSyncRefused(BYSynchronizerService.MSG_ACCOUNT_NOT_ACTIVATED);
		server.changeAccount(USER, account -> account.activated = true);
		server.changeAccount(USER, account -> account.termsAccepted = false);
		assertSyncRefused(BYSynchronizerService.MSG_AGB_NOT_ACCEPTED);
		server.changeAccount(USER, account -> account.termsAccepted = true);
		server.changeAccount(USER, account -> account.roleExpired = true);
		assertSyncRefused(BYSynchronizerService.MSG_ACCESS_DENIED);
		// An access-denied refusal deletes the stored password.
		assertNull(data().getUserDAO().loadUser().getPassword());
		server.changeAccount(USER, account -> account.roleExpired = false);
		server.setDbVersion(2);
		assertSyncRefused(BYSynchronizerService.MSG_WRONG_DBVERSION);
		// The server's database version goes back to the app's own before the card limit checks.
		server.setDbVersion(BYDataManager.DATABASE_VERSION);

		// One changed local filecard waits for upload, so a limit of 0 cards refuses the sync, and
		// a limit of 1 lets it reach the 50-byte quota.
		data().getDatabase().execSQL("INSERT INTO Filecard (cloud_id, data, changed) VALUES "
				+ "(12, '{\"objectType\":\"textCard\",\"id\":12,\"lesson_ref\":1,\"orderID\":1}', 1)");
		server.changeAccount(USER, account -> account.maxFilecards = 0);
		assertSyncRefused(BYSynchronizerService.MSG_FILECARDS_EXCEEDED);
		server.changeAccount(USER, account -> account.maxFilecards = 1);
		server.changeAccount(USER, account -> account.quotaBytes = 50);
		assertSyncRefused(BYSynchronizerService.MSG_QUOTA_EXCEEDED);
		// The author flag is added while the quota stays at 50 bytes, and the expected code
		// becomes the author one.
		server.changeAccount(USER, account -> account.author = true);
		assertSyncRefused(BYSynchronizerService.MSG_AUTHOR_NEEDS_SAFE_SYNC);

		// With one device allowed, removing the stored regId preference must end in the
		// maximum-devices refusal.
		server.changeAccount(USER, account -> account.maxDevices = 1);
		app().getSharedPreferences(app().getPackageName(), 0).edit().remove("regId").commit();
		assertSyncRefused(BYSynchronizerService.MSG_MAX_DEVICES_COUNT_REACHED);
	}

	@Test
	public void backgroundSyncRetriesThreeTimesThenReports() throws Exception {
		storeUser(USER, PASSWORD, false);
		server.stop();
		// With the server down, each of the first three background syncs stays silent and leaves
		// AUTO_SYNC enqueued for a retry; the fourth reports the unreachable server.
		for (int retry = 1; retry <= 3; retry++) {
			sync(true);
			assertFalse(messages.contains(BYSynchronizerService.MSG_SERVER_UNREACHABLE));
			List<WorkInfo> work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(BYSynchronizingWorker.AUTO_SYNC).get();
			assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
		}
		sync(true);
		assertTrue(messages.contains(BYSynchronizerService.MSG_SERVER_UNREACHABLE));
	}

	@Test
	public void onlyAStoredUserMaySyncAndAnAnonymousOneOnlyUntilTheFirstSync() {
		// With no stored user nobody may sync; an anonymous user may sync only until the initial
		// sync has succeeded, and a regular user may also sync after it.
		assertFalse(BYSynchronizerService.Service.isUserAllowedToSync());
		storeUser("x@user.example", "pw", true);
		assertTrue(BYSynchronizerService.Service.isUserAllowedToSync());
		new SharedPreferencesUtil(app()).setInitialSyncSucceeded(true);
		assertFalse(BYSynchronizerService.Service.isUserAllowedToSync());
		storeUser(USER, PASSWORD, false);
		assertTrue(BYSynchronizerService.Service.isUserAllowedToSync());
	}

	@Test
	public void scheduledSyncHonoursWlanOnlyAndSendsTheCommand() throws Exception {
		storeUser(USER, PASSWORD, false);
		// With Wi-Fi-only auto sync on, the overload given 60 and false asks for any connected
		// network, while the no-argument overload asks for an unmetered one.
		app().getSharedPreferences(app().getPackageName(), 0).edit().putBoolean("autosyncWlanOnly", true).commit();
		BYSynchronizingWorker.Scheduler.enqueueDelayedOneTimeSyncRequest(app(), 60, false);
		WorkInfo work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(BYSynchronizingWorker.AUTO_SYNC).get().get(0);
		assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
		BYSynchronizingWorker.Scheduler.enqueueDelayedOneTimeSyncRequest(app());
		work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(BYSynchronizingWorker.AUTO_SYNC).get().get(0);
		assertEquals(NetworkType.UNMETERED, work.getConstraints().getRequiredNetworkType());

		// Meeting the constraints and the initial delay lets the test driver run the worker, which
		// flags the sync as background and starts the service; running it then yields the quiet
		// success message.
		WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(work.getId());
		WorkManagerTestInitHelper.getTestDriver(app()).setInitialDelayMet(work.getId());
		assertTrue(BYSynchronizerService.Service.getBackgroundSync());
		runStartedService();
		assertTrue(messages.contains(BYSynchronizerService.MSG_SYNC_SUCCEEDED_QUIET));
	}
}
