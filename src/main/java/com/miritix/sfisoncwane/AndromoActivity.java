/*
 * Gives every screen one start-up sequence. onCreate hands the network checker the application
 * context, lets the subclass set its content, and then shows or hides the action bar. onPostCreate
 * reports the theme's primary colour through a hook. onStart schedules the subclass's ad load once
 * per instance. Subclasses change behaviour only by overriding the protected hooks: content,
 * toolbar visibility, parent reachability, analytics names and parent class names. ParentChecker
 * reads the parent class names to decide whether an up button makes sense.
 */
package com.miritix.sfisoncwane;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets up the content and the action bar through hooks the screens
 * override, hands the toolbar colour to the screen once the content is up, and asks the screen to
 * load its ad once after it starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set on the first onStart so that later starts of the same instance, after the screen returns
     * from the background, do not load the ad again. A recreated screen is a new instance and
     * loads it once more.
     */
    private boolean delayedAdLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context lives as long as the process, unlike this screen.
        NetworkChecker.setContext(getApplicationContext());
        // The content hook runs before the action bar is fetched, so a screen that installs its
        // own toolbar here gets that toolbar configured below. The action bar can be null when the
        // theme and content provide none.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // The up arrow appears only when the subclass says a parent can be reached. The
                // default is false.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The colour comes from the theme's colorPrimary attribute. -1 tells the hook that there
        // is no separate title swatch.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!delayedAdLoaded) {
            delayedAdLoaded = true;
            // Posting to the decor view's queue defers the ad load until the current start-up work
            // on the main thread has run.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    // The screen may have started finishing between the post and the run. In that
                    // case no ad is requested.
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /** Sets the screen's content; called from onCreate. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Ends the screens' menu set-up; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater and addBaseItems are ignored. The result is the platform's own answer for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once after the first start, when the screen may load its ad. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar colour is known; -1 stands for no swatch. */
    protected void onToolbarSwatchReady(int toolbarSwatch, int titleSwatch) {
    }

    public String[] getParentClassNamesArray() {
        // By default a screen lists no parents, so ParentChecker reports it as unreachable.
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Tells whether a screen has a parent to go up to: one of the class names the screen lists as
     * its parents names another activity of this app.
     */
    public static class ParentChecker {

        /**
         * style is not used. Example: a screen listing {"a.B"} where a.B loads and extends
         * Activity gets true. If a.B fails to load, or is this screen's own class, the loop goes
         * on and ends with false.
         */
        public boolean isReachable(Activity activity, String style) {
            // Only this app's base class exposes parent names. Any other activity counts as having
            // no parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(className);
                    // Names that resolve to a non-activity class, or to the screen itself, are
                    // skipped rather than counted.
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app.
                }
            }
            return false;
        }
    }
}
