/*
 * ProgressDialog set up from constructor arguments: title, whether back cancels it, and style,
 * such as ProgressDialog.STYLE_SPINNER or STYLE_HORIZONTAL.
 */
package com.meltavex.meltavex2.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class BYProgressDialog extends ProgressDialog {
	public BYProgressDialog(Context context, String title, boolean cancelable, int style) {
		super(context);
		setTitle(title);
		setCancelable(cancelable);
		setProgressStyle(style);
	}
}
