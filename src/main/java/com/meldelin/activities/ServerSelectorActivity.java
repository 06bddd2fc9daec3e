package com.meldelin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.adapters.PagerAdapter;
import com.meldelin.application.ApplicationManager;
import com.meldelin.fragments.ServerTypeFragment;
import com.meldelin.fragments.TutorialFragment;
import com.meldelin.helper.DrawerHelper;
import com.meldelin.listeners.OnServerSearchListener;
import com.meldelin.models.ServerType;
import com.crashlytics.android.Crashlytics;

/**
 * Activity for selecting a server to connect to.
 */
public class ServerSelectorActivity extends TaggedActivity {
    public static final String TAG = "ServerSelectorActivity";
    public static final int ID = 3;
    private ViewPager serverViewPager;
    private PagerAdapter pagerAdapter;
    private DrawerHelper drawerHelper;
    private SearchView searchView;
    private OnServerSearchListener filterServerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Creating server list activity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_servers);

        // Set up the app drawer
        drawerHelper = ApplicationManager.getInstance().getDrawerHelper();

        // Get the ViewPager responsible for locating the list of servers
        serverViewPager = (ViewPager) findViewById(R.id.serverPager);

        // Set up the SearchView to be shown for filtering servers
        searchView = (SearchView) findViewById(R.id.search_view);

        // Set up the TabLayout and PagerAdapter to make the tabs at the top of the list,
        // and grab the server data collections needed
        TabLayout serverTabHeader = (TabLayout) findViewById(R.id.serverTabHeader);
        // The adapter must be filled before the tab header is built, because setupServerTabHeader
        // makes one tab per fragment the adapter already holds; with an empty adapter no tabs
        // would be added.
        pagerAdapter = new PagerAdapter(this, getSupportFragmentManager());
        setupPagerAdapter(pagerAdapter);
        setupServerTabHeader(serverTabHeader);

        // Connect the tab header to the ViewPager
        serverTabHeader.setupWithViewPager(serverViewPager);
        // Set the ViewPager's adapter
        serverViewPager.setAdapter(pagerAdapter);
        // Keep the next two views alive off screen
        serverViewPager.setOffscreenPageLimit(2);
        // Keep the Tab header in sync with the ViewPager's position
        serverViewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(serverTabHeader));
        // When the Tab header is selected scroll to its ViewPager position
        serverTabHeader.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Crashlytics.log(Log.DEBUG, TAG, "onTabSelected: Switching tabs");
                // Any fragment still on the back stack is popped first, so it doesn't stay on
                // screen over the page of the newly selected tab.
                if (getSupportFragmentManager()
                        .getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
                Crashlytics.log(Log.DEBUG, TAG, "onTabSelected: " +
                        "Setting current tab [" + tab.getPosition() + "]");
                serverViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Set up the action button used for searching
        searchView.setQueryHint("Search...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already happens on every text change, so submit only closes the
                // keyboard. Returning true marks the submit as handled.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // filterServerList is assigned in setupPagerAdapter during onCreate, before any
                // text can be typed. The same query is applied to all three lists, so switching
                // tabs shows already filtered results.
                filterServerList.filter(newText);
                return true;
            }
        });
        // Show the search box instead of just the icon initially
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        // Check if the tutorial was just started
        if (getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_SYSTEM_TUTORIAL)) {
            Crashlytics.log(Log.DEBUG, TAG, "onCreate: Tutorial Active");
            startTutorial();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "Building Drawer with DrawerHelper");
        //Build the drawer for controls
        drawerHelper.buildDrawer(this);
    }

    /**
     * Starts a single tutorial with one message and teaches how to connect to a server.
     * This is not shown if a tutorial has already been seen
     */
    private void startTutorial() {
        // If the tutorial-complete flag is true, no tutorial fragment is ever added.
        Boolean tutorialCompleted = ApplicationManager.getInstance().getDefaultSettings()
                .getPrefTutorialComplete().get();
        // If the tutorial has already been seen exit
        if (tutorialCompleted)
            return;

        Crashlytics.log(Log.DEBUG, TAG, "startTutorial: Starting Server Select Tutorial");

        // Create a single fragment with a message and add it to the fragment stack
        final TutorialFragment tut12 = new TutorialFragment();

        tut12.setParentActivity(this)
                .setLayout(R.layout.fragment_tutorial_12)
                .setId("tut12")
                .setRootToReplacement(R.id.root)
                .replaceFragment(true)
                .setOnNextClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Crashlytics.log(Log.DEBUG, TAG, "onClick: " +
                                "Moving to Tutorial 13 (Connect Activity) fragment");
                        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                        Toast.makeText(ApplicationManager.getInstance(),
                                getString(R.string.toast_select_server_to_connect),
                                Toast.LENGTH_SHORT).show();
                        // Clicking Next removes the tutorial fragment and leaves the server list
                        // usable. The toast tells the user to pick a server.
                        getSupportFragmentManager().beginTransaction().remove(tut12).commit();
                    }
                })
                .nextFragment();
    }

    @Override
    public void onBackPressed() {
        Crashlytics.log(Log.DEBUG, TAG, "onBackPressed: Back Pressed");
        // If the tutorial was just started
        if (getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_SYSTEM_TUTORIAL)) {
            // Set the tutorial as completed and alert the user
            ApplicationManager.getInstance().getDefaultSettings()
                    .getPrefTutorialComplete().set(true);
            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(),
                    getString(R.string.tutorial_ended),
                    Toast.LENGTH_SHORT).show();
            // Clearing the action means later back presses in this activity don't set the flag or
            // show the toast again.
            getIntent().setAction(null);
        }
        // Back navigation always proceeds, whether or not the tutorial was running.
        super.onBackPressed();
    }

    /**
     * Add all server tabs to the TabHeader
     *
     * @param serverTabHeader TabLayout header connected to the ViewPager
     */
    private void setupServerTabHeader(TabLayout serverTabHeader) {
        ServerType type;
        Crashlytics.log(Log.DEBUG, TAG, "setupServerTabHeader: Setting up server tabs");
        // Loop through all fragments to get its server category name
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            // The tab title is the enum constant's name, and the tag keeps the ServerType for
            // lookups.
            type = pagerAdapter.getItem(i).getServerType();
            // Add their name as the tab titles
            serverTabHeader.addTab(serverTabHeader.newTab().setText(type.name()).setTag(type));
        }

        // Fill the entire screen with the tabs
        serverTabHeader.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    /**
     * Sets up the ViewPager's PagerAdapter with fragments consisting of all server type categories
     */
    private void setupPagerAdapter(final PagerAdapter pagerAdapter) {
        Crashlytics.log(Log.DEBUG, TAG, "setupPagerAdapter: " +
                "Creating Server Pager tabs and assigning filter");
        // To dynamically switch content in the ServerTypeFragment, create 1 for each server
        // then set their ServerCollections.
        final ServerTypeFragment freeFragment = new ServerTypeFragment();
        final ServerTypeFragment premiumFragment = new ServerTypeFragment();
        final ServerTypeFragment privateFragment = new ServerTypeFragment();

        // Set up the parent activity for each fragment
        freeFragment.setParentActivity(this);
        premiumFragment.setParentActivity(this);
        privateFragment.setParentActivity(this);

        // Pass the correct ServerCollection
        ApplicationManager app = ApplicationManager.getInstance();
        freeFragment.setServerCollection(app.getServerCollection(ServerType.Free));
        premiumFragment.setServerCollection(app.getServerCollection(ServerType.Premium));
        privateFragment.setServerCollection(app.getServerCollection(ServerType.Private));

        // The listener captures the three final fragment references, so it filters these exact
        // instances.
        filterServerList = new OnServerSearchListener() {
            @Override
            public void filter(String filter) {
                freeFragment.getAdapter().getFilter().filter(filter);
                premiumFragment.getAdapter().getFilter().filter(filter);
                privateFragment.getAdapter().getFilter().filter(filter);
            }
        };

        // The order of adding sets the tab order: Free, Premium, Private.
        pagerAdapter.addFragment(freeFragment);
        pagerAdapter.addFragment(premiumFragment);
        pagerAdapter.addFragment(privateFragment);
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
