package com.obvirel.ustadzzainabukautsar.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen through its setContentView() hook, sets up the
 * toolbar and returns Up to the parent named in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent can be reached: one of its parent classes is declared. */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return activity.getParentIntent() != null;
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue primary = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        onToolbarSwatchReady(primary.data, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called once the toolbar's colours are known: the background and the foreground, -1 for none. */
    protected void onToolbarSwatchReady(int backgroundSwatch, int foregroundSwatch) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The screen has inflated its own items into the menu; the base adds none of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    Intent getParentIntent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
