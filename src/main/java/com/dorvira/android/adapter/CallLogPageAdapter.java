/*
 * Gives a view pager the four call-log tab fragments already held as fields on the settings
 * activity, handing back those same instances by position rather than creating new ones, with the
 * page count taken from the constructor.
 */
package com.dorvira.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dorvira.android.activity.settings.SettingAccountCallLogActivity;

public class CallLogPageAdapter extends FragmentStatePagerAdapter {
    int nNumOfTabs;
    SettingAccountCallLogActivity superActivity;

    public CallLogPageAdapter(FragmentManager fm, int numTabs, SettingAccountCallLogActivity activity) {
        super(fm);
        this.nNumOfTabs = numTabs;
        this.superActivity = activity;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return superActivity.tab_all;
            case 1:
                return superActivity.tab_incoming;
            case 2:
                return superActivity.tab_outgoing;
            case 3:
                return superActivity.tab_missed;
            // Positions above 3 yield null, so the tab count passed in should not exceed four.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return nNumOfTabs;
    }
}
