/*
 * Registration screen with the inherited plain layout and navigation menu only.
 */
package com.meltavex.meltavex2.ui;

public class BYRegisterActivity extends BYMenuScreenActivity {
}
