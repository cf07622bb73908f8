/*
 * Base for the app's screens. Before the window is built, it reads the stored theme number and
 * applies the matching style. Its helpers register views with the activity itself as click
 * listener, so a subclass overrides onClick and switches on the view id. The action bar's home
 * arrow acts as Back.
 */
package com.dorvira.android.activity.base;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.dorvira.android.R;
import com.dorvira.android.Utility.ThemeColor;
import com.dorvira.android.application.DorviRaApplication;

/**
 * The activity every screen extends: applies the committed theme, sets the title, and registers
 * views with the activity as their click listener.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * One stateless listener shared by every view and activity, since it only changes the touched
     * view's alpha.
     */
    private static final CustomTouchEffect TOUCH_EFFECT = new CustomTouchEffect();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView, or the inflated views
        // would not pick up the style.
        applyTheme(((DorviRaApplication) getApplication()).appInfo.getIntWithKey("ThemeNumber"));
        super.onCreate(savedInstanceState);
    }

    /** Picks the style whose colour in color_array matches the theme, as SettingThemesActivity does. */
    private void applyTheme(int themeNumber) {
        ThemeColor[] themeColors = ThemeColor.themeColors();
        // An out-of-range number leaves the manifest's theme in place.
        if (themeNumber < 0 || themeNumber >= themeColors.length) return;
        String[] colorValues = getResources().getStringArray(R.array.color_array);
        int[] styles = {R.style.ThemeOrange, R.style.ThemeYellow, R.style.ThemeRed, R.style.ThemeMagenta, R.style.ThemePurple,
                R.style.ThemeGreen, R.style.ThemeGreenLight, R.style.ThemeBlueLight, R.style.ThemeBlue, R.style.ThemeBlack};
        // Index i pairs the i-th colour of color_array with styles[i], so the array must list
        // colours in this same order; if more than one colour matches, the last match is the style
        // that stays set.
        for (int i = 0; i < styles.length; i++) {
            if (themeColors[themeNumber].similarTo(Color.parseColor(colorValues[i]))) {
                setTheme(styles[i]);
            }
        }
    }

    public void setTitleString(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(title);
    }

    public void setClickListner(int viewId) {
        findViewById(viewId).setOnClickListener(this);
    }

    public void setTouchEffect(int viewId) {
        View view = findViewById(viewId);
        // Both listeners go on the view; the touch effect returns false, so the click still
        // reaches onClick.
        view.setOnTouchListener(TOUCH_EFFECT);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up in the action bar behaves like Back, finishing the screen unless a subclass
            // overrides onBackPressed.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
