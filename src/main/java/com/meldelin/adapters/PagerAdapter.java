/*
 * Feeds ServerTypeFragment instances to a view pager in the order addFragment received them, and
 * titles each page with the name() of that fragment's server type. getItem and getPageTitle index
 * straight into the list, so the pager must not ask for positions beyond getCount(); a position
 * past the end throws IndexOutOfBoundsException.
 */
package com.meldelin.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.meldelin.fragments.ServerTypeFragment;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "PagerAdapter";

    private List<ServerTypeFragment> fragmentList;
    private Context context;

    public PagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        Crashlytics.log(Log.DEBUG, TAG, "PagerAdapter: Creating adapter for ServerTabLayout");
        fragmentList = new ArrayList<>();
        this.context = context;
    }

    @Override
    public ServerTypeFragment getItem(int position) {
        // Returns the stored instance; no fragment is created here.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    public void addFragment(ServerTypeFragment fragment) {
        Crashlytics.log(Log.DEBUG, TAG, "addFragment: Adding fragment with type " + fragment.getServerType().name());
        fragmentList.add(fragment);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // The title is the enum constant's name as declared, for example a constant FREE gives the
        // title "FREE".
        return getItem(position).getServerType().name();
    }
}
