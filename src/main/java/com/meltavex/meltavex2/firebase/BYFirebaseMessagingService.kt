/*
 * Handles Firebase Cloud Messaging data messages and token changes for the app. onMessageReceived
 * dispatches on the message's title field. A sync request becomes a delayed WorkManager sync,
 * while learn-coach and learn-slot messages are broadcast locally and turned into notifications.
 * The companion holds the token helpers that work through BYRESTConnector. onNewToken uploads a
 * refreshed token for the stored user, and deleteOldFCMToken removes the server-side token and
 * blocks until the request is done. Both helpers share one exception handler, which logs failures
 * instead of letting them propagate.
 */
package com.meltavex.meltavex2.firebase

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.meltavex.meltavex2.MeltaVex2
import com.meltavex.meltavex2.R
import com.meltavex.meltavex2.cloud.BYRESTConnector
import com.meltavex.meltavex2.cloud.BYSynchronizingWorker
import com.meltavex.meltavex2.log.BYLogSettings
import com.meltavex.meltavex2.log.BYLogger
import com.meltavex.meltavex2.persistence.SharedPreferencesUtil
import com.meltavex.meltavex2.ui.learncoach.LearnSlotHandler
import com.meltavex.meltavex2.ui.notifications.BYNotificationIntentService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONException
import org.json.JSONObject

class BYFirebaseMessagingService : FirebaseMessagingService() {

    companion object Service {
        private const val TAG = "BYFCMService"
        const val SYNC_REQUEST = "SYNC"
        const val LEARNSLOT = "LEARNSLOT"
        const val LEARNSLOTS_EVENT = "learnslots-event"
        const val LEARNCOACH = "LEARNCOACH"
        const val LEARNCOACH_EVENT = "learncoach-event"
        const val TITLE = "title"
        const val BODY = "body"

        /**
         * Exceptions thrown inside the launched token coroutines end up here and are logged under
         * the CLOUD module at error level, instead of going to the default coroutine exception
         * handler.
         */
        val handler = CoroutineExceptionHandler { _, exception ->
            BYLogger.log(
                TAG,
                BYLogSettings.Module.CLOUD,
                BYLogSettings.Level.e,
                "Couldn't upload FCM Token $exception"
            )
        }

        /**
         * runBlocking together with join holds the calling thread until the deletion coroutine
         * finishes, so code after this call can rely on the request having completed or having
         * been logged as failed. When no user is stored, the coroutine does nothing and the call
         * returns at once.
         */
        fun deleteOldFCMToken(ctx: Context) {
            val restConnector =
                BYRESTConnector.getInstance(ctx)
            val user = MeltaVex2.dataManager().userDAO.loadUser()

            // A new IO scope is created for each call. runBlocking only waits on the joined job
            // and does no network work itself.
            val coroutineScope = CoroutineScope(Dispatchers.IO)
            runBlocking {
                coroutineScope.launch(handler) {
                    user?.apply {
                        restConnector.setDefaultUser(user)
                        restConnector.deleteFirebaseToken()
                    }
                }.join()
            }
        }

        /**
         * This call returns before the upload runs. The connector's default user must already be
         * set, as onNewToken does before calling it.
         */
        fun uploadNewFCMToken(
            newToken: String,
            restConnector: BYRESTConnector
        ) {
            val coroutineScope = CoroutineScope(Dispatchers.IO)
            coroutineScope.launch(handler) {
                Log.d(TAG, "upload new token")
                restConnector.uploadFirebaseToken(newToken)
            }
        }
    }

    /**
     * Handles incoming Firebase data messages by their title.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Messages with an empty data map, such as notification-only messages, are ignored here.
        if (remoteMessage.data.isNotEmpty()) {
            // requested messages
            val data = remoteMessage.data
            // Titles must exactly match the constants. A missing title reads as null and falls
            // through to the else branch.
            when (data[TITLE]) {
                SYNC_REQUEST ->
                    // save device state to cloud and load new data to device
                    BYSynchronizingWorker.Scheduler.enqueueDelayedOneTimeSyncRequest(this@BYFirebaseMessagingService)
                LEARNCOACH -> {

                    // The raw body string is broadcast to in-app listeners before the body is
                    // parsed, and the notification is handled separately below.
                    val broadcastIntent = Intent(LEARNCOACH_EVENT)
                    broadcastIntent.putExtra(
                        TITLE,
                        LEARNCOACH
                    )
                    broadcastIntent.putExtra(
                        BODY,
                        data[BODY]
                    )
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)

                    // The body is parsed only when present. A message with no body is still
                    // broadcast, but no notification is shown.
                    data[BODY]?.let { handleLearnCoachMsg(it) }
                }
                LEARNSLOT -> {

                    val broadcastIntent = Intent(LEARNSLOTS_EVENT)
                    broadcastIntent.putExtra(
                        TITLE,
                        LEARNSLOT
                    )
                    // The learn-slot broadcast carries only the title. LearnSlotHandler then
                    // builds the notifications without any payload from this message.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)

                    LearnSlotHandler.createNotificationsForLearnSlots()
                }
                else -> Log.d(TAG, "unknown Message Title \n $data ")
            }
        }
    }

    /**
     * Expects a JSON object with a "learnCoach" object holding "uuid", "name" and an integer
     * "learnStatus". Malformed JSON or a missing key throws JSONException, which is caught and
     * printed, so no notification is shown.
     */
    private fun handleLearnCoachMsg(jsonLearnCoach: String) {
        try {
            val jsonObject = JSONObject(jsonLearnCoach)
            val learnCoachJson = jsonObject.getJSONObject("learnCoach")

            val prefUtil = SharedPreferencesUtil(applicationContext)
            val learnCoachUuid = learnCoachJson.getString("uuid")
            val isNotifActive = prefUtil.getIsNotificationActiveForLearnCoach(learnCoachUuid)
            // A notification is shown when no preference is stored for this uuid yet, or when the
            // stored preference is active. For example, a coach seen for the first time is shown,
            // while one stored as inactive is suppressed.
            if (!prefUtil.isKeyPresent(learnCoachUuid) || isNotifActive) {
                val title = learnCoachJson.getString("name")
                val description =
                    MeltaVex2.applicationContext.getString(R.string.learntime_calculated)
                // The integer learn status is turned into display text by LearnSlotHandler.
                val learnStatusText =
                    LearnSlotHandler.getTextByLearnStatus(learnCoachJson.getInt("learnStatus"))
                val localIntentService = BYNotificationIntentService()
                localIntentService.showLearnCoachNotification(
                    this@BYFirebaseMessagingService,
                    title,
                    description,
                    learnStatusText,
                    learnCoachUuid
                )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onNewToken(token: String) {
        // save the token on the cloud server
        Log.d(TAG, "Refreshed token")
        val restConnector = BYRESTConnector.getInstance(MeltaVex2.applicationContext)
        val user = MeltaVex2.dataManager().userDAO.loadUser()
        // An upload is attempted only when a user is stored and the token is non-empty. The user
        // is set on the connector before the asynchronous upload starts.
        if (user != null && token.isNotEmpty()) {
            restConnector.setDefaultUser(user)
            Service.uploadNewFCMToken(
                token,
                restConnector
            )
        }
    }
}
