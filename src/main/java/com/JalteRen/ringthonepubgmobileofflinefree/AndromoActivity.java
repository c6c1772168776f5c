package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The base of the screens: it lets the screen set its content through the setContentView()
 * hook, puts a toolbar above that content, handles Up to the parent screen, and calls the
 * screen's onDelayedAdLoad once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();
    private Toolbar toolbar;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether the screen's parent can be reached, so Up may be offered. */
    public static class ReachabilityChecker {
        public ReachabilityChecker() {
        }

        /** True when the first parent class of the screen is an activity of this app. */
        boolean isReachable(Activity activity, String flavour) {
            if (!(activity instanceof AndromoActivity)) return false;
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) return false;
            Intent intent = new Intent().setClassName(activity, parents[0]);
            return intent.resolveActivity(activity.getPackageManager()) != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            installToolbar();
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // There is no image to take a palette from, so no swatch is known.
                onToolbarSwatchReady(-1, -1);
            }
        });
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /** Puts a toolbar above the content the screen set, as the support action bar. */
    private void installToolbar() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        toolbar = new Toolbar(themeId != 0 ? new android.view.ContextThemeWrapper(this, themeId) : this);
        toolbar.setBackgroundColor(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        column.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (screen != null) {
            content.removeView(screen);
            column.addView(screen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        content.addView(column, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** The screen sets its layout here. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) toolbar.setTitle(resId);
    }

    protected boolean isParentReachable() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    /** Called on the UI thread with the toolbar's swatch and text colours; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** The screen has inflated its menu; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
