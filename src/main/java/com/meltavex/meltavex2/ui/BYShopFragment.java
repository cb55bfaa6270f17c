package com.meltavex.meltavex2.ui;

import androidx.fragment.app.Fragment;

/**
 * A fragment of the shop; it handles back first.
 */
public abstract class BYShopFragment extends Fragment {
	/**
	 * True when the fragment handled back.
	 */
	public abstract boolean onBackPressed();
}
