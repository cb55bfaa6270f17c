/*
 * Tracks the one foreground activity in static state and reacts to sync-service broadcasts for it.
 * Activities call onResume and onPause from their own lifecycle. onResume stores the activity,
 * builds fresh sync and login progress dialogs, registers the local receiver, refreshes the
 * dialogs and replays queued messages on the home pie chart screen. onPause unregisters the
 * receiver, dismisses and drops the dialogs and clears the activity. The receiver shows dialogs
 * for sync results, queues them during a background sync away from the home pie chart screen, and
 * continues or stops a pending logout. Both lifecycle calls also add up app usage time in shared
 * preferences.
 */
package com.meltavex.meltavex2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meltavex.meltavex2.MeltaVex2;
import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.authorization.DailyRequirementsService;
import com.meltavex.meltavex2.cloud.BYSynchronizerService;
import com.meltavex.meltavex2.logout.BYLogoutActivity;
import com.meltavex.meltavex2.persistence.SharedPreferencesUtil;
import com.meltavex.meltavex2.ui.dialog.BYAcceptLegalsDialog;
import com.meltavex.meltavex2.ui.dialog.BYDialogCreator;
import com.meltavex.meltavex2.ui.dialog.BYProgressDialog;
import com.meltavex.meltavex2.ui.game.BYLobbyActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static com.meltavex.meltavex2.cloud.BYSynchronizerService.*;

public class ActivityStateHandler {
    /**
     * Set in onResume and cleared in onPause, and shared by every activity that reports to this
     * handler.
     */
    private static Activity activity = null;
    private static ProgressDialog loginProgressDialog = null;
    private static ProgressDialog syncProgressDialog = null;
    /**
     * Preference keys for the usage clock: the start of the current session, or 0 when none is
     * open, and the summed milliseconds.
     */
    public static final String startUsageTime = "startUsageTime";
    public static final String fullUsageTime = "fullUsageTime";
    private static final String TAG = ActivityStateHandler.class.getSimpleName();
    /**
     * A single receiver instance, registered on each resume and unregistered on each pause, so
     * broadcasts sent while no activity is resumed are not received.
     */
    private static BroadcastReceiver receiver = new ActivityStateHandlerBroadcastReceiver();
    // Messages received during a background sync, shown once the home screen is resumed
    private static Set<Integer> msgToShow = new HashSet<>();

    private static final class ActivityStateHandlerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialogs exist only between onResume and onPause, so they are refreshed
            // only while an activity is set.
            if (activity != null) {
                updateSyncDialog(context);
            }
            // A missing extra gives -1, which matches none of the codes that handleMsg checks, so
            // nothing is shown.
            int msg = intent.getIntExtra(INTENT_MSG_KEY, -1);
            // The queue is a Set, so a code repeated during one background sync is shown only once
            // when the home pie chart screen resumes.
            if (!(activity instanceof BYHomePieChartActivity) && BYSynchronizerService.Service.getBackgroundSync()) {
                msgToShow.add(msg);
            } else {
                handleMsg(msg);
            }
            // This runs after the message was handled or queued. While a logout from the config
            // screen waits on a sync, success (MSG_SYNC_SUCCEEDED or MSG_SYNC_SUCCEEDED_QUIET)
            // continues to the logout screen. The
            // listed failure codes instead stop the logout and show the sync error.
            if ((activity instanceof BYConfigActivity) && ((BYConfigActivity) activity).isLogoutRunning()) {
                if (msg == MSG_SYNC_SUCCEEDED || msg == MSG_SYNC_SUCCEEDED_QUIET) {
                    ((BYConfigActivity) activity).setIsLogoutRunning(false);
                    Intent logoutIntent = new Intent(activity, BYLogoutActivity.class);
                    // Starting an activity from a context that is not an activity needs
                    // FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP removes the screens above an existing
                    // logout screen.
                    logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(logoutIntent);
                }
                if (msg == MSG_SYNC_FAILED || msg == MSG_SYNC_ABORTED || msg == MSG_SERVER_UNREACHABLE || msg == MSG_QUOTA_EXCEEDED || msg == MSG_FILECARDS_EXCEEDED) {
                    ((BYConfigActivity) activity).setIsLogoutRunning(false);
                    ((BYConfigActivity) activity).alertErrorSync();
                }
            }
        }
    }

    public static void onResume(Activity resumedActivity) {
        // Called first, so the usage session is opened even if a later step throws.
        setAppUsageStartTime();
        Log.d(TAG, "RESUME " + resumedActivity.getClass().getSimpleName());
        activity = resumedActivity;
        // Both dialogs are rebuilt for each resumed activity, because a dialog is tied to the
        // activity it was created with.
        syncProgressDialog = new BYProgressDialog(activity, resumedActivity.getString(R.string.synchronize), false, ProgressDialog.STYLE_HORIZONTAL);
        loginProgressDialog = new BYProgressDialog(activity, resumedActivity.getString(R.string.login), false, ProgressDialog.STYLE_SPINNER);
        // Only broadcasts with the sync service's update action reach the receiver.
        LocalBroadcastManager.getInstance(resumedActivity).registerReceiver(receiver, new IntentFilter(UPDATE_BROADCAST_NAME));
        // Any exception from the daily checks is printed and ignored, so the rest of the resume
        // still runs.
        try {
            DailyRequirementsService.doDailyRequirements(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Brings both dialogs in line with a sync or login that was already running while no
        // activity was registered.
        updateSyncDialog(resumedActivity);
        if (activity instanceof BYHomePieChartActivity) {
            // A HashSet gives no order, so queued messages may be handled in a different order
            // than they arrived.
            for (int msg : msgToShow) {
                handleMsg(msg);
            }
            msgToShow.clear();
        }
    }

    public static void onPause(Activity pausedActivity) {
        setAppUsageTime();
        Log.d(TAG, "PAUSE " + pausedActivity.getClass().getSimpleName());
        // Unregistered before the activity is cleared, so the receiver cannot run while activity
        // is null during a pause.
        LocalBroadcastManager.getInstance(pausedActivity).unregisterReceiver(receiver);
        if (syncProgressDialog != null && syncProgressDialog.isShowing()) {
            syncProgressDialog.dismiss();
        }
        // The dialogs are nulled after being dismissed, because they belong to the paused
        // activity; onResume creates new ones.
        syncProgressDialog = null;
        if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
            loginProgressDialog.dismiss();
        }
        loginProgressDialog = null;
        activity = null;
    }

    /**
     * True only when an active network exists and its type is TYPE_WIFI. No active network gives false.
     */
    public static boolean isWlan(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo == null) {
            return false;
        }
        if (activeInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        return true;
    }

    /**
     * start is written only while the stored value is 0, as it is after each pause, so resumes
     * without a pause between them keep the first value.
     */
    private static void setAppUsageStartTime() {
        long nowTime = System.currentTimeMillis();
        SharedPreferences sP = MeltaVex2.applicationContext.getSharedPreferences(MeltaVex2.packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sP.edit();
        long start = sP.getLong(startUsageTime, 0L);
        if (start == 0) {
            editor.putLong(startUsageTime, nowTime);
            editor.apply();
        }
    }

    /**
     * Adds now minus the stored start to the running total. For example, start 1,000, now 61,000
     * and total 5,000 give 65,000 ms. start is then reset to 0, so the next resume sets it anew.
     */
    private static void setAppUsageTime() {
        long nowTime = System.currentTimeMillis();
        SharedPreferences sP = MeltaVex2.applicationContext.getSharedPreferences(MeltaVex2.packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sP.edit();
        long start = sP.getLong(startUsageTime, 0L);
        long usageTime = sP.getLong(fullUsageTime, 0L);
        long curTime = nowTime - start;
        long newFullTime = usageTime + curTime;
        editor.putLong(fullUsageTime, newFullTime);
        editor.putLong(startUsageTime, 0L);
        editor.apply();
    }

    /**
     * Each code is tested by its own if, so at most the matching branch acts. Every branch except
     * the wrong-user one first needs the activity to be an AppCompatActivity, and otherwise does
     * nothing.
     */
    private static void handleMsg(int msg) {
        if (msg == MSG_LOGIN_FAILED && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_LOGIN_FAILED");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createLoginFailedDialog();
        }
        if (msg == MSG_AGB_NOT_ACCEPTED && (activity instanceof AppCompatActivity)) {
            final AppCompatActivity compatActivity = (AppCompatActivity) activity;
            Log.d(TAG, "MSG_AGB_NOT_ACCEPTED");
            // Runs when the legal terms are accepted. On the login screen it first opens the home
            // screen, then sends command 512 to the sync service.
            Callable<Void> callBack = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Log.d(ActivityStateHandler.TAG, "BYAcceptLegalsDialog - accepted");
                    if (compatActivity instanceof BYLoginActivity) {
                        ((BYLoginActivity) compatActivity).startHomeActivity();
                    }
                    BYSynchronizerService.Service.sendCommand(compatActivity, 512);
                    return null;
                }
            };
            BYAcceptLegalsDialog dialog = new BYAcceptLegalsDialog(compatActivity, callBack);
            dialog.show(compatActivity.getSupportFragmentManager(), "acceptDialog");
        }
        if (msg == MSG_WRONG_DBVERSION && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_WRONG_DBVERSION");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createDialogWrongDBVersion();
        }
        if (msg == MSG_ACCOUNT_NOT_ACTIVATED && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_ACCOUNT_NOT_ACTIVATED");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createAccountNotActivated();
        }
        if (msg == MSG_ACCESS_DENIED && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_ACCESS_DENIED");
            Callable<Void> callBack = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Reads the static activity when the dialog's callback runs, not when the
                    // dialog was created. It reopens login with the stored username and the
                    // previous-failure flag, using request code 1.
                    Intent login = new Intent(ActivityStateHandler.activity, BYLoginActivity.class);
                    login.putExtra(CMD_LOGIN_USERNAME_KEY, MeltaVex2.dataManager().getUserDAO().loadUser().getUsername());
                    login.putExtra(PREVIOUS_LOGIN_FAILED, true);
                    ActivityStateHandler.activity.startActivityForResult(login, 1);
                    return null;
                }
            };
            BYDialogCreator.getInstance((AppCompatActivity) activity).createUserRoleExpired(callBack);
        }
        if (msg == MSG_SYNC_SUCCEEDED && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_SYNC_SUCCEEDED");
            // The reaction depends on the screen: statistics on the home pie chart, the catalog on
            // the plain home screen, a purchase dialog in the shop, and otherwise a generic
            // success dialog.
            if (activity instanceof BYHomePieChartActivity) {
                ((BYHomePieChartActivity) activity).showStaticsOverviewAfterSync();
            } else if (activity instanceof BYHomeActivity) {
                ((BYHomeActivity) activity).gotoCatalog(null);
            } else if (activity instanceof BYShopActivity) {
                ((BYShopActivity) activity).showPurchaseSuccessDialog();
            } else {
                BYDialogCreator.getInstance((AppCompatActivity) activity).createSyncSuccessDialog();
            }
        }
        // A quiet success shows nothing; it is only logged.
        if (msg == MSG_SYNC_SUCCEEDED_QUIET && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_SYNC_SUCCEEDED_QUIET");
            if (activity instanceof BYLobbyActivity) {
                Log.d(TAG, "MSG_SYNC_SUCCEEDED_QUIET in BYLobbyActivity");
            }
        }
        if (msg == MSG_SERVER_UNREACHABLE && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_SERVER_UNREACHABLE");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createServerUnreachable();
        }
        if (msg == MSG_NO_CONNECTION && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_NO_CONNECTION");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createNoInternetConnectionAvailable();
        }
        if (msg == MSG_MAX_DEVICES_COUNT_REACHED && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_MAX_DEVICES_COUNT_REACHED");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createMaxDevicesCountReached();
        }
        if (msg == MSG_MAINTAINANCE_MODE && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_MAINTAINANCE_MODE");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createPreCallServiceCheckFailed();
        }
        if (msg == MSG_AUTHOR_NEEDS_SAFE_SYNC && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_AUTHOR_NEEDS_SAFE_SYNC");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createAuthorNeedsSafeSync();
        }
        if (msg == MSG_SYNC_FAILED && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_SYNC_FAILED");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createSyncErrorDialog();
        }
        if (msg == MSG_FILECARDS_EXCEEDED && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_FILECARDS_EXCEEDED");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createFilecardExceededError();
        }
        if (msg == MSG_QUOTA_EXCEEDED && (activity instanceof AppCompatActivity)) {
            Log.d(TAG, "MSG_QUOTA_EXCEEDED");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createQuotaExceededError();
        }
        if (msg == MSG_WRONG_USER) {
            Log.d(TAG, "MSG_WRONG_USER");
            BYDialogCreator.getInstance((AppCompatActivity) activity).createWrongUserDialog();
        }
    }

    /**
     * Needs both progress dialogs to exist, so it relies on onResume having run and onPause not
     * yet. The service flags decide visibility, and the progress values come from shared
     * preferences.
     */
    private static void updateSyncDialog(Context context) {
        SharedPreferencesUtil shared = new SharedPreferencesUtil(context);
        if (BYSynchronizerService.Service.getShowSyncDialog()) {
            if (!syncProgressDialog.isShowing()) {
                syncProgressDialog.show();
            }
            // The max is set before the progress, because a progress bar clamps progress to its
            // current max. With an old max of 10 and a new one of 100, a progress of 50 set first
            // would show 10.
            syncProgressDialog.setMax(shared.getOverallProgressMax());
            syncProgressDialog.setProgress(shared.getOverallProgress());
            syncProgressDialog.setSecondaryProgress(shared.getDetailProgress());
        } else if (syncProgressDialog.isShowing()) {
            // Resets the stored overall progress when the sync dialog closes, so the next sync's
            // dialog starts from 0 rather than the last value.
            shared.setOverallProgress(0);
            syncProgressDialog.setProgress(0);
            syncProgressDialog.dismiss();
        }
        // The login spinner shows only while the service reports a login in progress, and is
        // dismissed once it stops.
        if (BYSynchronizerService.Service.isLoggingIn()) {
            if (!loginProgressDialog.isShowing()) {
                loginProgressDialog.show();
            }
        } else if (loginProgressDialog.isShowing()) {
            loginProgressDialog.dismiss();
        }
    }
}
