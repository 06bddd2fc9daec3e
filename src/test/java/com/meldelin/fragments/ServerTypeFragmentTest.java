/*
 * Tests the server selector opened from the connect screen. It covers the Free, Premium and
 * Private pages, search across them, tapping a row, the cache used after a restart with the server
 * stopped, sending free accounts to the purchase screen, pull-to-refresh online and offline, and a
 * rotation. Each page's rows are compared as the text visibleTexts gives, with a slash between
 * pages. assertRows waits for that text because lists and filters fill in on other threads. open
 * and restart let a test start the app, drop what is held in memory, and start it again.
 */
package com.meldelin.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.meldelin.AppTestBase;
import com.meldelin.R;
import com.meldelin.activities.ConnectActivity;
import com.meldelin.activities.ServerSelectorActivity;
import com.meldelin.activities.SplashActivity;
import com.meldelin.activities.VendingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerTypeFragmentTest extends AppTestBase {
    private static final String PREMIUM_MESSAGE = "Upgrade to Premium to use these servers.";
    private static final String FREE = "Frankfurt | Germany | Amsterdam | Netherlands | ";
    private static final String PREMIUM = "Tokyo | Japan | New York | United States | ";
    /**
     * What an admin account sees: both free servers, both premium servers, and Toronto on the
     * Private page, with pages separated by slashes as in rows.
     */
    private static final String ALL = FREE + "/ " + PREMIUM + "/ Toronto | Canada | ";

    /** Starts the app from its splash and opens the server list from the connect screen's button. */
    private ServerSelectorActivity open() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Button pick = follow().findViewById(R.id.btnConnect);
        // Waits for the button's label to change to pick-a-server before clicking it.
        waitFor(() -> pick.getText().toString().equals(app.getString(R.string.pick_a_server)));
        pick.performClick();
        return (ServerSelectorActivity) follow();
    }

    /** What a restart of the app loses: its tasks, its API client and the lists held in memory. */
    private void restart() {
        app.destroy();
        // Clearing the queued starts keeps activities started before the restart out of the checks
        // that follow.
        app.setCollections(null);
        shadowOf(app).clearNextStartedActivities();
    }

    private static View page(ServerSelectorActivity list, int position) {
        // Pager fragments are found by the tag the framework's pager adapter gives them, built
        // from the pager's id and the page position.
        return list.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.serverPager + ":" + position).getView();
    }

    /** The rows of the Free, Premium and Private pages. */
    private static String rows(ServerSelectorActivity list) {
        return visibleTexts(page(list, 0)) + "/ " + visibleTexts(page(list, 1)) + "/ " + visibleTexts(page(list, 2));
    }

    /** Lists and filters answer on other threads: waits for the rows, then compares them. */
    private static void assertRows(String expected, ServerSelectorActivity list) {
        try {
            waitFor(() -> rows(list).equals(expected));
        } catch (AssertionError e) {
            // If the wait times out, comparing once more turns the failure into a message that
            // shows the expected and actual rows.
            assertEquals(expected, rows(list));
        }
    }

    private static void search(ServerSelectorActivity list, String text) {
        ((SearchView) list.findViewById(R.id.search_view)).setQuery(text, false);
    }

    private static void tap(View page, int row) {
        // Clicks by position in the list as shown, which after a search is the filtered list.
        shadowOf((ListView) page.findViewById(R.id.listViewServers)).performItemClick(row);
    }

    @Test
    public void tabsShowSortedListsAndTapOpensServer() {
        logIn("admin", "admin1234");
        ServerSelectorActivity list = open();
        assertRows(ALL, list);
        assertEquals("Free | Premium | Private | ", visibleTexts(list.findViewById(R.id.serverTabHeader)));
        ImageView flag = ((ListView) page(list, 1).findViewById(R.id.listViewServers)).getChildAt(0).findViewById(R.id.imageFlag);
        // The first Premium row shows the flag drawable for Tokyo's country, checked by the
        // resource the drawable was created from.
        assertEquals(R.drawable.jp, shadowOf(flag.getDrawable()).getCreatedFromResId());

        tap(page(list, 0), 1);
        ConnectActivity connect = (ConnectActivity) follow();
        // Choosing a server closes the list and opens the connect screen with that server.
        assertTrue(list.isFinishing());
        assertTrue(screen(connect).contains("Amsterdam | Netherlands | Connect"));
    }

    @Test
    public void searchNarrowsEveryTabByCityOrCountry() {
        logIn("admin", "admin1234");
        ServerSelectorActivity list = open();
        assertRows(ALL, list);
        // Matching ignores case and looks at both city and country; pages with no match show no
        // rows.
        search(list, "jAPan");
        assertRows("/ Tokyo | Japan | / ", list);
        search(list, "");
        assertRows(ALL, list);
        search(list, "amster");
        assertRows("Amsterdam | Netherlands | / / ", list);
        // the row tapped is the filtered one, not the first server of the whole list
        tap(page(list, 0), 0);
        assertTrue(screen(follow()).contains("Amsterdam | Netherlands"));
    }

    @Test
    public void listsSavedInCacheShowAfterRestartWithServerStopped() {
        logIn("demo", "demo1234");
        // A free account sees the free servers, an upgrade prompt on Premium and an admin-only
        // notice on Private.
        String shown = FREE + "/ " + PREMIUM_MESSAGE + " | Upgrade | / Private servers are only available to administrators. | Upgrade | ";
        assertRows(shown, open());
        restart();
        server.stop();
        // The same rows come back with the server stopped and the in-memory lists dropped, so they
        // come from what the first open saved.
        assertRows(shown, open());
    }

    @Test
    public void freeAccountIsSentToSubscriptionForPremiumServers() {
        logIn("premium", "premium1234");
        ServerSelectorActivity list = open();
        // Logs in as premium first so that premium servers get saved in the cache.
        waitFor(() -> visibleTexts(page(list, 1)).equals(PREMIUM));
        restart();
        logIn("demo", "demo1234");
        ServerSelectorActivity free = open();
        waitFor(() -> visibleTexts(page(free, 1)).equals(PREMIUM_MESSAGE + " | Upgrade | "));
        // The Upgrade button on the premium prompt opens the purchase screen.
        page(free, 1).findViewById(R.id.btnUpgrade).performClick();
        assertTrue(follow() instanceof VendingActivity);

        // premium servers the earlier premium account left in the cache are still listed
        restart();
        server.stop();
        // With the server stopped, the cached premium rows show even for the free account, and
        // tapping one still leads to the purchase screen rather than connecting.
        View premium = page(open(), 1);
        waitFor(() -> visibleTexts(premium).equals(PREMIUM));
        tap(premium, 0);
        assertTrue(follow() instanceof VendingActivity);
    }

    /** A pull-down gesture: Robolectric draws no frames, so its end is handed to the list's own listener. */
    private static void pullDown(View page) throws Exception {
        SwipeRefreshLayout swipe = page.findViewById(R.id.server_swipe_refresh_layout);
        // The listener field is private, so reflection reads it. setRefreshing runs first so the
        // list sees the state a real pull would leave.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void pullToRefreshRefetchesOnlineAndTellsOffline() throws Exception {
        logIn("demo", "demo1234");
        ServerSelectorActivity list = open();
        waitFor(() -> visibleTexts(page(list, 1)).startsWith(PREMIUM_MESSAGE));
        // The server now reports the demo account as premium, so only a refetch can change the
        // Premium page.
        server.getAccount("demo").put("isPremium", "1");
        pullDown(page(list, 1));
        waitFor(() -> visibleTexts(page(list, 1)).equals(PREMIUM));
        // A toast confirms that the list was refreshed.
        assertEquals(app.getString(R.string.toast_server_list_updated), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Removing the active network and sending the connectivity broadcast puts the app offline
        // before the next pull.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        pullDown(page(list, 0));
        assertEquals(app.getString(R.string.offline_notification), ShadowToast.getTextOfLatestToast());
        // While offline, the pull is refused with a toast and the spinner is turned off again.
        assertFalse(((SwipeRefreshLayout) page(list, 0).findViewById(R.id.server_swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void turningTheDeviceKeepsTabsAndSearch() {
        logIn("admin", "admin1234");
        open();
        // A second selector is built directly so that its configuration can be changed through the
        // controller.
        ActivityController<ServerSelectorActivity> controller = Robolectric.buildActivity(ServerSelectorActivity.class).setup();
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Landscape orientation with width and height swapped stands for turning the device. The
        // new height is read from the unchanged configuration, because screenHeightDp on the copy
        // has just been overwritten.
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = app.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        ServerSelectorActivity list = controller.get();
        // The recreated activity shows every page and its search still filters.
        assertRows(ALL, list);
        search(list, "germ");
        assertRows("Frankfurt | Germany | / / ", list);
    }

    @Test
    public void searchStillFiltersAfterPullToRefresh() throws Exception {
        logIn("admin", "admin1234");
        ServerSelectorActivity list = open();
        assertRows(ALL, list);
        search(list, "germ");
        assertRows("Frankfurt | Germany | / / ", list);
        pullDown(page(list, 0));
        waitFor(() -> !((SwipeRefreshLayout) page(list, 0).findViewById(R.id.server_swipe_refresh_layout)).isRefreshing());
        // The refetch must not drop the active filter: the rows are still filtered after the
        // spinner stops.
        assertRows("Frankfurt | Germany | / / ", list);
    }
}
