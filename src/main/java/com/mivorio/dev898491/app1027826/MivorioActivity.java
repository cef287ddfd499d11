package com.mivorio.dev898491.app1027826;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the screen's layout (the subclass's setContentView()), its title, and its
 * action bar's Up arrow when a parent screen is reachable.
 */
public abstract class MivorioActivity extends Activity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Whether Up leads back to a parent screen (see ActivityHelper). */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Class names of the screens that can be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read, so the window's decor exists when
        // getActionBar() is called.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // With no reachable parent, the Up arrow is not shown and a home press is not
                // handled below.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // A screen without a toolbar has no action bar shown.
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends the screen's own onCreateOptionsMenu: the base adds no items of its own, so the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled only when a parent is reachable; otherwise the press goes to the
        // platform's handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up: back to the parent screen below this one
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hook for a colour swatch picked for the toolbar; nothing picks one here (the screens colour from their theme). */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Hook for loading ads after the screen has shown; with the ads stand-in (AdHelper) nothing calls it. */
    public void onDelayedAdLoad() {
    }

    /**
     * Final, so subclasses keep state across a configuration change through
     * onRetainCustomNonConfigurationInstance instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object kept across a configuration change; the base keeps none. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Tells whether a screen's parent is reachable. */
    public static class ActivityHelper {
        /**
         * Whether the screen was started from another screen (it is not its task's root) and one of its
         * parent classes, other than its own, is a screen of this app. The look ("material") is the only one.
         */
        public boolean isReachable(MivorioActivity activity, String look) {
            String[] names = activity.getParentClassNamesArray();
            // A task root has no screen below it to go back to.
            if (activity.isTaskRoot() || names == null) {
                return false;
            }
            for (String name : names) {
                // The screen's own class never counts as its parent, and a name no activity of
                // this app resolves to is skipped.
                if (name != null && !name.equals(activity.getClass().getName())
                        && activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, name), 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }
}
