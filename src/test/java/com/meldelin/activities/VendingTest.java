/*
 * Exercises the subscription screen: listing plans, picking a payment method, a Google Play
 * purchase that is cancelled or paid, and a PayPal hand-off that ends on a receipt. openPlans
 * walks the app as a user would, so the payment methods come from this test's server and the
 * screen is opened from the start activity. buyFirstPlan, message and ok then drive and read the
 * latest dialog. BillingClient.testPurchase is static and decides how a purchase ends, so
 * closeVending clears it and tears the screen down after every test.
 */
package com.meldelin.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.meldelin.AppTestBase;
import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.dialogs.PaymentMethodDialog;
import com.meldelin.models.PaymentMethods;
import com.meldelin.models.PaymentType;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VendingTest extends AppTestBase {
    /**
     * Kept in a field so closeVending can finish the screen; the PayPal test replaces it with the
     * receipt's own controller.
     */
    private ActivityController<VendingActivity> vending;

    @After
    public void closeVending() {
        // With testPurchase null, the next Google Play purchase ends cancelled, which the
        // cancelled-purchase test relies on.
        BillingClient.testPurchase = null;
        if (vending != null) vending.pause().stop().destroy();
    }

    /** Free account, app opened from the splash, Upgrade opened from the start screen: the plan list. */
    private ListView openPlans() {
        ApplicationManager.paymentMethods = PaymentMethods.DEFAULT; // static: wait below for this server's answer
        logIn("demo", "demo1234");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Activity start = follow();
        splash.pause().stop().destroy(); // as Android does once the splash has finished
        // This is an identity comparison: the wait ends once a new PaymentMethods object has
        // replaced DEFAULT.
        waitFor(() -> app.getPaymentMethods() != PaymentMethods.DEFAULT);
        vending = Robolectric.buildActivity(VendingActivity.class, new Intent(start, VendingActivity.class)).setup();
        ListView list = vending.get().findViewById(R.id.subscriptions_list);
        // The plan list fills in on another thread; a count of two rows, one per plan, marks it as
        // loaded.
        waitFor(() -> list.getCount() == 2);
        return list;
    }

    private static Dialog buyFirstPlan(ListView list) {
        // Clicks Buy on the first row and returns whichever dialog is then the latest. That is the
        // method picker when at least one method is allowed.
        list.getChildAt(0).findViewById(R.id.buyButton).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Returns null when the latest dialog has no view with the platform's message id.
        return message == null ? null : message.getText().toString();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Gives the work the button starts time to settle before the next check.
        idle(200);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void plansListedAndBuyOffersAllowedMethods() {
        ListView list = openPlans();
        vending.pause().stop().restart().start().resume(); // the user went away and came back
        // The row texts are joined with separators. Both plans, with their prices and buy buttons,
        // must survive the stop and restart.
        assertEquals("1 Month | $5.00 | USD | Buy | 12 Months | $40.00 | USD | Buy | ", visibleTexts(list));
        Dialog methods = buyFirstPlan(list);
        assertTrue(methods.findViewById(R.id.googlePayButton).isShown());
        // Both methods are shown because the server allows both unless a test calls
        // setPaymentMethods.
        assertTrue(methods.findViewById(R.id.paypalButton).isShown());
    }

    @Test
    public void noMethodsAllowedGivesToast() throws Exception {
        // Set before openPlans so that the methods fetched during app start already forbid both.
        server.setPaymentMethods(false, false);
        buyFirstPlan(openPlans());
        assertEquals(app.getString(R.string.no_payment_methods_available), ShadowToast.getTextOfLatestToast());
        // No picker opens, so the latest dialog is whatever was shown before.
        assertFalse(ShadowDialog.getLatestDialog() instanceof PaymentMethodDialog);
    }

    @Test
    public void googlePlayPurchaseEndsCancelledAndAccountStaysFree() throws Exception {
        buyFirstPlan(openPlans()).findViewById(R.id.googlePayButton).performClick();
        idle(300);
        assertEquals(app.getString(R.string.payment_cancelled_data), message());
        // After the cancel, no view with the cancel button's id is left in the screen's layout.
        assertNull(vending.get().findViewById(R.id.btnCancel));
        // The server still stores isPremium as the string 0, and the local user data is not
        // premium either.
        assertEquals("0", server.getAccount("demo").getString("isPremium"));
        assertFalse(app.getDefaultSettings().getUserData().isPremium());
    }

    @Test
    public void paidPurchaseReachesServerAndPollingSeesPremium() throws Exception {
        // A non-null testPurchase makes the Google Play flow finish with this purchase instead of
        // a cancel.
        BillingClient.testPurchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"premium_monthly\",\"purchaseToken\":\"t1\"}");
        buyFirstPlan(openPlans()).findViewById(R.id.googlePayButton).performClick();
        // Waits for the confirmation text. By then the server has recorded the plan and the local
        // user data reads as premium.
        waitFor(() -> app.getString(R.string.payment_confirmed_desc).equals(message()));
        assertEquals("Premium Monthly", server.getAccount("demo").getString("planName"));
        assertTrue(app.getDefaultSettings().getUserData().isPremium());
        ok();
        // After the dialog is dismissed, the screen shows the plan that was bought.
        assertEquals("1 Month", text(vending.get(), R.id.lblSubscriptionPlan));
    }

    @Test
    public void paypalOpensPlanLinkThenReceiptLeadsToStartIntent() throws Exception {
        buyFirstPlan(openPlans()).findViewById(R.id.paypalButton).performClick();
        assertEquals(app.getString(R.string.redirect_notification_paypal), message());
        ok();
        // The PayPal step leaves the app through a view intent to the server's page for the plan,
        // with the user's API token appended as a query parameter.
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/paypal/premium_monthly?token="
                + server.getAccount("demo").getString("apiToken"), browser.getDataString());
        // The vending screen finishes after the hand-off, while the payment type and package stay
        // in app state for the return.
        assertTrue(vending.get().isFinishing());
        assertEquals(PaymentType.Paypal, app.getPaymentData().getPaymentType());
        assertEquals("premium_monthly", app.getPaymentData().getSubscriptionPackage().getUID());
        // Back in the app, the next screen opened hands over to the receipt.
        launch(app.getStartIntent(app));
        Intent[] next = new Intent[1];
        // The single-element array lets the lambda keep the intent it found. The wait ends once
        // the relaunched start screen has started its next activity.
        waitFor(() -> (next[0] = nextStarted()) != null);
        vending.pause().stop().destroy();
        // The old screen is closed first. The receipt screen is then built from the intent the
        // start screen produced and taken through a stop and restart.
        vending = Robolectric.buildActivity(VendingActivity.class, next[0]).setup().pause().stop().restart().start().resume();
        Activity receipt = vending.get();
        assertEquals("1 Month", text(receipt, R.id.lblSubscriptionPlan));
        assertEquals("$5.00 (USD)", text(receipt, R.id.lblSubscriptionCost));
        receipt.findViewById(R.id.btnFinishPayment).performClick();
        // Finishing the payment opens the start intent again, closes the receipt and clears the
        // stored payment data.
        assertEquals(app.getStartIntent(app).getComponent(), nextStarted().getComponent());
        assertTrue(receipt.isFinishing());
        assertNull(app.getPaymentData());
    }
}
