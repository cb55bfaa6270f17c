/*
 * Schedules and runs a one-off, delayed sync that hands its work to BYSynchronizerService. The
 * companion Scheduler builds a OneTimeWorkRequest with a network constraint and a background flag,
 * then enqueues it as unique work named AUTO_SYNC. With the default REPLACE policy, a new request
 * supersedes one that is still pending. When WorkManager later runs doWork, the flag is read back
 * from the input data and passed on with the start command, but only if the service's user check
 * allows syncing.
 */
package com.meltavex.meltavex2.cloud

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.meltavex.meltavex2.persistence.SharedPreferencesUtil

import java.util.concurrent.TimeUnit

class BYSynchronizingWorker(
    private val mContext: Context,
    params: WorkerParameters
) : Worker(mContext, params) {

    companion object Scheduler {

        private const val MSG_ONE_TIME_SYNC = "Sync will start in %d seconds"
        private const val BACKGROUND_SYNC_KEY = "backgroundSyncKey"
        const val TAG = "BYSynchronizingWorker"
        const val AUTO_SYNC = "AUTO_SYNC"

        @JvmOverloads
        fun enqueueDelayedOneTimeSyncRequest(
            ctx: Context,
            delayInSeconds: Long = 30,
            backgroundSync: Boolean = true,
            existingWorkPolicy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE
        ) {
            Log.d(TAG, String.format(MSG_ONE_TIME_SYNC, delayInSeconds))
            val sharedPreferencesUtil = SharedPreferencesUtil(ctx)

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(
                    when {
                        // An unmetered network is required only when the user restricted autosync
                        // to WLAN and this is a background sync. A foreground sync (backgroundSync
                        // false) runs on any connected network, even with the WLAN-only setting
                        // on.
                        sharedPreferencesUtil.isAutosyncWlanOnly() && backgroundSync ->
                            NetworkType.UNMETERED
                        else -> NetworkType.CONNECTED
                    }
                )
                .build()

            // The flag travels in the input data because WorkManager creates the worker itself and
            // passes it only WorkerParameters.
            val inputData = Data.Builder()
                .putBoolean(BACKGROUND_SYNC_KEY, backgroundSync)
                .build()

            val syncRequest =
                OneTimeWorkRequest.Builder(BYSynchronizingWorker::class.java)
                    .setInitialDelay(delayInSeconds, TimeUnit.SECONDS)
                    .addTag(AUTO_SYNC)
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .build()

            // The unique name is the same string as the tag. Enqueuing twice within the delay
            // under REPLACE cancels the first request and restarts the countdown, while KEEP would
            // leave the pending request in place.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                AUTO_SYNC,
                existingWorkPolicy,
                syncRequest
            )
        }
    }

    /**
     * - FCM Cloud message will use the doWork() function to perform the background sync
     */

    override fun doWork(): Result {
        Log.d(TAG, "doWork")
        if (BYSynchronizerService.Service.isUserAllowedToSync) {
            // If the key is missing, the default of false makes the run count as a non-background
            // sync.
            val backgroundSync = inputData.getBoolean(BACKGROUND_SYNC_KEY, false)
            BYSynchronizerService.sendCommand(
                mContext,
                BYSynchronizerService.CMD_START_SYNC,
                backgroundSync
            )
            // Success means only that the start command was sent to the service, not that the sync
            // itself has finished.
            return Result.success()
        }
        // A failure result ends this one-time work without a retry when the user is not allowed to
        // sync.
        return Result.failure()
    }
}
