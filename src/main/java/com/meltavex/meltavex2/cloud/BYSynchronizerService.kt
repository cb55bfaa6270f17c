/*
 * Runs the app's cloud sync and login work as a foreground Android service. Callers start it
 * through the companion's sendCommand, which uses the shared isSyncing flag to prevent parallel
 * runs and passes a command code in the intent. onStartCommand posts a notification and hands the
 * intent to a background coroutine. A sync checks the server, logs in and verifies pending in-app
 * purchases. It then runs every downloader, a database self-repair and every uploader in a fixed
 * order, reporting progress through the notification, shared preferences and local broadcasts.
 * Failures go through handleException, which maps exception types to message codes, schedules
 * delayed retries for background network failures and stops the service.
 */
package com.meltavex.meltavex2.cloud

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkManager

import com.android.billingclient.api.Purchase
import com.meltavex.meltavex2.MeltaVex2
import com.meltavex.meltavex2.BuildConfig
import com.meltavex.meltavex2.R
import com.meltavex.meltavex2.authorization.BYAuthorityManager
import com.meltavex.meltavex2.authorization.PreCallServiceCheck
import com.meltavex.meltavex2.billing.BYBillingRepository
import com.meltavex.meltavex2.cloud.sync.BYAbstractSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYAbstractUploader
import com.meltavex.meltavex2.cloud.sync.BYAnswerStatisticsDetailsUploader
import com.meltavex.meltavex2.cloud.sync.BYAnswerStatisticsUploader
import com.meltavex.meltavex2.cloud.sync.BYCategoriesUploader
import com.meltavex.meltavex2.cloud.sync.BYCategorySynchronizer
import com.meltavex.meltavex2.cloud.sync.BYDeleteUploader
import com.meltavex.meltavex2.cloud.sync.BYFilecardLearnMethodSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYFilecardLearnMethodUploader
import com.meltavex.meltavex2.cloud.sync.BYFilecardStatisticsSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYFilecardStatisticsUploader
import com.meltavex.meltavex2.cloud.sync.BYFilecardSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYFilecardUserDataSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYFilecardUserDataUploader
import com.meltavex.meltavex2.cloud.sync.BYFilecardsUploader
import com.meltavex.meltavex2.cloud.sync.BYFirebaseTokenUploader
import com.meltavex.meltavex2.cloud.sync.BYGlossarySynchronizer
import com.meltavex.meltavex2.cloud.sync.BYLearnHistorySynchronizer
import com.meltavex.meltavex2.cloud.sync.BYLearnHistoryUploader
import com.meltavex.meltavex2.cloud.sync.BYLearnSelectionSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYLearnSelectionUploader
import com.meltavex.meltavex2.cloud.sync.BYLearnSessionStatisticUploader
import com.meltavex.meltavex2.cloud.sync.BYLessonSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYLessonsUploader
import com.meltavex.meltavex2.cloud.sync.BYMediaSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYMediaUploader
import com.meltavex.meltavex2.cloud.sync.BYPredictionFeatureSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYPredictionLessonSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYPredictionNormalizeSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYPredictionOffsetSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYPredictionWeightSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYSettingSynchronizer
import com.meltavex.meltavex2.cloud.sync.BYSettingUploader
import com.meltavex.meltavex2.cloud.sync.BYUserSynchronizer
import com.meltavex.meltavex2.crypto.BYRegIdManager
import com.meltavex.meltavex2.exceptions.BYAccessDeniedException
import com.meltavex.meltavex2.exceptions.BYAccountNotActivatedException
import com.meltavex.meltavex2.exceptions.BYAgbNotAcceptedException
import com.meltavex.meltavex2.exceptions.BYAuthorNeedsSafeSyncException
import com.meltavex.meltavex2.exceptions.BYCloudServiceException
import com.meltavex.meltavex2.exceptions.BYDbVersionIncompatibleException
import com.meltavex.meltavex2.exceptions.BYFilescardExceededException
import com.meltavex.meltavex2.exceptions.BYMaintenanceModeException
import com.meltavex.meltavex2.exceptions.BYMaxDevicesCountReachedException
import com.meltavex.meltavex2.exceptions.BYUnauthorizedException
import com.meltavex.meltavex2.exceptions.ByQuotaExceededException
import com.meltavex.meltavex2.log.BYLogSettings
import com.meltavex.meltavex2.log.BYLogger
import com.meltavex.meltavex2.log.BYLogger.log
import com.meltavex.meltavex2.model.BYFeatureType
import com.meltavex.meltavex2.persistence.SharedPreferencesUtil
import com.meltavex.meltavex2.ui.preferences.BYSharedPreferences

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import javax.mail.MessagingException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.exception.ExceptionUtils
import org.json.JSONObject

/**
 * Handles one sync or login run per start; its step iterators and counters are rebuilt by each
 * synchronize call, while the flags clients read live in the companion object.
 */
class BYSynchronizerService : android.app.Service() {

    /**
     * Shared by all service instances and callers in the process: the command and message codes
     * carried in intents and broadcasts, the status flags clients read, and the entry points that
     * start the service and broadcast results.
     */
    companion object Service {
        const val TAG = "BYSynchronizerService"

        const val PREVIOUS_LOGIN_FAILED = "CMD_PREVIOUS_LOGIN_FAILED"
        /**
         * Intent extra holding the command code; handleSyncIntent reads it with -1 as the default,
         * so an intent without it starts no work.
         */
        const val INTENT_CMD_KEY = "INTENT_CMD_KEY"
        /**
         * Extra holding the message code in every broadcast sent by sendMessage.
         */
        const val INTENT_MSG_KEY = "INTENT_MSG_KEY"

        /**
         * The user is trying to sync. Perform an initial or incremental sync. GUI elements will immediately reflect progress.
         */
        const val CMD_START_SYNC = 1

        /**
         * The user is trying to log in separately.
         */
        const val CMD_LOGIN = 2
        /**
         * Logs in with the stored cookie instead of a typed password; see loginWithCookie.
         */
        const val CMD_LOGIN_COOKIE = 3

        /**
         * Both extras are read by handleSyncIntent for CMD_LOGIN and must be present, since they
         * are dereferenced with !!.
         */
        const val CMD_LOGIN_USERNAME_KEY = "CMD_LOGIN_USERNAME_KEY"
        const val CMD_LOGIN_PASSWORD_KEY = "CMD_LOGIN_PASSWORD_KEY"

        const val UNAUTHORIZED = "BYUnauthorizedException"

        /**
         * Sync operations
         */
        const val MSG_SYNC_STARTED = 257
        /**
         * Broadcast after each progress update and when the service ends; clients read the current
         * numbers from shared preferences.
         */
        const val MSG_SYNC_STEP = 258

        const val MSG_LOGIN_SUCCEEDED = 512
        const val MSG_LOGIN_STARTED = 409

        /**
         * Server returns 401
         */
        const val MSG_LOGIN_FAILED = 513
        const val MSG_MAINTAINANCE_MODE = 516

        /**
         * Sync operations
         */
        const val MSG_WRONG_USER = 531
        const val MSG_SYNC_SUCCEEDED = 256
        /**
         * Sent instead of MSG_SYNC_SUCCEEDED when the last sendCommand asked for a background
         * sync.
         */
        const val MSG_SYNC_SUCCEEDED_QUIET = 153
        /**
         * Default code passed to handleException from synchronize; it reaches clients only when
         * the exception matches none of the specific branches there.
         */
        const val MSG_SYNC_FAILED = 288

        const val MSG_NO_CONNECTION = 517
        const val MSG_SYNC_ABORTED = 518
        /**
         * Set while loginWithUsernameAndPassword runs; cleared on both of its outcomes and in
         * onDestroy and onTaskRemoved.
         */
        var isLoggingIn = false

        /**
         * Database version on the server side doesn't match database version client side.
         * The app must be updated to match db versions
         */
        const val MSG_WRONG_DBVERSION = 515

        /**
         * The user must accept the terms of service before the login can be completed.
         */
        const val MSG_AGB_NOT_ACCEPTED = 529

        /**
         * The user has not activated the account yet
         */
        const val MSG_ACCOUNT_NOT_ACTIVATED = 519
        const val MSG_ACCESS_DENIED = 530
        const val MSG_AUTHOR_NEEDS_SAFE_SYNC = 528

        /**
         * The user has reached the device limit
         */
        const val MSG_MAX_DEVICES_COUNT_REACHED = 520
        const val MSG_FILECARDS_EXCEEDED = 532

        /**
         * The user wanted to sync but the server was not reachable
         */
        const val MSG_SERVER_UNREACHABLE = 521

        const val MSG_QUOTA_EXCEEDED = 533
        /**
         * Channel for the foreground sync notification, created by createNotificationChannel on
         * Android O and later.
         */
        const val CHANNEL_ID = "MeltavexSync"

        const val ILLEGAL_STATE_EXCEPTION = "java.lang.IllegalStateException"

        /**
         * The user upgrades himself to a regular user
         */
        const val ANONYMOUS_TO_REGULAR_REGISTRATION = "anonymous_to_regular_registration"
        const val ANONYMOUS_USER_MAIL_TEMPLATE = "%s@user.example"
        const val ANONYMOUS_LOGIN = "anonymouse_login"
        const val ANONYMOUS_DEFAULT_CLOUD_ID = "default_cloud_id"
        const val CONNECT_EXCEPTION = "java.net.ConnectException"
        const val UNKNOWN_HOST_EXCEPTION = "Unable to resolve host"
        /**
         * Action of the local broadcast that sendMessage emits; clients register for this action
         * to receive message codes.
         */
        const val UPDATE_BROADCAST_NAME = "updateBroadcast"
        /**
         * backgroundSync and showSyncDialog are overwritten by every sendCommand call, even one
         * that starts nothing because a run is active, so they reflect the latest request.
         */
        var backgroundSync = false
        var showSyncDialog = false
        /**
         * Guards against starting a second run; set in sendCommand, cleared on success in
         * synchronize, on an IllegalStateException in sendCommand, and in onDestroy and
         * onTaskRemoved.
         */
        var isSyncing = false

        /**
         * Counts consecutive background failures caused by network or maintenance problems.
         * Because it lives in the companion, it carries over from one service instance to the next
         * within the process, and handleException uses it to compute the retry delay.
         */
        private var failedSyncCounter = 0
        /**
         * Starts a foreground run, so the sync dialog is requested.
         */
        fun sendCommand(context: Context, command: Int) {
            sendCommand(context, command, false)
        }

        fun sendCommand(ctx: Context, command: Int, backgroundSync: Boolean) {
            try {
                Service.backgroundSync = backgroundSync
                showSyncDialog = !backgroundSync

                // Only a call made while no run is active starts the service; later calls only
                // update the flags above.
                if (!Service.isSyncing) {
                    Service.isSyncing = true

                    // before we start a one-time work request, cancel previous ones to avoid multiple parallel one-time sync requests
                    WorkManager.getInstance(ctx).cancelAllWorkByTag(BYSynchronizingWorker.AUTO_SYNC)
                    val serviceIntent =
                        Intent(ctx, BYSynchronizerService::class.java).apply { putExtra(INTENT_CMD_KEY, command) }
                    // startForegroundService obliges the service to call startForeground soon
                    // after starting, which onStartCommand does before any work.
                    ContextCompat.startForegroundService(ctx, serviceIntent)
                }
            } catch (e: IllegalStateException) {
                // The service never ran, so no onDestroy clears the flag.
                Service.isSyncing = false
                BYLogger.crashlyticsLog(e)
            }
        }

        /**
         * Sends a broadcast message to the clients, employed by for synchronizing or log in processes.
         *
         * @param msgCode message identifier
         */
        fun sendMessage(ctx: Context, msgCode: Int) {
            val intent = Intent(UPDATE_BROADCAST_NAME)
            intent.putExtra(INTENT_MSG_KEY, msgCode)
            // Delivered only inside this app's process through LocalBroadcastManager.
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent)
        }

        /**
         * True when a user is stored locally, unless that user is anonymous and a sync has already
         * succeeded. For example, an anonymous user who has never synced may sync once; after
         * setInitialSyncSucceeded(true) the same user is refused, while a stored non-anonymous
         * user is always allowed.
         */
        val isUserAllowedToSync: Boolean
            get() {
                val sharedPreferencesUtil =
                    SharedPreferencesUtil(MeltaVex2.applicationContext)
                val didAlreadySyncSuccessfully = sharedPreferencesUtil.hasInitialSyncSucceeded()
                val loggedInUser = MeltaVex2.dataManager().userDAO.loadUser()
                return loggedInUser != null && !(didAlreadySyncSuccessfully && loggedInUser.isAnonymous)
            }

        @Throws(InterruptedException::class)
        fun waitForSetValueForSyncTesting() {
        }
    }

    /**
     * Assigned in onStartCommand; sendOverallProgress depends on onStartCommand having run first.
     */
    private lateinit var notificationManager: NotificationManagerCompat
    /**
     * A single builder is reused for the foreground notification and every progress update, so
     * title, icon and progress build up on the same notification.
     */
    private var mNotification: NotificationCompat.Builder =
        NotificationCompat.Builder(this, CHANNEL_ID)
    /**
     * Empty until initSynchronizerAndUploader replaces them; synchronize advances them, and their
     * positions give currentStep.
     */
    private var synchronizerIterator = emptyList<BYAbstractSynchronizer<*>>().listIterator()
    private var uploaderIterator = emptyList<BYAbstractUploader<*>>().listIterator()
    /**
     * Number of downloaders plus uploaders, set by initSynchronizerAndUploader and used as the
     * progress maximum.
     */
    private var numberOfSteps = 0
    lateinit var sharedPreferences: SharedPreferencesUtil
    /**
     * Set at the start of synchronize so the run's duration can be logged at its end.
     */
    private var syncStartTimeStamp: Long = 0

    /**
     * Steps finished so far, taken from the iterators' positions. For example, with 12
     * synchronizers and 14 uploaders, after three downloads nextIndex gives 3 and 0, so the value
     * is 3; after all downloads and two uploads it is 12 + 2 = 14.
     */
    private val currentStep: Int
        get() = synchronizerIterator.nextIndex() + uploaderIterator.nextIndex()

    /**
     * Throws BYMaintenanceModeException whenever the pre-call check refuses the request, whatever
     * the reason. handleException therefore reports maintenance mode and may schedule a retry. The
     * debug log is skipped for background syncs.
     */
    private fun isServerInMaintenanceMode() {
        if (!preCallServiceCheckSuccess()) {
            if (!backgroundSync) {
                Log.d(TAG, "Server is in maintainance mode")
            }
            throw BYMaintenanceModeException("Server is in maintainance mode")
        }
    }

    /**
     * Shows the foreground notification and handles the command on a background thread.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Preferences and the notification manager are created here, before any work starts,
        // because sendOverallProgress uses both.
        sharedPreferences = SharedPreferencesUtil(applicationContext)
        notificationManager = NotificationManagerCompat.from(this)
        createNotificationChannel()
        mNotification.setContentTitle(getString(R.string.synchronize))
            .setSmallIcon(R.drawable.ic_action_sync_grey)
            .setShowWhen(false)
        // ID 1 is reused by sendOverallProgress, so progress updates replace this notification.
        startForeground(1, mNotification.build())

        // The work runs off the main thread and onStartCommand returns at once; the sync and login
        // paths later end the service through stopSelf.
        CoroutineScope(Dispatchers.IO).launch {
            handleSyncIntent(intent)
        }

        // Asks the system to restart the service and redeliver the same intent if the process is
        // killed before the service stops.
        return START_REDELIVER_INTENT
    }

    /*
     * processes incoming sync intents
     */
    private fun handleSyncIntent(intent: Intent) {

        // Any code other than the three known commands, including the -1 default, falls through
        // every branch and starts no work.
        val command = intent.getIntExtra(INTENT_CMD_KEY, -1)
        if (command == CMD_START_SYNC) {
            Log.d(TAG, "... CMD_START_SYNC")

            // When in-app purchases are enabled and the user lacks the no-purchase right,
            // purchases are queried from the billing service before the sync starts, so
            // synchronize can verify them. Otherwise the sync starts directly.
            if (BuildConfig.ENABLE_IN_APP_PURCHASE && !BYAuthorityManager.getInstance().hasUserRightOf(BYFeatureType.NO_IN_APP_PURCHASES)) {
                // check if there are unverified in-app purchases

                BYPurchaseVerificationHandler.getPurchasesToVerify().clear()
                // The pending list was cleared just above, so only purchases found by this query
                // reach the verification step in synchronize.
                val billingRepository = BYBillingRepository.getInstance(MeltaVex2.applicationContext)
                billingRepository.instantiateAndConnectToPlayBillingService()
                billingRepository.queryPurchases(object : BYBillingRepository.GetPurchasesInterface {
                    // Both callbacks close the billing connection and then start the sync in a new
                    // IO coroutine, so the sync begins only once the query has answered through
                    // one of them.
                    override fun noPurchasesFound() {
                        BYBillingRepository.getInstance(MeltaVex2.applicationContext).endConnection()
                        CoroutineScope(Job() + Dispatchers.IO).launch {
                            synchronize()
                        }
                    }

                    override fun processPurchases(purchases: HashSet<Purchase>) {
                        // Copies the set into a list for BYPurchaseVerificationHandler.verify,
                        // which synchronize calls after login.
                        BYPurchaseVerificationHandler.setPurchasesToVerify(ArrayList(purchases))

                        BYBillingRepository.getInstance(MeltaVex2.applicationContext).endConnection()

                        CoroutineScope(Job() + Dispatchers.IO).launch {
                            synchronize()
                        }
                    }


                })
            } else {
                CoroutineScope(Job() + Dispatchers.IO).launch {
                    synchronize()
                }
            }
        } else if (command == CMD_LOGIN) {
            Log.d(TAG, "... CMD_LOGIN")
            // If either extra is missing, !! throws here, before any login message is broadcast.
            val userName = intent.getStringExtra(CMD_LOGIN_USERNAME_KEY)!!
            val password = intent.getStringExtra(CMD_LOGIN_PASSWORD_KEY)!!
            loginWithUsernameAndPassword(userName, password)
        } else if (command == CMD_LOGIN_COOKIE) {
            Log.d(TAG, "... CMD_LOGIN_COOKIE")
            loginWithCookie()
        }
    }

    /**
     * Runs one full sync in a fixed order: server check, bundle registration, step list, login,
     * purchase verification, all downloads, self-repair, all uploads, then the statistics table.
     * Any exception stops the sequence at that step and goes to handleException with
     * MSG_SYNC_FAILED; steps already finished stay done.
     */
    fun synchronize() {
        syncStartTimeStamp = System.currentTimeMillis()

        log(this.javaClass.name, BYLogSettings.Module.CLOUD, BYLogSettings.Level.w, "Start sync")
        sendMessage(applicationContext, MSG_SYNC_STARTED)
        try {
            // Throws before any network work if the pre-call check refuses.
            isServerInMaintenanceMode()
            val restConnector = initRestConnector()
            val bundleShaHash = MeltaVex2.applicationContext.getString(R.string.bundleapp_static_hashcode)

            // Registration runs only when the string resource holds a value; that value replaces
            // %1 in the resource path.
            if (!StringUtils.isEmpty(bundleShaHash)) {
                val authorizeResource = "/User/RegisterBundleApp/%1".replace("%1", bundleShaHash)
                val payLoad = JSONObject()
                payLoad.put("username", restConnector.getDefaultUser().username)
                payLoad.put("password", restConnector.getDefaultUser().password)
                // The body nests the default user's credentials, set just above by
                // initRestConnector, as {"user": {"username": ..., "password": ...}}.
                val registerJsonObject = JSONObject().put("user", payLoad).toString()
                restConnector.requestResource(authorizeResource, null, registerJsonObject, false)
            }

            // The step list must exist before the first progress report, which sends 0 out of
            // numberOfSteps.
            initSynchronizerAndUploader()
            sendOverallProgress(numberOfSteps, currentStep)

            // Downloads and uploads run only after this login succeeds; a login failure throws
            // into the catch below.
            loginAndStartSession(restConnector)

            log(
                "BYSynchronizerService",
                BYLogSettings.Module.CLOUD,
                BYLogSettings.Level.i,
                "Verifying in-app purchases with the server"
            )
            // Verifies the purchases gathered in handleSyncIntent, if there are any.
            BYPurchaseVerificationHandler().verify(restConnector, applicationContext)

            while (synchronizerIterator.hasNext()) {
                val synchronizer = synchronizerIterator.next()
                log(
                    "BYSynchronizerService",
                    BYLogSettings.Module.CLOUD,
                    BYLogSettings.Level.i,
                    "Begin download: " + synchronizer.javaClass.simpleName
                )
                synchronizer.beginDownload(restConnector)
                // Reported after each step, so the counter rises from 1 to the number of
                // synchronizers during downloads.
                sendOverallProgress(numberOfSteps, currentStep)
            }

            log(
                "MELTAVEX Self-Repair",
                BYLogSettings.Module.CLOUD,
                BYLogSettings.Level.i,
                "Self-Repair starting..."
            )
            // Runs after every download and before any upload, so it works on the freshly merged
            // data before anything is sent.
            MeltaVex2.dataManager().selfRepairDAO.repair()
            log(
                "MELTAVEX Self-Repair",
                BYLogSettings.Module.CLOUD,
                BYLogSettings.Level.i,
                "Self-Repair done"
            )

            while (uploaderIterator.hasNext()) {
                val uploader = uploaderIterator.next()
                log(
                    "BYSynchronizerService",
                    BYLogSettings.Module.CLOUD,
                    BYLogSettings.Level.i,
                    "Begin upload: " + uploader.javaClass.name
                )
                uploader.beginUpload(restConnector)
                sendOverallProgress(numberOfSteps, currentStep)
            }

            // Rebuilt after the uploads, once local data is final for this run.
            MeltaVex2.dataManager().statisticsOverviewDAO.updateStatisticsOverviewTable()
            // Marks the first successful sync; isUserAllowedToSync uses this to refuse further
            // syncs by anonymous users.
            sharedPreferences.setInitialSyncSucceeded(true)
            // Cleared here only on success; after a failure the flag stays set until onDestroy or
            // onTaskRemoved clears it.
            isSyncing = false
            showSyncDialog = false
            if (backgroundSync) {
                sendMessage(applicationContext, MSG_SYNC_SUCCEEDED_QUIET)
            } else {
                sendMessage(applicationContext, MSG_SYNC_SUCCEEDED)
            }

            // A success resets the background retry count, so a later failure starts again at the
            // shortest delay.
            failedSyncCounter = 0

            // Stores 0 in the setting that loginAndStartSession reads, so the next login passes
            // true as its third argument.
            MeltaVex2.dataManager().settingsDAO.saveValue(0, "default_force_new_sync")
        } catch (e: Exception) {
            handleException(e, MSG_SYNC_FAILED)
        }

        // Runs after both success and failure, so the logged duration also covers failed runs.
        val endSyncTimeStamp = System.currentTimeMillis()
        val syncDurationInSeconds = TimeUnit.MILLISECONDS.toSeconds(endSyncTimeStamp - syncStartTimeStamp)

        log(this.javaClass.name, BYLogSettings.Module.CLOUD, BYLogSettings.Level.w, "End sync in $syncDurationInSeconds seconds")
        // On the failure path handleException has already called stopSelf, so this is a second
        // call there.
        stopSelf()
    }

    /**
     * Called by synchronize after the step list is built; any exception from login propagates to
     * synchronize's catch.
     */
    private fun loginAndStartSession(restConnector: BYRESTConnector) {
        /*
         * login and start session
         */
        val loginService = BYLoginService(restConnector, this)
        Log.d(this.javaClass.simpleName, "Loggin in...")
        // The third login argument is false only when this setting holds 1; a missing value or any
        // other number gives true. For example, a stored 1 gives false, and the 0 written after a
        // successful sync gives true.
        val forceNewSync = MeltaVex2.dataManager().settingsDAO.loadIntegerValue("default_force_new_sync")
        val serverMustUpdateSessionFlag = forceNewSync != null && forceNewSync == 1
        loginService.login(
            restConnector.getDefaultUser().username,
            restConnector.getDefaultUser().password,
            !serverMustUpdateSessionFlag
        )

        // The value is read and discarded; the first read creates the device id.
        BYRegIdManager.getInstance().regId

    }

    /**
     * Logs in with the cookie from BYSharedPreferences. The connector first gets an empty username
     * plus the cookie, and the username is fetched with those credentials. The normal login then
     * runs with that username and the cookie in the password position.
     */
    private fun loginWithCookie() {
        // With sub-server SSO enabled, records is_sso_login in the app's private preferences named
        // after the package before logging in.
        if (BuildConfig.ENABLE_SUBSERVER_SSO_LOGIN) {
            val sharedPreferences: SharedPreferences = MeltaVex2.applicationContext.getSharedPreferences(MeltaVex2.packageName, MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean("is_sso_login", true)
            editor.apply()
        }

        val restConnector = BYRESTConnector.getInstance(this)
        val sharedPreferences = BYSharedPreferences(this)
        val cookie = sharedPreferences.cookie
        restConnector.setCredentials("", cookie)

        val userName = getUsernameWithCookie(restConnector)
        loginWithUsernameAndPassword(userName, cookie)
    }


    /**
     * Returns the server's answer for /User/username, or an empty string if the request throws or
     * the answer cannot be cast to String. The error is only printed, so the login that follows
     * runs with the empty name.
     */
    private fun getUsernameWithCookie(restConnector: BYRESTConnector): String {
        var userName = ""
        try {
            userName = restConnector.requestResource("/User/username", null, null, false) as String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return userName
    }

    /**
     * Shared by both login commands. Success broadcasts MSG_LOGIN_SUCCEEDED and stops the service;
     * failure clears isLoggingIn and hands the error to handleException with MSG_LOGIN_FAILED as
     * the default.
     */
    private fun loginWithUsernameAndPassword(userName: String, password: String) {
        Log.d(TAG, "loginWithUsernameAndPassword $userName")
        isLoggingIn = true
        sendMessage(applicationContext, MSG_LOGIN_STARTED)
        try {
            isServerInMaintenanceMode()
            val restConnector = BYRESTConnector.getInstance(this)
            val loginService = BYLoginService(restConnector, this)
            loginService.login(userName, password, true)
            isLoggingIn = false
            sendMessage(applicationContext, MSG_LOGIN_SUCCEEDED)
            stopSelf()
        } catch (e: Exception) {
            isLoggingIn = false
            // handleException checks the shared backgroundSync flag, so a network failure here can
            // schedule a sync retry if the last sendCommand asked for a background sync.
            handleException(e, MSG_LOGIN_FAILED)
        }
    }

    /**
     * Asks PreCallServiceCheck, built on the shared REST connector, whether the server currently
     * accepts requests; false makes isServerInMaintenanceMode throw.
     */
    private fun preCallServiceCheckSuccess(): Boolean {
        val pcsc: PreCallServiceCheck = PreCallServiceCheck.getInstance(BYRESTConnector.getInstance(applicationContext))
        return pcsc.serverRequestGranted(applicationContext)
    }

    /**
     * Sets the locally stored user as the connector's default user, whose credentials the bundle
     * registration and loginAndStartSession read.
     */
    private fun initRestConnector(): BYRESTConnector {
        Log.d(TAG, "initRestConnector")
        val restConnector = BYRESTConnector.getInstance(this)
        restConnector.setDefaultUser(MeltaVex2.dataManager().userDAO.loadUser())
        return restConnector
    }

    /**
     * Builds fresh step lists for one run; order matters because synchronize runs the steps
     * exactly as listed.
     */
    @Throws(Exception::class)
    private fun initSynchronizerAndUploader() {
        val synchronizers: MutableList<BYAbstractSynchronizer<*>> = ArrayList()
        val uploaders: MutableList<BYAbstractUploader<*>> = ArrayList()
        val dataManager = MeltaVex2.dataManager()
        // Checked before any download runs, so BYFilecardSynchronizer and BYMediaSynchronizer
        // learn whether their tables were empty at the start of this run.
        val isFilecardTableEmpty = dataManager.filecardDAO.isTableEmpty()
        val isMediaTableEmpty = dataManager.mediaDAO.isTableEmpty()
        synchronizers.add(BYUserSynchronizer())
        synchronizers.add(BYCategorySynchronizer())
        synchronizers.add(BYLessonSynchronizer())
        synchronizers.add(BYFilecardSynchronizer(isFilecardTableEmpty))
        synchronizers.add(BYMediaSynchronizer(isMediaTableEmpty))
        synchronizers.add(BYLearnSelectionSynchronizer())
        synchronizers.add(BYFilecardLearnMethodSynchronizer())
        synchronizers.add(BYLearnHistorySynchronizer())
        synchronizers.add(BYFilecardStatisticsSynchronizer())
        synchronizers.add(BYFilecardUserDataSynchronizer())
        synchronizers.add(BYSettingSynchronizer())
        synchronizers.add(BYGlossarySynchronizer())

        // When Firebase is enabled, the token uploader runs first, ahead of the delete uploader.
        if (BuildConfig.ENABLE_FIREBASE) {
            uploaders.add(BYFirebaseTokenUploader())
        }
        uploaders.add(BYDeleteUploader())
        uploaders.add(BYCategoriesUploader())
        uploaders.add(BYLessonsUploader())
        uploaders.add(BYFilecardsUploader())
        uploaders.add(BYMediaUploader())
        uploaders.add(BYLearnSelectionUploader())
        uploaders.add(BYFilecardLearnMethodUploader())
        uploaders.add(BYLearnHistoryUploader())
        uploaders.add(BYFilecardStatisticsUploader())
        uploaders.add(BYFilecardUserDataUploader())
        uploaders.add(BYSettingUploader())
        uploaders.add(BYAnswerStatisticsUploader())
        uploaders.add(BYLearnSessionStatisticUploader())
        uploaders.add(BYAnswerStatisticsDetailsUploader())

        // Prediction synchronizers are appended after the glossary, so they download last. With
        // neither Firebase nor prediction enabled there are 12 synchronizers and 14 uploaders, 26
        // steps; Firebase adds 1 step and either prediction flag adds 5.
        if (BuildConfig.ENABLE_POWER_PREDICTION || BuildConfig.ENABLE_LONG_TERM_PREDICTION) {
            synchronizers.add(BYPredictionFeatureSynchronizer())
            synchronizers.add(BYPredictionLessonSynchronizer())
            synchronizers.add(BYPredictionNormalizeSynchronizer())
            synchronizers.add(BYPredictionOffsetSynchronizer())
            synchronizers.add(BYPredictionWeightSynchronizer())
        }

        // generate iterator to traverse the collection
        synchronizerIterator = synchronizers.listIterator()
        uploaderIterator = uploaders.listIterator()
        // Computed from the final lists, so the progress maximum equals the number of steps
        // synchronize runs.
        numberOfSteps = synchronizers.size + uploaders.size
    }

    /**
     * On Android O and later a notification must belong to a channel; this one is named after the
     * app label and uses low importance.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = applicationInfo.loadLabel(packageManager).toString()
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Clears the shared status flags whenever the service ends, including after failed runs that
     * left isSyncing set. It then broadcasts MSG_SYNC_STEP so clients re-read the state.
     */
    override fun onDestroy() {
        super.onDestroy()
        isSyncing = false
        isLoggingIn = false
        showSyncDialog = false
        sendMessage(applicationContext, MSG_SYNC_STEP)
    }

    /**
     * Same reset when the user removes the app's task.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        isSyncing = false
        isLoggingIn = false
        showSyncDialog = false
        sendMessage(applicationContext, MSG_SYNC_STEP)
    }

    /**
     * Sends one progress value to three places: the notification under the foreground ID, shared
     * preferences for clients that read progress later, and a MSG_SYNC_STEP broadcast. For
     * example, current 3 and max 26 set the bar to 3/26 and format sync_step with 3 and 26.
     */
    private fun sendOverallProgress(max: Int, current: Int) {
        mNotification.setProgress(max, current, false)
        mNotification.setContentText(getString(R.string.sync_step, current, max))
        sharedPreferences.setOverallProgressMax(max)
        sharedPreferences.setOverallProgress(current)
        sendMessage(applicationContext, MSG_SYNC_STEP)
        notificationManager.notify(1, mNotification.build())
        waitForSetValueForSyncTesting()
    }

    /**
     * Started-only service that offers no binding; clients reach it through intents and local
     * broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Turns an exception into a message code. The first matching branch wins, and an unmatched
     * exception keeps msg. UnknownHostException and SocketTimeoutException are IOExceptions, so
     * they always land in the unreachable branch.
     */
    private fun handleException(e: Exception, msg: Int) {

        log(this.javaClass.name, BYLogSettings.Module.CLOUD, BYLogSettings.Level.e, "handleException: ${ExceptionUtils.getStackTrace(e)}")

        var message = msg
        if (e is BYAgbNotAcceptedException) {
            message = MSG_AGB_NOT_ACCEPTED
        } else if (e is BYMaintenanceModeException) {
            message = MSG_MAINTAINANCE_MODE
        } else if (e is IOException || e is MessagingException || e is UnknownHostException || e is SocketTimeoutException) {
            message = MSG_SERVER_UNREACHABLE
        } else if (e is BYDbVersionIncompatibleException) {
            message = MSG_WRONG_DBVERSION
        } else if (e is BYUnauthorizedException) {
            // Unauthorized and access-denied errors both remove the stored password before
            // reporting.
            MeltaVex2.dataManager().userDAO.deletePassword()
            message = MSG_LOGIN_FAILED
        } else if (e is BYAccountNotActivatedException) {
            message = MSG_ACCOUNT_NOT_ACTIVATED
        } else if (e is BYAccessDeniedException) {
            MeltaVex2.dataManager().userDAO.deletePassword()
            message = MSG_ACCESS_DENIED
        } else if (e is BYAuthorNeedsSafeSyncException) {
            message = MSG_AUTHOR_NEEDS_SAFE_SYNC
        } else if (e is NullPointerException) {
            // A NullPointerException from any step is reported as a failed login.
            message = MSG_LOGIN_FAILED
        } else if (e is BYMaxDevicesCountReachedException) {
            message = MSG_MAX_DEVICES_COUNT_REACHED
        } else if (e is BYFilescardExceededException) {
            message = MSG_FILECARDS_EXCEEDED
        } else if (e is ByQuotaExceededException) {
            message = MSG_QUOTA_EXCEEDED
        } else if (e is BYCloudServiceException && e.message.equals("Wrong user")) {
            message = MSG_WRONG_USER
        }

        /*
         * Retry one-time synchronizing if it was initiated by the BYSynchronizingWorker and the request failed because of a
         * MSG_SERVER_UNREACHABLE or MSG_MAINTENANCE_MODE error with exponential backoff - give up after 3 tries.
         */
        val isNetworkingProblem =
            message == MSG_SERVER_UNREACHABLE || message == MSG_MAINTAINANCE_MODE
        // For background runs only, a network or maintenance failure is retried up to three times
        // with a delay of 120 × count³: 120, 960 and 3240 for the first, second and third retry.
        // No message is broadcast while a retry is pending. The fourth consecutive failure takes
        // the else branch, resets the counter and reports the error.
        if (isNetworkingProblem && failedSyncCounter < 3 && backgroundSync) {
            failedSyncCounter++
            val delay =
                120f * Math.pow(failedSyncCounter.toDouble(), 3.0).toFloat()
            BYSynchronizingWorker.Scheduler.enqueueDelayedOneTimeSyncRequest(
                applicationContext, delay.toLong()
            )
        } else {
            failedSyncCounter = 0
            sendMessage(applicationContext, message)
        }

        // Ends the service after every handled error, whether it was retried or reported.
        stopSelf()
    }
}
