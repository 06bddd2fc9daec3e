/*
 * Checks the two web screens that show HTML from the server. The promo screen waits out a lost
 * network and loads once the network returns; the news screen loads straight away. awaitHtml is
 * public so other tests can use it: it polls a WebView's shadow until markup has been loaded with
 * a base URL, then returns that markup.
 */
package com.meldelin.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.meldelin.AppTestBase;
import com.meldelin.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebContentTest extends AppTestBase {

    public static String awaitHtml(Activity activity, int webView) {
        ShadowWebView web = shadowOf((WebView) activity.findViewById(webView));
        // markup is loaded as it is, so that '#' and '%' in it are not read as a URL's
        waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void promoOfflineShowsNoInternetThenLoadsWhenNetworkReturns() {
        logIn("demo", "demo1234");
        network(false);
        idle(50);
        Activity promo = launch(new Intent(app, WebPromoActivity.class));
        // With the network off at launch, the no-internet view is visible and, even after a wait,
        // nothing has been loaded.
        assertEquals(View.VISIBLE, promo.findViewById(R.id.no_internet).getVisibility());
        idle(300);
        assertNull(shadowOf((WebView) promo.findViewById(R.id.webviewPromoContent)).getLastLoadDataWithBaseURL());
        // Turning the network back on is enough for the screen to load the page by itself, without
        // being relaunched.
        network(true);
        idle(50);
        assertTrue(awaitHtml(promo, R.id.webviewPromoContent).contains("<h2>Welcome</h2>"));
        assertEquals(View.GONE, promo.findViewById(R.id.no_internet).getVisibility());
    }

    @Test
    public void newsShowsServersHtml() {
        logIn("demo", "demo1234");
        Activity news = launch(new Intent(app, NewsContentActivity.class));
        assertTrue(awaitHtml(news, R.id.webviewAndroidNews).contains("<h2>News</h2>"));
        assertEquals(View.GONE, news.findViewById(R.id.no_internet).getVisibility());
    }
}
