/*
 * A menu screen with BYMenuScreenActivity's plain layout and navigation menu, unchanged.
 */
package com.meltavex.meltavex2.ui;

public class BYTodosActivity extends BYMenuScreenActivity {
}
