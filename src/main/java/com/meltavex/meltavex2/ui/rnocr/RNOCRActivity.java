/*
 * Text recognition screen that only has the inherited plain layout and navigation menu.
 */
package com.meltavex.meltavex2.ui.rnocr;

import com.meltavex.meltavex2.ui.BYMenuScreenActivity;

public class RNOCRActivity extends BYMenuScreenActivity {
}
