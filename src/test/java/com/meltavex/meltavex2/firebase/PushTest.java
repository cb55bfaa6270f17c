/*
 * Feeds push messages into the Firebase messaging service and checks what each one does. A sync
 * message enqueues background work, LearnCoach and learn-slot messages are rebroadcast locally and
 * shown as notifications, and new tokens are uploaded to the stub server. Each message goes
 * through receive, which wraps title and body in a RemoteMessage and idles the main looper so
 * posted work finishes before the assertions. One receiver, registered for both local event
 * actions, collects the broadcasts in order.
 */
package com.meltavex.meltavex2.firebase;

import static com.meltavex.meltavex2.TestSupport.PASSWORD;
import static com.meltavex.meltavex2.TestSupport.USER;
import static com.meltavex.meltavex2.TestSupport.app;
import static com.meltavex.meltavex2.TestSupport.idle;
import static com.meltavex.meltavex2.TestSupport.storeUser;
import static com.meltavex.meltavex2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.meltavex.meltavex2.TestSupport;
import com.meltavex.meltavex2.crypto.BYRegIdManager;

import cloudstub.CloudServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private CloudServer server;
	private BYFirebaseMessagingService service;
	/**
	 * Local broadcasts caught for either event action, in arrival order.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// Built through Robolectric so onCreate has run before any message is delivered.
		service = Robolectric.buildService(BYFirebaseMessagingService.class).create().get();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter(BYFirebaseMessagingService.LEARNCOACH_EVENT));
		LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter(BYFirebaseMessagingService.LEARNSLOTS_EVENT));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void receive(String title, String body) {
		Bundle data = new Bundle();
		data.putString("title", title);
		data.putString("body", body);
		service.onMessageReceived(new RemoteMessage(data));
		idle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void syncMessageEnqueuesTheBackgroundSync() throws Exception {
		receive("SYNC", null);
		// The SYNC title needs no body; it must leave the AUTO_SYNC unique work enqueued.
		List<WorkInfo> work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("AUTO_SYNC").get();
		assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
	}

	@Test
	public void learnCoachMessageIsBroadcastAndNotifiedUnlessSwitchedOff() {
		receive("LEARNCOACH", "{\"learnCoach\":{\"uuid\":\"c1\",\"name\":\"Spanish\",\"learnStatus\":1}}");
		// The body is forwarded unchanged in the broadcast; the notification takes the coach name
		// as its title and, for learnStatus 1, the sub text On track.
		assertEquals("{\"learnCoach\":{\"uuid\":\"c1\",\"name\":\"Spanish\",\"learnStatus\":1}}", broadcasts.get(0).getStringExtra("body"));
		assertEquals(1, notifications().size());
		assertEquals("Spanish", shadowOf(notifications().getAllNotifications().get(0)).getContentTitle());
		assertEquals("On track", notifications().getAllNotifications().get(0).extras.getString("android.subText"));

		// A false preference under the coach's uuid switches its notifications off, and a body
		// that isn't JSON is broadcast but not notified, so three broadcasts leave one
		// notification.
		app().getSharedPreferences(app().getPackageName(), 0).edit().putBoolean("c2", false).commit();
		receive("LEARNCOACH", "{\"learnCoach\":{\"uuid\":\"c2\",\"name\":\"French\",\"learnStatus\":0}}");
		receive("LEARNCOACH", "{not json");
		assertEquals(3, broadcasts.size());
		assertEquals(1, notifications().size());
	}

	@Test
	public void learnSlotMessageNotifiesEachSlotOfTheUser() {
		storeUser(USER, PASSWORD, false);
		// Two slots stored for the user must give two notifications after one LEARNSLOT push,
		// whose broadcast carries the LEARNSLOT title.
		server.addLearnSlot(USER, "s1", "Morning", 0);
		server.addLearnSlot(USER, "s2", "Evening", 2);
		receive("LEARNSLOT", null);
		assertEquals(BYFirebaseMessagingService.LEARNSLOT, broadcasts.get(0).getStringExtra("title"));
		assertEquals(2, notifications().size());
	}

	@Test
	public void newTokenIsUploadedForTheStoredUserAndDeletedOnLogout() throws Exception {
		// The first token arrives with no stored user; once the user exists, the next token is
		// uploaded under the device's regId off the calling thread, hence waitFor.
		service.onNewToken("token-0");
		storeUser(USER, PASSWORD, false);
		service.onNewToken("token-1");
		String regId = BYRegIdManager.getInstance().getRegId();
		waitFor(() -> server.firebaseTokens(USER).containsKey(regId));
		assertEquals("token-1", server.firebaseTokens(USER).get(regId));

		// Deleting the old token empties the user's server map, and an empty new token must not be
		// uploaded; the half-second sleep gives a stray upload time to show up.
		BYFirebaseMessagingService.Service.deleteOldFCMToken(app());
		assertTrue(server.firebaseTokens(USER).isEmpty());
		service.onNewToken("");
		Thread.sleep(500);
		assertTrue(server.firebaseTokens(USER).isEmpty());
	}
}
