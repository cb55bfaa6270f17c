/*
 * Learn selection screen, adding nothing beyond the inherited plain layout and menu.
 */
package com.meltavex.meltavex2.ui;

public class BYLearnSelectionActivity extends BYMenuScreenActivity {
}
