/*
 * Gives every screen a common lifecycle. onCreate sets the layout through the subclass's
 * setContentView and then makes R.id.toolbar the action bar. onPostCreate runs after the
 * subclass's onCreate, hands over the toolbar colours and queues the ad load behind the first
 * layout. Up navigation rests on two hooks, isDetailActivity and isParentReachable, which both the
 * Up arrow and onOptionsItemSelected consult, so the arrow shows only when pressing it does
 * something. ParentHelper turns a screen's getParentClassNamesArray into the activity class that
 * Up starts, and the three-argument onCreateOptionsMenu lets screens have their menu icons tinted.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar and Up navigation to the
 * parent screen, hands the theme's colours to the screen once it is built and asks it to load
 * its ad after that.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go Up to a parent named by its getParentClassNamesArray().
     */
    public static class ParentHelper {
        /** The navigation style in which a screen goes Up to its parent screen. */
        static final String STYLE_MATERIAL = "material";

        /**
         * True only when the style is exactly "material", the screen is an AndromoActivity and
         * findParent finds a class. A null style gives false because equals is called on the
         * constant, and the instanceof test runs before the cast, so the cast cannot fail. For
         * example, names {"a.Self", "a.Home"} on screen a.Self skip a.Self and yield a.Home.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return STYLE_MATERIAL.equals(navigationStyle) && activity instanceof AndromoActivity
                    && findParent((AndromoActivity) activity) != null;
        }

        /**
         * The first named class that is an activity other than the screen itself, or null.
         */
        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            // A screen that returns no array has no parent.
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    // Class.forName loads and initialises the named class, so its static
                    // initialisers run here.
                    Class<?> parent = Class.forName(name);
                    // Classes that are not activities, and the screen's own class, are skipped, so
                    // Up never restarts the screen it is leaving.
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                        return parent;
                    }
                }
                catch (ClassNotFoundException e) {
                    // not part of this app; try the next name
                }
            }
            // Reached when no name resolved to a usable class, and also when the array is empty.
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkStatus.init(this);
        // The layout must be in place before R.id.toolbar is looked up below; otherwise
        // findViewById finds nothing.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar gets no action bar set up here and no Up arrow.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Uses the same two checks as onOptionsItemSelected, so the arrow appears only
                    // when Up will close the screen or start its parent.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
    }

    /**
     * Runs once the screen's onCreate is done: unless the screen colours its window itself, it
     * gets the theme's primary colour as the toolbar colour and -1 as the text colour (the
     * screens then use the toolbar theme's text colour), and its ad loads after the first layout.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate comes after the subclass's onCreate and onStart, so the views and fields
        // that onToolbarSwatchReady may touch already exist.
        super.onPostCreate(savedInstanceState);
        if (!getHandleCustomWindowColor()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        // post puts the runnable on the UI thread's queue behind the layout pass already scheduled
        // for the new content, which is how the ad load waits for the first layout.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Does nothing unless the screen overrides onDelayedAdLoad.
                onDelayedAdLoad();
            }
        });
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Fully qualified class names of the screens Up may go to, first match wins. */
    public abstract String[] getParentClassNamesArray();

    /** The screen's name for analytics reports (no analytics service is wired in). */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind for analytics reports. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected boolean isToolbarEnabled() {
        // A screen whose layout has no toolbar can return false to skip the lookup.
        return true;
    }

    /** A detail screen goes Up by closing itself, back to the screen that opened it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether Up leads to a parent screen; the screens ask their ParentHelper. */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * True when the screen colours its toolbar and window itself and calls onToolbarSwatchReady
     * on its own; false lets the base pass the theme's colours.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The colours the screen's own widgets should follow: the toolbar colour and the colour for
     * text and icons on it; -1 means none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once the screen has been laid out, to load its ad. */
    public void onDelayedAdLoad() {
    }

    /**
     * Once a support action bar is set, Activity.setTitle also shows the title on the toolbar.
     */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Finishes a screen's options menu. Unless keepIconColors is set, the items' icons are tinted
     * with the text colour of the toolbar theme so they show on the toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        // A resolved id of 0 is read as no toolbar theme, and then the icons keep their colours
        // just as with keepIconColors.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (!keepIconColors && themeId != 0) {
            // The tint is the colour ThemeUtils.getPrimaryColor reads from the toolbar theme, not
            // from the screen's own theme.
            int color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    // mutate gives this icon its own drawable state. Without it, the colour filter
                    // could also show on other uses of the same drawable resource.
                    icon = icon.mutate();
                    // SRC_IN keeps the icon's shape from its alpha and fills it with the single
                    // tint colour.
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    item.setIcon(icon);
                }
            }
        }
        // The items are tinted before the framework receives the menu, and its result decides
        // whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up closes a detail screen, and otherwise goes back to the parent screen when it is
     * reachable, clearing the screens above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                // A detail screen is checked first, so it goes back to whatever opened it even if
                // it also names parents.
                finish();
                return true;
            }
            if (isParentReachable()) {
                // Starts the class findParent picks, which is the first usable name in
                // getParentClassNamesArray.
                Intent intent = new Intent(this, ParentHelper.findParent(this));
                // When the parent is already in the task, CLEAR_TOP closes the screens above it
                // and SINGLE_TOP hands the intent to that instance instead of making a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // The current screen is closed in either case, including when a new parent
                // instance had to be started.
                finish();
                return true;
            }
        }
        // Other items, and Up when neither case applies, go to the framework.
        return super.onOptionsItemSelected(item);
    }
}
