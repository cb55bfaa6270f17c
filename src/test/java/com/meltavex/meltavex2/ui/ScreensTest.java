/*
 * Opens the app's screens under Robolectric against a stub cloud server and checks the navigation
 * drawer, the dialogs raised by synchronizer messages, background work, usage time, logout and the
 * survey screen. Helpers open an activity through its full setup and idle the looper, select a
 * drawer item the way a user does, and pull the next started activity of one class from the shadow
 * application's queue. Service-driven steps run through runStartedService, so their messages reach
 * the open screen before the dialog or intent checks. Several tests set static flags on the
 * synchronizer service.
 */
package com.meltavex.meltavex2.ui;

import static com.meltavex.meltavex2.TestSupport.PASSWORD;
import static com.meltavex.meltavex2.TestSupport.USER;
import static com.meltavex.meltavex2.TestSupport.app;
import static com.meltavex.meltavex2.TestSupport.idle;
import static com.meltavex.meltavex2.TestSupport.runStartedService;
import static com.meltavex.meltavex2.TestSupport.storeUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.TestSupport;
import com.meltavex.meltavex2.cloud.BYRESTConnector;
import com.meltavex.meltavex2.cloud.BYSynchronizerService;
import com.meltavex.meltavex2.logout.BYLogoutActivity;
import com.meltavex.meltavex2.model.BYUser;
import com.meltavex.meltavex2.persistence.SharedPreferencesUtil;
import com.meltavex.meltavex2.survey.BYSurveyMainActivity;
import com.meltavex.meltavex2.ui.game.BrainBattleActivity;
import com.meltavex.meltavex2.ui.learncoach.RNLearnCoachActivity;
import com.meltavex.meltavex2.ui.rnocr.RNOCRActivity;

import cloudstub.CloudServer;

import java.io.File;
import java.security.Permission;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Fresh stub server per test; some tests stop it to make the sync fail.
	 */
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Runs the whole create-start-resume setup and then idles, so work the screen posts on
	 * opening, such as starting the help screen, is done before the caller looks.
	 */
	private static <T extends Activity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		idle();
		return activity;
	}

	/** The next started activity of that class; earlier ones are passed over. */
	private static Intent started(Class<?> screen) {
		// Each intent taken from the queue is consumed, so a non-matching one is lost to later
		// calls; null comes back once the queue is empty.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
				return intent;
			}
		}
		return null;
	}

	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static NavigationView navigation(Activity activity) {
		// The navigation view is the drawer layout's second child.
		return (NavigationView) ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getChildAt(1);
	}

	/** Selects a drawer item; its screen starts once the drawer has closed. */
	private static void select(Activity activity, int itemId) {
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Without animation the drawer opens and closes at once.
		drawer.openDrawer(GravityCompat.START, false);
		navigation(activity).getMenu().performIdentifierAction(itemId, 0);
		drawer.closeDrawer(GravityCompat.START, false);
		idle();
	}

	@Test
	public void menuScreenOpensWithItsDrawerAndHelpOnlyOnTheFirstLaunch() {
		BYInfoActivity activity = open(BYInfoActivity.class);
		assertEquals(R.id.menu_info, navigation(activity).getMenu().findItem(R.id.menu_info).getItemId());
		// The help screen starts from the first screen opened, and not from the next one.
		assertTrue(started(BYHelpActivity.class) != null);
		open(BYListActivity.class);
		assertNull(started(BYHelpActivity.class));

		// The home button starts no activity; back first closes an open drawer and finishes the
		// screen only once the drawer is closed.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertNull(shadowOf(app()).getNextStartedActivity());
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
		idle();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void drawerItemsOpenTheirScreens() {
		storeUser(USER, PASSWORD, false);
		BYInfoActivity activity = open(BYInfoActivity.class);
		// Drawer item id mapped to the screen it must start; the iteration order of Map.of doesn't
		// matter, because each check pulls its own class.
		Map<Integer, Class<?>> screens = Map.of(R.id.menu_catalog, BYListActivity.class, R.id.menu_catalog_lesson_learn,
				BYLearnSelectionActivity.class, R.id.menu_game, BrainBattleActivity.class, R.id.menu_help, BYHelpActivity.class,
				R.id.menu_home, BYHomePieChartActivity.class, R.id.menu_info, BYInfoActivity.class, R.id.menu_learncoach,
				RNLearnCoachActivity.class, R.id.menu_products, BYShopActivity.class, R.id.menu_settings, BYConfigActivity.class,
				R.id.menu_todos, BYTodosActivity.class);
		for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
			select(activity, screen.getKey());
			assertTrue(screen.getValue().getName(), started(screen.getValue()) != null);
		}
		// The statistics item opens the list screen with start set to statistics, and the
		// synchronize item starts the service with the start-sync command.
		select(activity, R.id.menu_catalog_lesson_statistics);
		assertEquals("statistics", started(BYListActivity.class).getStringExtra("start"));

		select(activity, R.id.navmenu_synchronize);
		assertEquals(BYSynchronizerService.CMD_START_SYNC, shadowOf(app()).getNextStartedService().getIntExtra(BYSynchronizerService.INTENT_CMD_KEY, -1));
	}

	@Test
	public void ocrVocListAndDictionaryNeedBothRights() {
		// With the OCR right alone, the OCR item shows the not-premium dialog; with the other
		// three rights added, all three items start the OCR screen, the last two with their mode
		// extras.
		storeUser(USER, PASSWORD, false, "UseOcrService");
		BYInfoActivity activity = open(BYInfoActivity.class);
		select(activity, R.id.ocr);
		assertNull(started(RNOCRActivity.class));
		assertEquals(app().getString(R.string.not_premium_title), dialogTitle());

		storeUser(USER, PASSWORD, false, "UseOcrService", "OcrVocList", "OcrDictionary", "CreateVocabCards");
		select(activity, R.id.ocr);
		assertTrue(started(RNOCRActivity.class) != null);
		select(activity, R.id.voclist);
		assertTrue(started(RNOCRActivity.class).getBooleanExtra("isVoclistMode", false));
		select(activity, R.id.dictionary);
		assertTrue(started(RNOCRActivity.class).getBooleanExtra("isDicMode", false));
	}

	@Test
	public void itemsShowByFlagsAndRightsAndTheHeaderShowsTheUser() {
		storeUser(USER, PASSWORD, false);
		// A new screen is opened after each change of rights, and its menu is what gets checked.
		Menu menu = navigation(open(BYInfoActivity.class)).getMenu();
		// Default rights show the products and OCR items and hide LearnCoach and the
		// twisted-learning item.
		assertTrue(menu.findItem(R.id.menu_products).isVisible());
		assertTrue(menu.findItem(R.id.ocr).isVisible());
		assertFalse(menu.findItem(R.id.menu_learncoach).isVisible());
		assertFalse(menu.findItem(R.id.menu_learning_twisted).isVisible());

		// NoInAppPurchases hides the shop, OcrVocList hides OCR and shows the vocabulary list,
		// LearnCoach shows its item, and the header shows the user name.
		storeUser(USER, PASSWORD, false, "NoInAppPurchases", "OcrVocList", "LearnCoach");
		BYInfoActivity activity = open(BYInfoActivity.class);
		menu = navigation(activity).getMenu();
		assertFalse(menu.findItem(R.id.menu_products).isVisible());
		assertFalse(menu.findItem(R.id.ocr).isVisible());
		assertTrue(menu.findItem(R.id.voclist).isVisible());
		assertTrue(menu.findItem(R.id.menu_learncoach).isVisible());
		assertEquals(USER, ((TextView) navigation(activity).getHeaderView(0).findViewById(R.id.emailAddress)).getText().toString());

		// SafeSync hides the vocabulary list item even with its right.
		storeUser(USER, PASSWORD, false, "SafeSync", "OcrVocList");
		assertFalse(navigation(open(BYInfoActivity.class)).getMenu().findItem(R.id.voclist).isVisible());
	}

	@Test
	public void anonymousUserIsAskedToRegisterInsteadOfSyncing() {
		storeUser("x@user.example", "pw", true);
		// After an anonymous user's initial sync, the header shows the anonymous label and the
		// synchronize item is titled register; selecting it starts no service but a dialog whose
		// positive button opens registration with the anonymous-to-regular flag.
		new SharedPreferencesUtil(app()).setInitialSyncSucceeded(true);
		BYInfoActivity activity = open(BYInfoActivity.class);
		assertEquals(app().getString(R.string.anonymous_user),
				((TextView) navigation(activity).getHeaderView(0).findViewById(R.id.emailAddress)).getText().toString());
		assertEquals(app().getString(R.string.register), navigation(activity).getMenu().findItem(R.id.navmenu_synchronize).getTitle().toString());
		select(activity, R.id.navmenu_synchronize);
		assertNull(shadowOf(app()).getNextStartedService());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(started(BYRegisterActivity.class).getBooleanExtra("anonymous_to_regular_registration", false));
	}

	@Test
	public void eachMessageCodeShowsItsDialog() {
		open(BYInfoActivity.class);
		// Raw message codes, each paired with the dialog title it must show on the open screen.
		Map<Integer, Integer> dialogs = Map.ofEntries(Map.entry(513, R.string.login_failed_title), Map.entry(515, R.string.wrong_db_version_title),
				Map.entry(519, R.string.account_not_activated_title), Map.entry(530, R.string.user_role_expired_title),
				Map.entry(256, R.string.sync_success_title), Map.entry(521, R.string.server_unreachable_title),
				Map.entry(517, R.string.no_internet_title), Map.entry(520, R.string.max_devices_title), Map.entry(516, R.string.maintenance_title),
				Map.entry(528, R.string.author_needs_safe_sync_title), Map.entry(288, R.string.sync_error_title),
				Map.entry(532, R.string.filecards_exceeded_title), Map.entry(533, R.string.quota_exceeded_title), Map.entry(531, R.string.wrong_user_title));
		for (Map.Entry<Integer, Integer> dialog : dialogs.entrySet()) {
			BYSynchronizerService.Service.sendMessage(app(), dialog.getKey());
			idle();
			assertEquals(app().getString(dialog.getValue()), dialogTitle());
		}
		// The remaining code shows a dialog that is read through getLatestDialog and titled with
		// the legals text.
		BYSynchronizerService.Service.sendMessage(app(), 529);
		idle();
		assertEquals(app().getString(R.string.legals_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void expiredRoleReopensTheLoginWhichLogsInOnceRenewed() {
		storeUser(USER, PASSWORD, false);
		server.changeAccount(USER, account -> account.roleExpired = true);
		open(BYInfoActivity.class);
		// With the role expired, the sync's message shows its dialog; confirming it reopens the
		// login screen with PREVIOUS_LOGIN_FAILED set and the user name filled in.
		BYSynchronizerService.Service.sendCommand(app(), BYSynchronizerService.CMD_START_SYNC);
		runStartedService();
		assertEquals(app().getString(R.string.user_role_expired_title), dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = started(BYLoginActivity.class);
		assertTrue(intent.getBooleanExtra(BYSynchronizerService.PREVIOUS_LOGIN_FAILED, false));
		BYLoginActivity login = Robolectric.buildActivity(BYLoginActivity.class, intent).setup().get();
		assertEquals(USER, ((TextView) login.findViewById(R.id.username)).getText().toString());
		// Once the role is renewed, a login with the typed password stores that password for the
		// user.
		server.changeAccount(USER, account -> account.roleExpired = false);
		((TextView) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		runStartedService();
		assertEquals(PASSWORD, com.meltavex.meltavex2.MeltaVex2.dataManager().getUserDAO().loadUser().getPassword());

		// Confirming the terms dialog on top of the login screen starts the home screen and
		// finishes the login.
		BYSynchronizerService.Service.sendMessage(app(), BYSynchronizerService.MSG_AGB_NOT_ACCEPTED);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(started(BYHomePieChartActivity.class) != null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void progressDialogsFollowTheService() {
		open(BYInfoActivity.class);
		// The progress dialog reads its maximum and value from the stored overall progress, here
		// 32 and 5.
		new SharedPreferencesUtil(app()).setOverallProgressMax(32);
		new SharedPreferencesUtil(app()).setOverallProgress(5);
		BYSynchronizerService.Service.setShowSyncDialog(true);
		BYSynchronizerService.Service.sendMessage(app(), BYSynchronizerService.MSG_SYNC_STEP);
		idle();
		ProgressDialog sync = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(sync.isShowing());
		assertEquals(32, sync.getMax());
		assertEquals(5, sync.getProgress());

		// Switching to a login hides the sync dialog, resets the stored progress to 0 and shows a
		// separate login dialog.
		BYSynchronizerService.Service.setShowSyncDialog(false);
		BYSynchronizerService.Service.setLoggingIn(true);
		BYSynchronizerService.Service.sendMessage(app(), BYSynchronizerService.MSG_LOGIN_STARTED);
		idle();
		assertFalse(sync.isShowing());
		assertEquals(0, new SharedPreferencesUtil(app()).getOverallProgress());
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login != sync && login.isShowing());
		// Cleared so the static flag doesn't carry into later tests.
		BYSynchronizerService.Service.setLoggingIn(false);
	}

	@Test
	public void backgroundSyncMessagesWaitForTheHomeScreen() {
		ActivityController<BYInfoActivity> info = Robolectric.buildActivity(BYInfoActivity.class).setup();
		// With background sync flagged, the message isn't shown on the info screen; once that
		// screen pauses and the home screen opens, the message appears there.
		BYSynchronizerService.Service.setBackgroundSync(true);
		BYSynchronizerService.Service.sendMessage(app(), BYSynchronizerService.MSG_SERVER_UNREACHABLE);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		info.pause();
		open(BYHomePieChartActivity.class);
		assertEquals(app().getString(R.string.server_unreachable_title), dialogTitle());
	}

	@Test
	public void dailyRequirementsSyncOnceADayInTheBackground() throws Exception {
		storeUser(USER, PASSWORD, false);
		open(BYInfoActivity.class);
		WorkManager workManager = WorkManager.getInstance(app());
		// Opening the info screen enqueues AUTO_SYNC; after it is cancelled, opening another
		// screen doesn't enqueue it again, so the state stays CANCELLED.
		assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("AUTO_SYNC").get().get(0).getState());
		workManager.cancelUniqueWork("AUTO_SYNC").getResult().get();
		open(BYListActivity.class);
		assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("AUTO_SYNC").get().get(0).getState());
	}

	@Test
	public void usageTimeAddsUpAcrossResumeAndPause() {
		SharedPreferences preferences = app().getSharedPreferences(app().getPackageName(), 0);
		ActivityController<BYInfoActivity> info = Robolectric.buildActivity(BYInfoActivity.class).setup();
		// Resuming stores a start time; moving it 60000 ms back with 5000 ms already counted means
		// the pause must add at least 60000, for a total of at least 65000.
		long start = preferences.getLong(ActivityStateHandler.startUsageTime, 0);
		assertTrue(start > 0);
		preferences.edit().putLong(ActivityStateHandler.startUsageTime, start - 60000).putLong(ActivityStateHandler.fullUsageTime, 5000).commit();
		info.pause();
		long full = preferences.getLong(ActivityStateHandler.fullUsageTime, 0);
		assertTrue(full >= 65000);
		// An immediate resume and pause adds under a minute, which shows the start time was set
		// again on resume.
		info.resume().pause();
		assertTrue(preferences.getLong(ActivityStateHandler.fullUsageTime, 0) - full < 60000);
	}

	@Test
	public void logoutWaitsForTheSyncThenClearsEverything() throws Exception {
		storeUser(USER, PASSWORD, false);
		BYRESTConnector connector = BYRESTConnector.getInstance(app());
		connector.setDefaultUser(new BYUser(USER, PASSWORD, false, java.util.List.of()));
		// A token is uploaded first so that logout's deletion of it can be checked.
		connector.uploadFirebaseToken("token-1");
		BYConfigActivity config = open(BYConfigActivity.class);
		config.findViewById(R.id.logout_button).performClick();
		// Logout runs a sync first and stays running until the service has finished it; only then
		// is the logout screen started.
		assertTrue(config.isLogoutRunning());
		runStartedService();
		assertFalse(config.isLogoutRunning());
		Intent logout = started(BYLogoutActivity.class);

		// System.exit is turned into a SecurityException carrying the status while every
		// permission check passes; the previous manager is put back in finally.
		SecurityManager keep = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Robolectric.buildActivity(BYLogoutActivity.class, logout).create();
			// Reached only if creating the logout screen returns without exiting.
			throw new AssertionError("the app did not restart");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(keep);
		}
		// Logout has removed the server token, the database file and every shared preferences
		// file, and has started the home screen.
		assertTrue(server.firebaseTokens(USER).isEmpty());
		assertFalse(app().getDatabasePath("bydatabase.db").exists());
		assertEquals(0, new File(app().getFilesDir().getParent(), "shared_prefs").list().length);
		assertTrue(started(BYHomePieChartActivity.class) != null);
	}

	@Test
	public void logoutStopsWhenTheSyncFails() {
		storeUser(USER, PASSWORD, false);
		BYConfigActivity config = open(BYConfigActivity.class);
		// Stopping the server after the screen opened makes the sync before logout fail, so logout
		// stops and shows the sync error dialog.
		server.stop();
		config.findViewById(R.id.logout_button).performClick();
		runStartedService();
		assertFalse(config.isLogoutRunning());
		assertNull(started(BYLogoutActivity.class));
		assertEquals(app().getString(R.string.sync_error_title), dialogTitle());
	}

	@Test
	public void surveyButtonsStartOrPostpone() {
		BYSurveyMainActivity survey = open(BYSurveyMainActivity.class);
		// Start opens the survey URL from resources and finishes the screen; later only finishes
		// it.
		survey.findViewById(R.id.start_button).performClick();
		idle();
		assertEquals(app().getString(R.string.survey_url), shadowOf(survey).getNextStartedActivity().getDataString());
		assertTrue(survey.isFinishing());
		survey = open(BYSurveyMainActivity.class);
		survey.findViewById(R.id.later_button).performClick();
		idle();
		assertTrue(survey.isFinishing());
	}
}
