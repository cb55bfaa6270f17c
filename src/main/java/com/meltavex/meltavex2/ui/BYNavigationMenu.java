/*
 * Builds the side drawer for a menu activity and turns drawer selections into navigation. The
 * constructor finds the activity's drawer layout, inflates the navigation view into it, hides
 * items according to build flags and the user's feature rights, and attaches a drawer toggle.
 * Selecting an item only records its id and closes the drawer. The toggle's onDrawerClosed then
 * starts the matching activity, shows a not-premium dialog or begins a sync, and resets the id.
 * syncState, onConfigurationChanged and onOptionsItemSelected only pass through to that toggle.
 */
package com.meltavex.meltavex2.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.meltavex.meltavex2.MeltaVex2;
import com.meltavex.meltavex2.BuildConfig;
import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.authorization.BYAuthorityManager;
import com.meltavex.meltavex2.cloud.BYSynchronizerService;
import com.meltavex.meltavex2.model.BYFeatureType;
import com.meltavex.meltavex2.model.BYUser;
import com.meltavex.meltavex2.persistence.SharedPreferencesUtil;
import com.meltavex.meltavex2.ui.dialog.BYDialogCreator;
import com.meltavex.meltavex2.ui.game.BYJoinLobbyActivity;
import com.meltavex.meltavex2.ui.game.BrainBattleActivity;
import com.meltavex.meltavex2.ui.learncoach.RNLearnCoachActivity;
import com.meltavex.meltavex2.ui.rnocr.RNOCRActivity;
import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.Callable;

/**
 * Collects all information and actions associated with the navigation views.
 */
public class BYNavigationMenu implements NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = "BYNavigationMenu";

    private final BYAbstractMenuActivity activity;

    private BYUser user;

    /**
     * Id of the item picked last, written in onNavigationItemSelected and read in onDrawerClosed.
     * A value of 0 matches no case, since generated resource ids are nonzero, so closing the
     * drawer with no pending selection starts nothing.
     */
    private int menuItemId;

    private NavigationView navigationView;
    private DrawerLayout drawerLayout;

    private final ActionBarDrawerToggle actionBarDrawerToggle;

    public BYNavigationMenu(BYAbstractMenuActivity activity) {
        this.activity = activity;

        // Order matters: setNavigationView uses drawerLayout as the inflation parent and adds the
        // view to it, so the drawer layout must be looked up first.
        setDrawerLayout(activity);
        setNavigationView(activity);
        navigationView.setNavigationItemSelectedListener(this);

        // Loaded once here; updateNavigationMenu reloads it into the same field each time it runs.
        user = MeltaVex2.dataManager().getUserDAO().loadUser();

        // The item actions live in onDrawerClosed rather than in onNavigationItemSelected, so each
        // one runs only after the drawer has finished closing. The chosen id reaches this callback
        // through menuItemId.
        actionBarDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.open_drawer, R.string.close_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                Intent i;
                switch (menuItemId) {
                    // Needs both the DICTIONARY and CREATE_VOCAB_CARDS rights. It opens the same
                    // RNOCRActivity as the OCR and voc list items, told apart only by the boolean
                    // extra isDicMode. Without both rights the user gets the not-premium dialog
                    // instead.
                    case R.id.dictionary:
                        // Translation dictionary
                        if (BYAuthorityManager.getInstance().hasUserRightOf(BYFeatureType.DICTIONARY)
                                && BYAuthorityManager.getInstance().hasUserRightOf(BYFeatureType.CREATE_VOCAB_CARDS)) {
                            i = new Intent(activity, RNOCRActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isDicMode", true);
                            i.putExtras(bundle);
                            activity.startActivity(i);
                        } else {
                            BYDialogCreator.getInstance(activity).createNotPremium();
                        }
                        break;
                    case R.id.menu_catalog:
                        // Course Catalog element
                        i = new Intent(activity, BYListActivity.class);
                        // With CLEAR_TOP, an existing BYListActivity in the task is brought
                        // forward and the activities above it are finished, instead of a second
                        // copy being stacked.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(i);
                        break;
                    case R.id.menu_catalog_lesson_learn:
                        // A build flag decides whether to show a learn mode chooser. Otherwise the
                        // list opens with NO_HISTORY, so it leaves the back stack once the user
                        // navigates away, and with NO_ANIMATION, so there is no transition.
                        if (BuildConfig.SHOW_LEARNMODE_SELECTION) {
                            i = new Intent(activity, BYLearnSelectionActivity.class);
                            activity.startActivity(i);
                        } else {
                            i = new Intent(activity, BYListActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            activity.startActivity(i);
                        }
                        break;
                    case R.id.menu_catalog_lesson_statistics:
                        // Lesson Statistics
                        i = new Intent(activity, BYListActivity.class);
                        // Statistics reuses BYListActivity and is told apart only by the "start"
                        // extra with value "statistics".
                        i.putExtra("start", "statistics");
                        activity.startActivity(i);
                        break;
                    case R.id.menu_game:
                        // Game
                        if (BuildConfig.ENABLE_LEGACY_GAMIFICATION) {
                            i = new Intent(activity, BYJoinLobbyActivity.class);
                        } else {
                            i = new Intent(activity, BrainBattleActivity.class);
                        }
                        activity.startActivity(i);
                        break;
                    case R.id.menu_help:
                        // HELP
                        i = new Intent(activity, BYHelpActivity.class);
                        activity.startActivity(i);
                        break;
                    case R.id.menu_home:
                        // Home Dashboard
                        if (BuildConfig.PIE_CHART_HOME_SCREEN) {
                            i = new Intent(activity, BYHomePieChartActivity.class);
                        } else {
                            i = new Intent(activity, BYHomeActivity.class);
                        }
                        activity.startActivity(i);
                        break;
                    case R.id.menu_info:
                        // Info
                        i = new Intent(activity, BYInfoActivity.class);
                        activity.startActivity(i);
                        break;
                    case R.id.menu_learncoach:
                        i = new Intent(activity, RNLearnCoachActivity.class);
                        activity.startActivity(i);
                        break;
                    case R.id.menu_products:
                        // Shop products
                        i = new Intent(activity, BYShopActivity.class);
                        activity.startActivity(i);
                        break;
                    case R.id.menu_settings:
                        // Settings
                        i = new Intent(activity, BYConfigActivity.class);
                        activity.startActivity(i);
                        break;
                    case R.id.menu_todos:
                        i = new Intent(activity, BYTodosActivity.class);
                        activity.startActivity(i);
                        break;
                    case R.id.navmenu_synchronize:
                        // Synchronize
                        handleStartSyncCall();
                        break;
                    case R.id.ocr:
                        // OCR
                        if (BYAuthorityManager.getInstance().hasUserRightOf(BYFeatureType.SCAN_TRANSLATE)
                                && BYAuthorityManager.getInstance().hasUserRightOf(BYFeatureType.CREATE_VOCAB_CARDS)) {
                            i = new Intent(activity, RNOCRActivity.class);
                            activity.startActivity(i);
                        } else {
                            BYDialogCreator.getInstance(activity).createNotPremium();
                        }
                        break;
                    case R.id.voclist:
                        // Voc List
                        if (BYAuthorityManager.getInstance().hasUserRightOf(BYFeatureType.VOC_LIST)
                                && BYAuthorityManager.getInstance().hasUserRightOf(BYFeatureType.CREATE_VOCAB_CARDS)) {
                            i = new Intent(activity, RNOCRActivity.class);
                            Bundle bundle = new Bundle();
                            // Same activity as OCR and dictionary, put into voc list mode by the
                            // isVoclistMode extra; the VOC_LIST right is checked together with
                            // CREATE_VOCAB_CARDS.
                            bundle.putBoolean("isVoclistMode", true);
                            i.putExtras(bundle);
                            activity.startActivity(i);
                        } else {
                            BYDialogCreator.getInstance(activity).createNotPremium();
                        }
                        break;
                }
                // Clearing the id stops a later close, for example by a swipe, from repeating the
                // last action.
                menuItemId = 0;
            }
        };

        // Registering the toggle as a listener is what makes the onDrawerClosed override above run
        // and keeps the toolbar icon in step with the drawer.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
    }

    private void setDrawerLayout(AppCompatActivity activity) {
        drawerLayout = activity.findViewById(R.id.drawer_layout);
    }

    private void setNavigationView(BYAbstractMenuActivity activity) {
        // Inflated with attachToRoot false so it gets the drawer's layout params without being
        // attached. It is added at the end of this method, after its items are adjusted. The menu
        // resource comes from activity.getMenu(), so each activity supplies its own items, and any
        // findItem call may return null.
        navigationView = (NavigationView) LayoutInflater.from(activity).inflate(R.layout.navmenu, drawerLayout, false);
        navigationView.inflateMenu(activity.getMenu());

        // Hide the game menu item unless both gamification and RN are enabled.
        if (!BuildConfig.ENABLE_GAMIFICATION || !BuildConfig.ENABLE_RN) {
            MenuItem menuGame = navigationView.getMenu().findItem(R.id.menu_game);
            if (menuGame != null) {
                menuGame.setVisible(false);
            }
        }

        // Hide the menu item for twisted cards when twist cards are disabled.
        if (!BuildConfig.ENABLE_TWIST_CARDS) {
            MenuItem menuTwistedCards = navigationView.getMenu().findItem(R.id.menu_learning_twisted);
            if (menuTwistedCards != null) {
                menuTwistedCards.setVisible(false);
            }
        }

        // Must run after the menu is inflated, because it looks items up in the navigation view's
        // menu.
        refreshNavItemVisibility();
        drawerLayout.addView(navigationView);
    }

    /**
     * Skips null because the current activity's menu may not contain the looked-up item.
     */
    private void setMenuItemVisibility(MenuItem menuItem, Boolean visibility) {
        if (menuItem != null) {
            menuItem.setVisible(visibility);
        }
    }

    /**
     * Recomputes visibility for five items (products, OCR, voc list, dictionary, learncoach) from
     * build flags and the current rights. It runs during construction and is public so it can be
     * rerun later.
     */
    public void refreshNavItemVisibility() {
        // Show the products item only with in-app purchases enabled
        // and for users that may make in-app purchases
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.menu_products);
        // The products item is shown only when in-app purchases are built in and the user does not
        // hold the NO_IN_APP_PURCHASES right. In every other case it is hidden.
        if (BuildConfig.ENABLE_IN_APP_PURCHASE
                && !BYAuthorityManager.getInstance().hasUserRightOf(BYFeatureType.NO_IN_APP_PURCHASES)) {
            setMenuItemVisibility(menuItem, true);
        } else {
            setMenuItemVisibility(menuItem, false);
        }

        // OCR item
        menuItem = navigationView.getMenu().findItem(R.id.ocr);
        // OCR, voc list and dictionary each combine their own build flag with
        // checkUserCanUseFeatureWithoutShop for their feature.
        if (BuildConfig.ENABLE_OCR && checkUserCanUseFeatureWithoutShop(BYFeatureType.SCAN_TRANSLATE)) {
            setMenuItemVisibility(menuItem, true);
        } else {
            setMenuItemVisibility(menuItem, false);
        }

        // VOC_LIST item
        menuItem = navigationView.getMenu().findItem(R.id.voclist);
        if (BuildConfig.ENABLE_OCR_VOC_LIST && checkUserCanUseFeatureWithoutShop(BYFeatureType.VOC_LIST)) {
            setMenuItemVisibility(menuItem, true);
        } else {
            setMenuItemVisibility(menuItem, false);
        }

        // DICTIONARY item
        menuItem = navigationView.getMenu().findItem(R.id.dictionary);
        if (BuildConfig.ENABLE_OCR_DICTIONARY && checkUserCanUseFeatureWithoutShop(BYFeatureType.DICTIONARY)) {
            setMenuItemVisibility(menuItem, true);
        } else {
            setMenuItemVisibility(menuItem, false);
        }

        // LEARNCOACH item, only for users with access to LEARNCOACH
        menuItem = navigationView.getMenu().findItem(R.id.menu_learncoach);
        if (BuildConfig.ENABLE_LEARNCOACH && BYAuthorityManager.getInstance().hasUserRightOf(BYFeatureType.LEARNCOACH)) {
            setMenuItemVisibility(menuItem, true);
        } else {
            setMenuItemVisibility(menuItem, false);
        }
    }

    /**
     * True only when RN is enabled and the user lacks SAFE_SYNC, and then either the user may buy
     * in-app or already holds the feature. Example for SCAN_TRANSLATE: a user with
     * NO_IN_APP_PURCHASES but without SCAN_TRANSLATE gets false. A user without
     * NO_IN_APP_PURCHASES gets true even without SCAN_TRANSLATE. Any user with SAFE_SYNC gets
     * false.
     */
    private boolean checkUserCanUseFeatureWithoutShop(BYFeatureType feature) {
        boolean isRNEnabled = BuildConfig.ENABLE_RN;
        boolean isUserSafeSyncAllowed = BYAuthorityManager.getInstance()
                .hasUserRightOf(BYFeatureType.SAFE_SYNC);
        boolean isUserNoInAppPurchase = BYAuthorityManager.getInstance()
                .hasUserRightOf(BYFeatureType.NO_IN_APP_PURCHASES);
        return !isUserSafeSyncAllowed && isRNEnabled &&
                (!isUserNoInAppPurchase || BYAuthorityManager.getInstance().hasUserRightOf(feature));
    }

    public void allowSidemenu(boolean allow) {
        if (!allow) {
            // Locked closed means the drawer cannot be opened by swipe or by the toggle until it
            // is unlocked again.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void syncState() {
        actionBarDrawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Refreshes the sync item and the header name from the stored user and the initial-sync
     * preference. An anonymous user before the first successful sync, or a missing user, leaves
     * the item untouched and shows the anonymous label.
     */
    public void updateNavigationMenu() {
        SharedPreferencesUtil preferences = new SharedPreferencesUtil(MeltaVex2.applicationContext);
        boolean hasInitialSyncSucceeded = preferences.hasInitialSyncSucceeded();

        MenuItem menuItem = navigationView.getMenu().findItem(R.id.navmenu_synchronize);

        // Add username in navbar
        String username = activity.getResources().getString(R.string.anonymous_user);
        // The assignment also refreshes the user field, so a user who registered since
        // construction is picked up here.
        if ((user = MeltaVex2.dataManager().getUserDAO().loadUser()) != null) {
            // Anonymous user after initial sync without register button: hide the item
            if (hasInitialSyncSucceeded && !BuildConfig.SHOW_REGISTER_BUTTON && user.isAnonymous()) {
                if (menuItem != null) {
                    menuItem.setEnabled(false);
                    menuItem.setVisible(false);
                    menuItem.setTitle(activity.getResources().getString(R.string.synchronize));
                }
            }

            // Register button option
            else if (user.isAnonymous() && hasInitialSyncSucceeded) {
                // set to anonymous and show register button
                if (menuItem != null) {
                    menuItem.setTitle(activity.getResources().getString(R.string.register));
                }
            }

            // Registered user
            else if (!user.isAnonymous()) {
                if (menuItem != null) {
                    menuItem.setTitle(activity.getResources().getString(R.string.synchronize));
                }
                username = user.getUsername();
            }
        }

        // Reads the first header view of the inflated navmenu layout.
        TextView userInfo = navigationView.getHeaderView(0).findViewById(R.id.emailAddress);
        userInfo.setText(username);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return actionBarDrawerToggle.onOptionsItemSelected(item);
    }

    /**
     * Remembers the selected item; its action runs once the drawer has closed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Checking the item highlights it in the drawer. The action itself is deferred to
        // onDrawerClosed.
        item.setChecked(true);
        menuItemId = item.getItemId();
        // Closing the drawer is what leads to onDrawerClosed and so to the recorded action.
        drawerLayout.closeDrawers();
        return true;
    }

    public void closeDrawers() {
        drawerLayout.closeDrawers();
    }

    public boolean isShown() {
        return navigationView.isShown();
    }

    public void handleStartSyncCall() {
        // If the user may sync, a start command is sent to the synchronizer service. Otherwise a
        // reminder dialog is shown, and its OK callback opens registration.
        if (BYSynchronizerService.Service.isUserAllowedToSync()) {
            // Start the synchronizer service
            BYSynchronizerService.Service.sendCommand(activity, BYSynchronizerService.CMD_START_SYNC, false);
        } else {
            BYDialogCreator.getInstance(activity).createRememberToRegisterDialog(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Log.d(TAG, "Ok pressed on remind Registration Dialog");
                    Intent loginOrRegisterIntent = new Intent(activity.getApplicationContext(), BYRegisterActivity.class);
                    loginOrRegisterIntent.putExtra(BYSynchronizerService.ANONYMOUS_TO_REGULAR_REGISTRATION, true);
                    // The extra flags the registration as anonymous-to-regular. The result, with
                    // request code 1, is delivered to the hosting activity's onActivityResult.
                    activity.startActivityForResult(loginOrRegisterIntent, 1);
                    return null;
                }
            });
        }
    }

}
