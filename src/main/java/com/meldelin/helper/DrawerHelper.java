/*
 * buildDrawer and buildDrawerBasic take the same item list and click listener from withItems. They
 * differ only in how the drawer is produced: attached to the activity, or as a detached view with
 * a mini drawer and a header the caller supplies. withItems highlights the calling activity's own
 * item, and its listener sends any other item to onItemSelected, which starts the matching
 * activity or logs out or exits. User and subscription data are read when the drawer is built, so
 * a drawer shows what was stored at that moment.
 */
package com.meldelin.helper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.meldelin.R;
import com.meldelin.activities.ConnectActivity;
import com.meldelin.activities.NewsContentActivity;
import com.meldelin.activities.PreferencesActivity;
import com.meldelin.activities.ServerSelectorActivity;
import com.meldelin.activities.VendingActivity;
import com.meldelin.activities.WebPromoActivity;
import com.meldelin.api.FabricAPI;
import com.meldelin.application.ApplicationManager;
import com.meldelin.application.SettingsManager;
import com.meldelin.interfaces.ITaggedActivity;
import com.meldelin.models.UserData;
import com.crashlytics.android.Crashlytics;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/**
 * Builds the navigation drawer of the main screens: the account header, one item per screen whose
 * identifier is that screen's ITaggedActivity id (with the icon the mini drawer shows), then upgrade
 * (free accounts only), log out and exit.
 */
public class DrawerHelper
{
    private static final String TAG = DrawerHelper.class.getSimpleName();

    /**
     * These ids share the switch in onItemSelected with the screens' ID constants, so they must
     * differ from each of them; a clash would be a duplicate case label and would not compile.
     */
    private static final int ID_UPGRADE = 100;
    private static final int ID_LOGOUT = 101;
    private static final int ID_EXIT = 102;

    /**
     * Created lazily on first use and then shared; it keeps no other state between calls.
     */
    private static DrawerHelper instance;

    public static DrawerHelper getInstance()
    {
        if (instance == null)
            instance = new DrawerHelper();
        return instance;
    }

    /**
     * Attaches the drawer to the activity's content view. Call after setContentView.
     */
    public Drawer buildDrawer(Activity activity)
    {
        Crashlytics.log(Log.DEBUG, TAG, "buildDrawer: Building drawer for " + activity.getLocalClassName());
        return withItems(new DrawerBuilder().withActivity(activity), activity)
                .withAccountHeader(buildAccountHeader(activity))
                .build();
    }

    /**
     * Builds the drawer as a detached view with a mini drawer, for a crossfader to place.
     */
    public Drawer buildDrawerBasic(Activity activity, AccountHeader accountHeader)
    {
        Crashlytics.log(Log.DEBUG, TAG, "buildDrawerBasic: Building drawer view for " + activity.getLocalClassName());
        return withItems(new DrawerBuilder().withActivity(activity), activity)
                .withAccountHeader(accountHeader)
                .withTranslucentStatusBar(false)
                .withGenerateMiniDrawer(true)
                .buildView();
    }

    /**
     * The stored user: user id as the name, then the e-mail and subscription plan.
     */
    public AccountHeader buildAccountHeader(Activity activity)
    {
        SettingsManager settings = ApplicationManager.getInstance().getDefaultSettings();
        // Read from settings on every call, so a header built after a login or a plan change shows
        // the new data.
        UserData userData = settings.getUserData();
        return new AccountHeaderBuilder()
                .withActivity(activity)
                .addProfiles(new ProfileDrawerItem().withName(userData.getUserId()).withEmail(userData.getUserEmail()))
                .withSelectionSecondLine(activity.getString(R.string.drawer_email_plan, userData.getUserEmail(),
                        settings.getSubscriptionData().getSubscriptionPlan()))
                .withSelectionListEnabledForSingleProfile(false)
                .withProfileImagesVisible(false)
                .build();
    }

    private DrawerBuilder withItems(DrawerBuilder builder, final Activity activity)
    {
        // An activity that is not an ITaggedActivity gets -1, so the click check below treats no
        // item as the current screen unless a screen ID is -1.
        final long current = (activity instanceof ITaggedActivity) ? ((ITaggedActivity) activity).getId() : -1;

        builder.addDrawerItems(
                new PrimaryDrawerItem().withIdentifier(ConnectActivity.ID).withName(R.string.drawer_connect).withIcon(R.drawable.ic_drawer_connect),
                new PrimaryDrawerItem().withIdentifier(WebPromoActivity.ID).withName(R.string.drawer_home).withIcon(R.drawable.ic_drawer_home),
                new PrimaryDrawerItem().withIdentifier(NewsContentActivity.ID).withName(R.string.drawer_news).withIcon(R.drawable.ic_drawer_news),
                new PrimaryDrawerItem().withIdentifier(ServerSelectorActivity.ID).withName(R.string.drawer_servers).withIcon(R.drawable.ic_drawer_servers),
                new PrimaryDrawerItem().withIdentifier(PreferencesActivity.ID).withName(R.string.drawer_settings).withIcon(R.drawable.ic_drawer_settings),
                new DividerDrawerItem());

        // Checked only while building, so a drawer built before a purchase keeps offering the
        // upgrade until it is built again.
        if (!ApplicationManager.getInstance().getDefaultSettings().getSubscriptionData().isPremiumSubscription())
            builder.addDrawerItems(new SecondaryDrawerItem().withIdentifier(ID_UPGRADE).withName(R.string.drawer_upgrade).withSelectable(false));

        // Upgrade, log out and exit are not selectable, so tapping them leaves the current
        // screen's item highlighted.
        return builder.addDrawerItems(
                new SecondaryDrawerItem().withIdentifier(ID_LOGOUT).withName(R.string.drawer_logout).withSelectable(false),
                new SecondaryDrawerItem().withIdentifier(ID_EXIT).withName(R.string.drawer_exit).withSelectable(false))
                .withSelectedItem(current)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // The current screen's own item only closes the drawer.
                        if (drawerItem.getIdentifier() != current)
                            onItemSelected(activity, (int) drawerItem.getIdentifier());
                        // Returning false leaves the click unconsumed, so the library closes the
                        // drawer after every item, the current screen's item included.
                        return false;
                    }
                });
    }

    private void onItemSelected(Activity activity, int identifier)
    {
        Crashlytics.log(Log.DEBUG, TAG, "onItemSelected: Drawer item " + identifier + " clicked");
        // Fetched once here for the log out and exit cases.
        ApplicationManager manager = ApplicationManager.getInstance();
        // An identifier without a case below is ignored.
        switch (identifier) {
            case ConnectActivity.ID:
                // Each screen is started on top of the current activity, which is not finished, so
                // Back returns to it.
                activity.startActivity(new Intent(activity, ConnectActivity.class));
                break;
            case WebPromoActivity.ID:
                activity.startActivity(new Intent(activity, WebPromoActivity.class));
                break;
            case NewsContentActivity.ID:
                activity.startActivity(new Intent(activity, NewsContentActivity.class));
                break;
            case ServerSelectorActivity.ID:
                // The tutorial goes on from the promo screen's menu to the server list.
                activity.startActivity(new Intent(activity, ServerSelectorActivity.class).setAction(activity.getIntent().getAction()));
                break;
            case PreferencesActivity.ID:
                activity.startActivity(new Intent(activity, PreferencesActivity.class));
                break;
            case ID_UPGRADE:
                activity.startActivity(new Intent(activity, VendingActivity.class));
                break;
            case ID_LOGOUT:
                // Sent first: the event carries the user id that is about to be cleared.
                FabricAPI.sendQuickEvent(FabricAPI.Event.MenuLogout);
                Crashlytics.log(Log.DEBUG, TAG, "onItemSelected: Logging out, clearing local storage");
                // Storage is cleared before getStartIntent is called, so that intent is chosen
                // from the cleared settings.
                manager.getDefaultSettings().clearLocalStorage();
                activity.startActivity(manager.getStartIntent(activity));
                // Finishing takes the signed-in screen off the back stack, so Back from the start
                // screen does not return to it.
                activity.finish();
                break;
            case ID_EXIT:
                // The event is sent before exit is requested, while the app is still running.
                FabricAPI.sendQuickEvent(FabricAPI.Event.MenuExit);
                manager.exit(activity);
                break;
        }
    }
}
