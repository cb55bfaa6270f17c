/*
 * Info screen that only uses the inherited plain layout and navigation menu.
 */
package com.meltavex.meltavex2.ui;

public class BYInfoActivity extends BYMenuScreenActivity {
}
