/*
 * Base for menu screens. Subclasses give their layout and menu resource ids through getLayout and
 * getMenu. onCreate places the layout either inside a navigation drawer container or directly as
 * the content view, and opens the help screen once on first launch. Action bar icons are tinted,
 * and the home button either toggles the drawer or returns to the home screen. Resume and pause
 * are forwarded to ActivityStateHandler, which tracks the foreground activity.
 */
package com.meltavex.meltavex2.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.ViewStub;

import androidx.appcompat.app.AppCompatActivity;

import com.meltavex.meltavex2.MeltaVex2;
import com.meltavex.meltavex2.BuildConfig;
import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.logical.learnmethod.BYLearnController;
import com.meltavex.meltavex2.logical.learnmethod.BYMessage;
import com.meltavex.meltavex2.ui.util.BYViewUtil;

import java.lang.reflect.Field;

public abstract class BYAbstractMenuActivity extends AppCompatActivity {
    private static final int DEVICE_HONEYCOMB = 11;
    private static final int DEVICE_VERSION = Build.VERSION.SDK_INT;
    /**
     * navMenu is created and used only when this is true. Every access to the drawer checks it
     * first.
     */
    public static final boolean NAV_MENU_IS_ENABLED = MeltaVex2.NAV_MENU_IS_ENABLED;
    protected BYNavigationMenu navMenu;

    protected abstract int getLayout();

    protected abstract int getMenu();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sP = MeltaVex2.applicationContext.getSharedPreferences(MeltaVex2.packageName, MODE_PRIVATE);
        // firstLaunch defaults to true, so the first menu activity created opens help. It then
        // stores false through a synchronous commit.
        if (BuildConfig.SHOW_HELP && sP.getBoolean("firstLaunch", true)) {
            startActivity(new Intent(this, BYHelpActivity.class));
            sP.edit().putBoolean("firstLaunch", false).commit();
        }
        getWindow().setFormat(PixelFormat.RGBA_8888);
        if (NAV_MENU_IS_ENABLED) {
            setContentView(R.layout.contentview_main);
            this.navMenu = new BYNavigationMenu(this);
            // The subclass layout is inflated into the stub inside the drawer container. The
            // return skips the plain setContentView below.
            ViewStub stub = findViewById(R.id.stub);
            stub.setLayoutResource(getLayout());
            stub.inflate();
            return;
        }
        setContentView(getLayout());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (NAV_MENU_IS_ENABLED) {
            // onPostCreate runs after any saved state is restored, so the drawer toggle reflects
            // the restored drawer state.
            this.navMenu.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // If the drawer consumes the home tap, the menu is refreshed and the tap ends here.
            // Otherwise exam mode is reported to the learn controller, and the home screen chosen
            // by build flag is started; SINGLE_TOP reuses it if it is already on top.
            if (NAV_MENU_IS_ENABLED && this.navMenu.onOptionsItemSelected(item)) {
                this.navMenu.updateNavigationMenu();
                return true;
            }
            if (BYLearnController.getInstance() != null && BYLearnController.getInstance().isExamMode()) {
                BYLearnController.getInstance().sendMessage(new BYMessage(2, 22051));
            }
            Intent intent = BuildConfig.PIE_CHART_HOME_SCREEN ? new Intent(this, BYHomePieChartActivity.class) : new Intent(this, BYHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it instead of leaving the screen.
        if (NAV_MENU_IS_ENABLED && this.navMenu.isShown()) {
            this.navMenu.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only items already in the menu are tinted, so a subclass must inflate its menu before
        // calling this. Null items are skipped.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null) {
                item.setIcon(BYViewUtil.tintItemIcon(this, item.getIcon(), R.color.ActionBarItemColor));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (NAV_MENU_IS_ENABLED) {
            this.navMenu.updateNavigationMenu();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (NAV_MENU_IS_ENABLED) {
            this.navMenu.onConfigurationChanged(newConfig);
        }
    }

    // Clears the hidden permanent-menu-key flag so the overflow menu icon is shown
    protected void forceShowTopMenuIcon() {
        // Uses reflection on a hidden field. Any failure is ignored, which leaves the menu key
        // setting as it was.
        if (DEVICE_VERSION >= DEVICE_HONEYCOMB) {
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Below API 11 only, key-up of the menu key opens the options menu.
        if (DEVICE_VERSION < DEVICE_HONEYCOMB && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The usage time is closed and the receiver unregistered after the platform's own pause
        // work.
        ActivityStateHandler.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStateHandler.onResume(this);
        if (NAV_MENU_IS_ENABLED) {
            // Runs after the handler's resume, so the drawer items are refreshed each time the
            // screen returns to the foreground.
            this.navMenu.refreshNavItemVisibility();
        }
    }
}
