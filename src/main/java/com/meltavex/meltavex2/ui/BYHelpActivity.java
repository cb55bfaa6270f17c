/*
 * Help screen with the inherited plain layout and navigation menu, nothing more.
 */
package com.meltavex.meltavex2.ui;

public class BYHelpActivity extends BYMenuScreenActivity {
}
