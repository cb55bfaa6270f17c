/*
 * List screen, opened from home, with only the inherited plain layout and menu.
 */
package com.meltavex.meltavex2.ui;

public class BYListActivity extends BYMenuScreenActivity {
}
