package com.evretec.retro.ringtones;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: an Activity with an action bar that shows the screen's title and,
 * when a parent screen can be reached, an up button.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen's parent, one of the app's other screens, can be reached from it.
     */
    static class ParentChecker {
        /**
         * True when the screen names a parent screen other than itself.
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            // Only AndromoActivity carries a parent list, so any other activity reports no parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String prefix = activity.getPackageName() + ".";
            // An entry naming the screen's own class is skipped and any other entry counts; an
            // empty array gives false.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's colour and the text colour that reads on it.
     */
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
    }

    /**
     * Called when the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is stored rather than the activity, so the static field keeps no
        // screen alive after it is destroyed.
        ConnectivityChecker.context = getApplicationContext();
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Detail screens get the up button even when no parent is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                // With the toolbar turned off the bar is hidden rather than left empty.
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends the options menu that the subclass has filled.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu shows only when the framework agrees and show is true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen, returning to whatever is below it on the back stack; no
            // parent screen is started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * What a screen keeps across a configuration change, such as a rotation.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
