/*
 * Lobby join screen with only the inherited plain layout and menu.
 */
package com.meltavex.meltavex2.ui.game;

import com.meltavex.meltavex2.ui.BYMenuScreenActivity;

public class BYJoinLobbyActivity extends BYMenuScreenActivity {
}
