/*
 * Dialog fragment that builds an alert with the terms title and message. Accept runs the callable
 * given at construction; cancel only closes.
 */
package com.meltavex.meltavex2.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meltavex.meltavex2.R;

import java.util.concurrent.Callable;

/**
 * Asks the user to accept the terms of service; accepting runs the callback.
 */
public class BYAcceptLegalsDialog extends DialogFragment {
	/**
	 * Held from construction and used as the builder's context, instead of the context the
	 * fragment is attached to.
	 */
	private final FragmentActivity activity;
	private final Callable<Void> onAccept;

	public BYAcceptLegalsDialog(FragmentActivity activity, Callable<Void> onAccept) {
		this.activity = activity;
		this.onAccept = onAccept;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(activity).setTitle(R.string.legals_title).setMessage(R.string.legals_message)
				.setPositiveButton(R.string.accept, (dialog, which) -> {
					try {
						onAccept.call();
					} catch (Exception e) {
						Log.e("BYAcceptLegalsDialog", "accept failed", e);
					}
				})
				.setNegativeButton(R.string.cancel, null).create();
	}
}
