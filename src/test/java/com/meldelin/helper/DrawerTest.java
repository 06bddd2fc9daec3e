/*
 * Tests the navigation drawer of the main screens, driving it through the list and click helpers,
 * which find the drawer's RecyclerView and tap an item by its identifier. The first test walks the
 * five screens in a cycle. On each one it checks that the screen's own item is selected, that
 * tapping that item starts nothing, and that tapping the next screen's item starts that screen.
 * The other tests check three other drawer items: one leads to purchasing, one logs out and lets
 * another account sign in, and one is followed by a network cut and a reopened news screen.
 */
package com.meldelin.helper;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.meldelin.AppTestBase;
import com.meldelin.R;
import com.meldelin.activities.ConnectActivity;
import com.meldelin.activities.LoginActivity;
import com.meldelin.activities.LoginTest;
import com.meldelin.activities.NewsContentActivity;
import com.meldelin.activities.PreferencesActivity;
import com.meldelin.activities.ServerSelectorActivity;
import com.meldelin.activities.VendingActivity;
import com.meldelin.activities.WebPromoActivity;
import com.meldelin.activities.WebContentTest;
import com.meldelin.interfaces.ITaggedActivity;
import com.mikepenz.fastadapter.FastAdapter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DrawerTest extends AppTestBase {

    /** The drawer's item list; the settings screen shows the mini drawer beside its crossfader instead. */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        if (activity.findViewById(R.id.material_drawer_layout) != null) return list;
        // Without the full drawer layout, the list is found by position: the first child of the
        // second child of the slider's parent. If that view tree changes order, the cast fails or
        // a different view is returned.
        ViewGroup panes = (ViewGroup) activity.findViewById(R.id.material_drawer_slider_layout).getParent();
        return (RecyclerView) ((ViewGroup) panes.getChildAt(1)).getChildAt(0);
    }

    /** Taps the drawer item with the given identifier. */
    public static void click(Activity activity, long identifier) {
        RecyclerView list = list(activity);
        // The position comes from the adapter, so an item can be found even when its row is off
        // screen.
        int position = ((FastAdapter<?>) list.getAdapter()).getPosition(identifier);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
        // scrolls to it first.
        list.scrollToPosition(position);
        idle(50);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(50);
    }

    @Test
    public void eachMainScreenOpensTheNextFromItsDrawer() throws Exception {
        logIn("demo", "demo1234");
        // The fixed order sets which item each screen taps. The last screen taps the first one, so
        // the walk ends where it began.
        Class<?>[] screens = {ConnectActivity.class, WebPromoActivity.class, NewsContentActivity.class,
                ServerSelectorActivity.class, PreferencesActivity.class};
        Activity screen = launch(new Intent(app, ConnectActivity.class));
        for (int i = 1; i <= screens.length; i++) {
            FastAdapter<?> items = (FastAdapter<?>) list(screen).getAdapter();
            // Each screen's id is the identifier of its own drawer item, and that item must be the
            // selected one.
            int id = ((ITaggedActivity) screen).getId();
            assertTrue(items.getItem(items.getPosition(id)).isSelected());
            // Settings is left out of the text check because list() gives its mini drawer rather
            // than the full list with the account header.
            if (!(screen instanceof PreferencesActivity))
                assertTrue(visibleTexts(list(screen)).startsWith("demo | demo@example.org (Free) | Connect | Home | News | Servers | Settings | "));
            click(screen, id); // the current screen's own item only closes the drawer
            assertNull(nextStarted());
            // With five screens, i runs from 1 to 5, so the targets are WebPromo, News, Servers,
            // Settings and then screens[5 % 5], which is Connect.
            Class<?> nextScreen = screens[i % screens.length];
            // Reads each screen's static ID field by reflection, so a screen class without a
            // public static ID field fails here, which is why the method throws Exception.
            click(screen, nextScreen.getField("ID").getInt(null));
            Intent next = nextStarted();
            assertEquals(nextScreen.getName(), next.getComponent().getClassName());
            screen = launch(next);
        }
    }

    @Test
    public void freeAccountUpgradesAndLogOutReachesLoginWithUserGone() {
        logIn("demo", "demo1234");
        Activity news = launch(new Intent(app, NewsContentActivity.class));
        // As the assertions show, item 100 starts VendingActivity and item 101 reaches the login
        // screen, finishes the current screen and empties the stored token and user id.
        click(news, 100);
        assertEquals(VendingActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(news, 101);
        assertTrue(follow() instanceof LoginActivity);
        assertTrue(news.isFinishing());
        assertTrue(app.getDefaultSettings().getUserData().getApiToken().isEmpty());
        assertTrue(app.getDefaultSettings().getUserData().getUserId().isEmpty());
    }

    @Test
    public void afterLogOutTheNextSignInUsesItsOwnAccount() {
        logIn("demo", "demo1234");
        app.initPostLoginProcesses();
        app.startMainTasks();
        click(launch(new Intent(app, NewsContentActivity.class)), 101);
        assertTrue(follow() instanceof LoginActivity);
        LoginTest.typeAndSignIn("premium", "premium1234");
        follow();
        // The premium account's subscription state is awaited before the screen is launched,
        // because the header must show the plan name.
        waitFor(() -> app.getDefaultSettings().getSubscriptionData().isPremiumSubscription());
        Activity screen = launch(new Intent(app, ConnectActivity.class));
        assertTrue(visibleTexts(list(screen)).startsWith("premium | premium@example.org (Premium Yearly) | Connect | Home | News | Servers | Settings | Log out"));
    }

    @Test
    public void afterExitTheReopenedAppFollowsTheNetwork() {
        logIn("demo", "demo1234");
        // After item 102, the news screen is reopened while offline and must show no_internet,
        // then load the news page once the network is back.
        click(launch(new Intent(app, NewsContentActivity.class)), 102);
        network(false);
        idle(50);
        Activity news = launch(new Intent(app, NewsContentActivity.class));
        assertEquals(View.VISIBLE, news.findViewById(R.id.no_internet).getVisibility());
        network(true);
        assertTrue(WebContentTest.awaitHtml(news, R.id.webviewAndroidNews).contains("<h2>News</h2>"));
    }
}
