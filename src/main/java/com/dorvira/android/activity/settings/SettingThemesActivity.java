/*
 * Lets the user preview an app color theme from a list and then make it the saved theme. Tapping a
 * row stores the pick under the "ThemePreview" application setting and restarts the screen.
 * onCreate reads that setting, paints the action bar and style with the pick, and resets it to -1.
 * onResume then checks the matching row. The Done menu item asks for confirmation, saves the
 * preview as "ThemeNumber" and relaunches the app.
 */
package com.dorvira.android.activity.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvira.android.R;
import com.dorvira.android.Utility.ThemeColor;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.adapter.ThemeListViewAdapter;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.LogHelper;

import java.util.ArrayList;

public class SettingThemesActivity extends BaseActivity {
    /**
     * Bundle key under which previewTheme survives activity recreation.
     */
    private static final String THEME_ID_KEY = "current_theme";

    SettingThemesActivity mSelf = null;
    ListView themeListView = null;

    /**
     * Sized to the number of theme colors so that toArray in onCreate can fill this same array
     * instead of allocating a new one.
     */
    public ThemeListViewAdapter.ThemeObject[] themes = new ThemeListViewAdapter.ThemeObject[ThemeColor.themeColors().length];
    ThemeListViewAdapter themeListAdapter;
    private Menu mOptionMenu;
    int currentTheme;
    int previewTheme;
    /**
     * Style resources matched by position to entries of R.array.color_array in showTheme, which
     * reads one color entry per style, so that array must hold at least ten entries.
     */
    public int themearray[] = {R.style.ThemeOrange,R.style.ThemeYellow,R.style.ThemeRed,R.style.ThemeMagenta,R.style.ThemePurple,R.style.ThemeGreen,R.style.ThemeGreenLight,R.style.ThemeBlueLight,R.style.ThemeBlue,R.style.ThemeBlack};

    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_themes);

        currentTheme = (((DorviRaApplication)this.getApplication())).appInfo.getIntWithKey("ThemeNumber");
        previewTheme = (((DorviRaApplication)this.getApplication())).appInfo.getIntWithKey("ThemePreview");
        // The stored preview is used for one showing only: a value other than -1 is applied and
        // then reset to -1, so a later plain open falls back to the saved theme.
        if(previewTheme == -1){
            previewTheme = currentTheme;
        }
        else{
            (((DorviRaApplication)this.getApplication())).appInfo.saveIntWithKey(-1, "ThemePreview");
        }
        LogHelper.log("themes  real, preview = " + currentTheme + " " + previewTheme);
        // Applied before the list is built so the action bar reflects the theme being previewed.
        showTheme(previewTheme);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSelf = this;

        final ArrayList<ThemeListViewAdapter.ThemeObject> temp_arraylist = new ArrayList<ThemeListViewAdapter.ThemeObject>();
        // One entry per theme color, with id equal to its position, all unchecked; updateUI sets
        // the check marks later in onResume.
        for(int i=0;i<ThemeColor.themeColors().length;i++){
            final ThemeListViewAdapter.ThemeObject temp_obj = new ThemeListViewAdapter.ThemeObject(i,false);
            temp_arraylist.add(temp_obj);
        }
        // The lengths match, so the list is copied into the existing themes array.
        themes = temp_arraylist.toArray(themes);

        themeListView = (ListView) findViewById(R.id.list_themes);
        themeListAdapter = new ThemeListViewAdapter(this, themes);
        themeListView.setAdapter(themeListAdapter);

        themeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                // Because ids equal positions, tapping row 3 previews theme 3.
                callSetTheme(themes[position].getThemeId());
            }

        });

    }
    /**
     * Paints the action bar with a top-to-bottom gradient of the theme's first and end colors. It
     * then calls setTheme for every style whose color_array entry the theme reports as similar, so
     * the last such match wins. index must be a valid position in ThemeColor.themeColors().
     */
    public void showTheme(int index){

        ThemeColor themecolor = ThemeColor.themeColors()[index];
        int[] gradientColors = {
                Color.parseColor(themecolor.getFirstcolor()),
                Color.parseColor(themecolor.getEndcolor()),
        };

        GradientDrawable grad = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        grad.setCornerRadius(0f);
        getSupportActionBar().setBackgroundDrawable(grad);
        String[] colorValues = getResources().getStringArray(R.array.color_array);
        for (int i=0;i<themearray.length;i++){

            if(themecolor.similarTo(Color.parseColor(colorValues[i]))){
                setTheme(themearray[i]);
            }
        }
        Drawable backArrowDrawable = ContextCompat.getDrawable(this, R.drawable.ic_back_arrow);
        String mTitle;

        // Themes 1 and 6 get a black title and back arrow and all others white;
        // onCreateOptionsMenu tints the Done icon by the same rule.
        if(index == 6 || index == 1 ){
            mTitle = "<font color='#000000'>Themes</font>";
            backArrowDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        }
        else{
            mTitle = "<font color='#FFFFFF'>Themes</font>";
            backArrowDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        getSupportActionBar().setTitle(Html.fromHtml(mTitle));
        getSupportActionBar().setHomeAsUpIndicator(backArrowDrawable);

    }
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Finishing and then starting the same intent builds a new instance, whose onCreate reapplies
     * the theme from the stored preview.
     */
    private void restartActivity(){
        Intent intent = getIntent();
        this.finish();
        startActivity(intent);
    }

    /**
     * The new instance starts without saved state, so it learns the tapped id only from
     * "ThemePreview" in onCreate; the save must come before the restart.
     */
    private void callSetTheme(int id){

        previewTheme = id;
        (((DorviRaApplication)this.getApplication())).appInfo.saveIntWithKey(previewTheme, "ThemePreview");
        restartActivity();
    }

    /**
     * Checks exactly the row whose id equals previewTheme, clears the rest, then refreshes the
     * list.
     */
    private void updateUI() {
        for(ThemeListViewAdapter.ThemeObject temp_obj: themes){

            if(temp_obj.getThemeId()==previewTheme)
                temp_obj.setChecked(true);
            else
                temp_obj.setChecked(false);
        }

        themeListAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(THEME_ID_KEY, previewTheme);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so updateUI marks the restored preview.
        previewTheme = savedInstanceState.getInt(THEME_ID_KEY);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On OK the preview becomes the saved "ThemeNumber" and the app's launch activity is started
     * with FLAG_ACTIVITY_CLEAR_TOP. Cancel only closes the dialog, leaving "ThemeNumber"
     * unchanged.
     */
    private void functionRestartApp() {
        new AlertDialog.Builder(this)
                .setTitle("Change App Theme?")
                .setMessage("Are you sure you want to change app theme? You have to restart your app to apply changes.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        (((DorviRaApplication)getApplication())).appInfo.saveIntWithKey(previewTheme, "ThemeNumber");
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_done, menu);
        final Drawable d =  DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_menu_ok));
        // Same 1-and-6 rule as showTheme, so the icon matches the title color.
        if(previewTheme == 6 || previewTheme == 1){
            DrawableCompat.setTint(d, Color.BLACK);
        }
        else{
            DrawableCompat.setTint(d,Color.WHITE);
        }

        menu.findItem(R.id.action_done).setIcon(d);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Done opens the confirmation dialog rather than saving directly.
            case R.id.action_done:
                functionRestartApp();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
