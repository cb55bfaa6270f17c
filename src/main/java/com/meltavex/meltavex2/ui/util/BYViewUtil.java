package com.meltavex.meltavex2.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class BYViewUtil {
	/**
	 * The icon tinted with the given colour resource; null stays null.
	 */
	public static Drawable tintItemIcon(Context context, Drawable icon, int colorRes) {
		if (icon == null) {
			return null;
		}
		Drawable tinted = DrawableCompat.wrap(icon.mutate());
		DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes));
		return tinted;
	}
}
