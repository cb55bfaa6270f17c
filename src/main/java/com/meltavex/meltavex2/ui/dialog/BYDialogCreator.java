/*
 * A single shared instance whose static activity changes on every getInstance call. Each create
 * method passes a title and message resource to show. Passing null shows OK alone; a callable adds
 * cancel and runs only on OK. show must run on the main thread, as AlertDialog requires.
 */
package com.meltavex.meltavex2.ui.dialog;

import android.app.AlertDialog;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.meltavex.meltavex2.R;

import java.util.concurrent.Callable;

/**
 * Shows the app's dialogs on the activity last handed to getInstance. A Callable runs when OK is
 * pressed; a dialog with one also offers cancel.
 */
public class BYDialogCreator {
	private static final BYDialogCreator instance = new BYDialogCreator();
	/**
	 * Static, so dialogs appear on the most recent caller's activity, and the reference stays
	 * until the next getInstance call.
	 */
	private static FragmentActivity activity;

	public static BYDialogCreator getInstance(FragmentActivity activity) {
		BYDialogCreator.activity = activity;
		return instance;
	}

	public static FragmentActivity getActivity() {
		return activity;
	}

	/**
	 * Builds and shows the dialog in one go. Example: createLoginFailedDialog passes null and gets
	 * only OK, while createUserRoleExpired with a callable gets OK and cancel.
	 */
	private void show(int title, int message, Callable<?> onOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					try {
						if (onOk != null) {
							onOk.call();
						}
					} catch (Exception e) {
						Log.e("BYDialogCreator", "OK action failed", e);
					}
				});
		// Cancel gets no listener, so it only dismisses and the callable never runs.
		if (onOk != null) {
			builder.setNegativeButton(R.string.cancel, null);
		}
		builder.show();
	}

	/**
	 * Takes a callable like createUserRoleExpired and createRememberToRegisterDialog; a null one
	 * means OK alone.
	 */
	public void createFullAccountRequiredDialog(Callable<?> onOk) {
		show(R.string.full_account_required_title, R.string.full_account_required_message, onOk);
	}

	public void createLoginFailedDialog() {
		show(R.string.login_failed_title, R.string.login_failed_message, null);
	}

	public void createDialogWrongDBVersion() {
		show(R.string.wrong_db_version_title, R.string.wrong_db_version_message, null);
	}

	public void createAccountNotActivated() {
		show(R.string.account_not_activated_title, R.string.account_not_activated_message, null);
	}

	public void createUserRoleExpired(Callable<?> onOk) {
		show(R.string.user_role_expired_title, R.string.user_role_expired_message, onOk);
	}

	public void createSyncSuccessDialog() {
		show(R.string.sync_success_title, R.string.sync_success_message, null);
	}

	public void createServerUnreachable() {
		show(R.string.server_unreachable_title, R.string.server_unreachable_message, null);
	}

	public void createNoInternetConnectionAvailable() {
		show(R.string.no_internet_title, R.string.no_internet_message, null);
	}

	public void createMaxDevicesCountReached() {
		show(R.string.max_devices_title, R.string.max_devices_message, null);
	}

	public void createPreCallServiceCheckFailed() {
		show(R.string.maintenance_title, R.string.maintenance_message, null);
	}

	public void createAuthorNeedsSafeSync() {
		show(R.string.author_needs_safe_sync_title, R.string.author_needs_safe_sync_message, null);
	}

	public void createSyncErrorDialog() {
		show(R.string.sync_error_title, R.string.sync_error_message, null);
	}

	public void createFilecardExceededError() {
		show(R.string.filecards_exceeded_title, R.string.filecards_exceeded_message, null);
	}

	public void createQuotaExceededError() {
		show(R.string.quota_exceeded_title, R.string.quota_exceeded_message, null);
	}

	public void createWrongUserDialog() {
		show(R.string.wrong_user_title, R.string.wrong_user_message, null);
	}

	public void createNotPremium() {
		show(R.string.not_premium_title, R.string.not_premium_message, null);
	}

	public void createRememberToRegisterDialog(Callable<?> onOk) {
		show(R.string.remember_to_register_title, R.string.remember_to_register_message, onOk);
	}

	public void createPurchaseSuccessDialog() {
		show(R.string.purchase_success_title, R.string.purchase_success_message, null);
	}
}
