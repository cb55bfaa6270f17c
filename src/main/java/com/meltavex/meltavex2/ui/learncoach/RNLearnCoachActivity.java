/*
 * Learn coach screen, opened from slot notifications; plain inherited layout and menu.
 */
package com.meltavex.meltavex2.ui.learncoach;

import com.meltavex.meltavex2.ui.BYMenuScreenActivity;

public class RNLearnCoachActivity extends BYMenuScreenActivity {
}
