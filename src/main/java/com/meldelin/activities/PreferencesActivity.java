/*
 * Shows the app settings from MainPreferenceFragment and frames them with a full navigation drawer
 * and a mini drawer, joined by a Crossfader. onCreate places the fragment in android.R.id.content.
 * onPostCreate then builds the drawer, and buildCrossFader takes that same content view, so the
 * fragment has to be in place first.
 */
package com.meldelin.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.meldelin.R;
import com.meldelin.fragments.MainPreferenceFragment;
import com.meldelin.helper.DrawerHelper;
import com.meldelin.interfaces.ITaggedActivity;
import com.crashlytics.android.Crashlytics;
import com.mikepenz.crossfader.Crossfader;
import com.mikepenz.crossfader.util.UIUtils;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.MiniDrawer;
import com.mikepenz.materialdrawer.interfaces.ICrossfader;

public class PreferencesActivity extends PreferenceActivity implements ITaggedActivity {
    public static final String TAG = "PreferencesActivity";
    public static final int ID = 5;

    /**
     * A new instance is made on every onCreate, but it is only added when there is no saved state.
     */
    private MainPreferenceFragment preferenceFragment;

    private DrawerHelper drawerHelper;
    private Drawer result;
    private MiniDrawer miniResult;
    private Crossfader crossFader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceFragment = new MainPreferenceFragment();
        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Creating Settings Activity");
        setContentView(R.layout.activity_settings);

        drawerHelper = DrawerHelper.getInstance();
        // The preference fragment goes into android.R.id.content, the same view the crossfader
        // wraps later. After a turn Android restores the one added before.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(android.R.id.content, preferenceFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        buildDrawer();
    }

    private void buildDrawer()
    {
        // Keeps the drawer and crossfader from being built twice for the same activity instance.
        if (result != null)
            return;

        AccountHeader accountHeader = drawerHelper.buildAccountHeader(this);
        result = drawerHelper.buildDrawerBasic(this, accountHeader);

        // miniResult must be set before buildCrossFader, which calls miniResult.build for the
        // second pane.
        miniResult = result.getMiniDrawer();

        crossFader = buildCrossFader();
        crossFader.getFirst().setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        crossFader.getSecond().setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        // Lets the mini drawer open and close the full drawer by crossfading between the 300dp
        // pane and the 72dp pane.
        miniResult.withCrossFader(new ICrossfader() {
            @Override
            public void crossfade() {
                crossFader.crossFade();
            }

            @Override
            public boolean isCrossfaded() {
                return crossFader.isCrossFaded();
            }
        });

        crossFader.getCrossFadeSlidingPaneLayout().setShadowResourceLeft(R.drawable.material_drawer_shadow_left);
    }

    private Crossfader buildCrossFader()
    {
        // Wraps the content view with the full slider at 300dp and the mini drawer at 72dp, each
        // converted to pixels for this screen's density.
        return new Crossfader<>().withContent(findViewById(android.R.id.content))
                .withFirst(result.getSlider(), (int) UIUtils.convertDpToPixel(300, this))
                .withSecond(miniResult.build(this), (int) UIUtils.convertDpToPixel(72, this))
                .build();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int getId() {
        return ID;
    }
}
