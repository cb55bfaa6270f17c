/*
 * Loads the stored user and returns early if there is none. Fetches the learn slots as that user
 * and shows one notification per slot. Each notification carries the slot's name, a due text and a
 * status text looked up from the learn_status array.
 */
package com.meltavex.meltavex2.ui.learncoach;

import android.content.Context;
import android.util.Log;

import com.meltavex.meltavex2.MeltaVex2;
import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.cloud.BYRESTConnector;
import com.meltavex.meltavex2.model.BYUser;
import com.meltavex.meltavex2.ui.notifications.BYNotificationIntentService;

import org.json.JSONArray;
import org.json.JSONObject;

public class LearnSlotHandler {
	/**
	 * Asks the cloud for the stored user's learn slots and shows a notification for each.
	 */
	public static void createNotificationsForLearnSlots() {
		Context context = MeltaVex2.applicationContext;
		BYUser user = MeltaVex2.dataManager().getUserDAO().loadUser();
		if (user == null) {
			return;
		}
		try {
			BYRESTConnector connector = BYRESTConnector.getInstance(context);
			// Set before requestResource, so the request is made as the stored user.
			connector.setDefaultUser(user);
			JSONArray slots = new JSONArray(connector.requestResource("/LearnSlots", null, null, false));
			for (int i = 0; i < slots.length(); i++) {
				JSONObject slot = slots.getJSONObject(i);
				new BYNotificationIntentService().showLearnCoachNotification(context, slot.getString("name"),
						context.getString(R.string.learnslot_due), getTextByLearnStatus(slot.getInt("learnStatus")), slot.getString("uuid"));
			}
		} catch (Exception e) {
			// Any failure stops the loop, such as a slot missing a key or a bad response;
			// notifications already shown for earlier slots stay.
			Log.e("LearnSlotHandler", "Learn slots not loaded", e);
		}
	}

	public static String getTextByLearnStatus(int status) {
		// The status indexes learn_status directly: status 2 gives the third entry, and a value
		// outside the array throws.
		return MeltaVex2.applicationContext.getResources().getStringArray(R.array.learn_status)[status];
	}
}
