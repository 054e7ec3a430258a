/*
 * Robolectric tests for the campaign pop-up activity, which is started with intent extras for the
 * campaign type, its texts and a category. Static helpers set shared preferences, the active
 * network and a signed-in user before each pop-up is built. The tests then click its buttons and
 * check started activities, toasts, alert dialogs, private price fields read through reflection,
 * and the requests the test server recorded. Every test first starts the server through
 * TestSupport.server(). The Google Play preference written by open() decides which purchase path
 * the accept button takes.
 */
package com.evrorex.bibliotheca;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.stubserver.StubServer;
import com.evrorex.bibliotheca.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static com.evrorex.bibliotheca.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    /**
     * Library card number that the tests sign in with PIN 5678; with this account the checkout
     * intent carries user id 5002.
     */
    static final String BEN = "21000100002";

    /**
     * Preferences singleton of the test application, so values written here are the ones the
     * activities built afterwards read.
     */
    static AppPreferences prefs() {
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The helper is opened before it is returned, so callers can read the user row and save forex
     * rates straight away.
     */
    static DatabaseHelper database() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    static CampaginDialog open(String campaign, boolean googlePlay) {
        // The flag is written before the activity is built so that its setup already sees the
        // chosen purchase path.
        prefs().putBoolean("isGooglePlayEnabled", googlePlay);
        return Robolectric.buildActivity(CampaginDialog.class, new Intent()
                .putExtra("campagin", campaign).putExtra("description", "Read <b>every</b> magazine")
                .putExtra("accept", "Subscribe now").putExtra("cancel", "Not now")
                .putExtra("categoryname", "Science").putExtra("categoryid", "7")).setup().get();
    }

    static void network(int type) {
        // Replaces the active network with a connected one of the given type, which lets a test
        // choose between the Wi-Fi and mobile-data branches.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Clicks the accept button and tells whether an activity was started since the last such click. */
    static boolean acceptStarts(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops what earlier screens started
        }
        activity.findViewById(R.id.mBtnAccpet).performClick();
        // Peek, not get, leaves the started intent queued so the caller can still take it, for
        // example as an IntentForResult in the payment test.
        return shadowOf(activity).peekNextStartedActivity() != null;
    }

    static String[] prices(CampaginDialog dialog) {
        // Private fields read in the order USD then local, so String.join gives "usd local";
        // either field may be null.
        return new String[]{ReflectionHelpers.getField(dialog, "priceUsd"), ReflectionHelpers.getField(dialog, "priceLocal")};
    }

    @Test
    public void goldOfferPricesFromStoredForexRate() throws Exception {
        TestSupport.server();
        SettingsTest.signIn(BEN, "5678");
        DatabaseHelper db = database();
        UserDetails ben = db.getUserDetails();
        // The sync request is keyed by the signed-in user's store and country, so the saved rates
        // match that user's currency.
        Map<String, String> query = new HashMap<>();
        query.put("storeID", ben.getStoreID());
        query.put("country", ben.getCountry_Code());
        // The rates are saved to the database before the pop-up opens, because the test expects
        // its prices to come from the stored rate.
        db.saveForexRates(ApiServiceFactory.biblimetaService().getSyncData(query).execute().body().getForex());

        CampaginDialog dialog = open("Gold", true);
        assertEquals("Read every magazine", text(dialog, R.id.mTxtDescription));
        assertEquals("Subscribe now", text(dialog, R.id.mBtnAccpet));
        assertEquals("Not now", text(dialog, R.id.mBtnCancel));
        // With Google Play on, both prices are filled: 7.89 in USD and 78.99 in the local
        // currency.
        assertEquals("7.89 78.99", String.join(" ", prices(dialog)));
        // With Google Play off, no USD price is computed.
        assertNull(prices(open("Gold", false))[0]);
    }

    @Test
    public void goldSubscribeEndsUnpaid() throws Exception {
        StubServer server = TestSupport.server();
        SettingsTest.signIn(BEN, "5678");
        CampaginDialog play = open("Gold", true);
        // On the Google Play path, accepting starts no screen and only shows the generic error
        // toast.
        assertFalse(acceptStarts(play));
        assertEquals(play.getString(R.string.some_thing_went_wrong), ShadowToast.getTextOfLatestToast());

        CampaginDialog web = open("Gold", false);
        web.findViewById(R.id.mBtnAccpet).performClick();
        // The web path starts checkout for a result with request code 120 and passes the signed-in
        // user's id.
        ShadowActivity.IntentForResult checkout = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(120, checkout.requestCode);
        assertEquals("5002", checkout.intent.getStringExtra("userId"));
        PaymentWebViewActivity payment = Robolectric.buildActivity(PaymentWebViewActivity.class, checkout.intent).setup().get();
        // The payment screen finishes during setup, so the result it set can be handed back to the
        // pop-up straight away.
        assertTrue(payment.isFinishing());
        shadowOf(web).receiveResult(checkout.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertFalse(web.isFinishing());
        // The subscription flag stays "0" and no purchase or upgrade call was made, so the round
        // trip left the account unpaid.
        assertEquals("0", server.user(BEN).get("subscription").getAsString());
        assertTrue(server.requests("purchase").isEmpty() && server.requests("upgrade_account").isEmpty());
    }

    static void awaitLookup(CampaginDialog dialog) throws Exception {
        ProgressDialog progress = ReflectionHelpers.getField(dialog, "progressDialog");
        TestSupport.await("device lookup", () -> !progress.isShowing());
    }

    @Test
    public void guestIsSentToLoginOrLookedUpByDevice() throws Exception {
        StubServer server = TestSupport.server();
        CampaginDialog dialog = open("Gold", false);
        // No one is signed in, so accepting with Google Play off opens the login screen for result
        // code 111.
        dialog.findViewById(R.id.mBtnAccpet).performClick();
        ShadowActivity.IntentForResult login = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(LoginNewActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(111, login.requestCode);

        // With Google Play on, the guest is looked up by the device id instead.
        CampaginDialog unknown = open("Gold", true);
        // With Google Play on, no screen starts; the pop-up shows a progress dialog while it looks
        // the device up.
        assertFalse(acceptStarts(unknown));
        awaitLookup(unknown);
        assertEquals(1, server.requests("user_by_device").size());
        // Without a stored device id the lookup finds nobody, and the user stays signed out.
        assertTrue(SettingsTest.signedOut());
        prefs().putString("androidid", "ben-device-01");
        CampaginDialog known = open("Gold", true);
        // The toast count is taken first so the check can prove that exactly one new toast
        // followed the lookup.
        int toasts = ShadowToast.shownToastCount();
        assertFalse(acceptStarts(known));
        awaitLookup(known);
        // The device id belongs to the account with user id 5002, so the lookup stores that user
        // in the database.
        assertEquals("5002", database().getUserDetails().getUserID());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(known.getString(R.string.some_thing_went_wrong), ShadowToast.getTextOfLatestToast());

        // Signed in from the pop-up: Chloe may still buy; Ada's gold subscription closes it.
        TestSupport.signIn("21000200001", "2468");
        // Hands the first pop-up the login result as if the login screen had returned, so it
        // reacts to whichever account is signed in at that moment.
        shadowOf(dialog).receiveResult(login.intent, 111, new Intent());
        assertFalse(dialog.isFinishing());
        TestSupport.signIn("21000100001", "1234");
        shadowOf(dialog).receiveResult(login.intent, 111, new Intent());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void categoryCampaignOpensCategory() {
        TestSupport.server();
        CampaginDialog dialog = open("category", false);
        dialog.findViewById(R.id.mBtnAccpet).performClick();
        // The category campaign starts the screen directly, not for a result, and copies the
        // category name and id from its own extras.
        Intent category = shadowOf(dialog).getNextStartedActivity();
        assertEquals(MagazineCategoryDetailActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("Science", category.getStringExtra("categoryname"));
        assertEquals("7", category.getStringExtra("categoryid"));
        // The category screen is opened with flag 4.
        assertEquals(4, category.getIntExtra("flag", 0));
        assertTrue(dialog.isFinishing());
    }

    static CampaginDialog vodafone(boolean wifi) {
        // The network type is set before the pop-up is built; accepting starts a screen only on
        // mobile data, and the assert here checks that for both cases.
        network(wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
        prefs().putBoolean("isGooglePlayEnabled", false);
        // The "vodafone" extra selects the operator-billing offer; Google Play is off so it cannot
        // take the store path.
        CampaginDialog dialog = Robolectric.buildActivity(CampaginDialog.class, new Intent().putExtra("campagin", "Gold")
                .putExtra("description", "Vodafone Gold").putExtra("accept", "Get it").putExtra("vodafone", true)).setup().get();
        assertEquals(!wifi, acceptStarts(dialog));
        return dialog;
    }

    @Test
    public void vodafoneOfferPaysOffWifiAndAsksForMobileDataOnWifi() {
        TestSupport.server();
        CampaginDialog dialog = vodafone(false);
        ShadowActivity.IntentForResult pay = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(FortumoPaymentActivity.class.getName(), pay.intent.getComponent().getClassName());
        // Operator billing is requested with code 310 and isGold "2".
        assertEquals(310, pay.requestCode);
        assertEquals("2", pay.intent.getStringExtra("isGold"));
        FortumoPaymentActivity fortumo = Robolectric.buildActivity(FortumoPaymentActivity.class, pay.intent).setup().get();
        // The payment activity answers 312 on its own; delivered back to the pop-up, this result
        // produces the failure alert and keeps the pop-up open.
        assertEquals(312, shadowOf(fortumo).getResultCode());
        shadowOf(dialog).receiveResult(pay.intent, 312, shadowOf(fortumo).getResultIntent());
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry", shadowOf(failed).getTitle().toString());
        assertEquals("Payment Failed!", shadowOf(failed).getMessage().toString());
        assertFalse(dialog.isFinishing());

        // On Wi-Fi no payment starts; an alert asks the user to switch to mobile data instead.
        vodafone(true);
        assertEquals("Enable Vodafone mobile data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void notNowAndBackClose() {
        TestSupport.server();
        CampaginDialog dialog = open("Gold", false);
        // The cancel click is on the enclosing layout, not on the button inside it.
        dialog.findViewById(R.id.mLinearCancel).performClick();
        assertTrue(dialog.isFinishing());
        CampaginDialog back = open("Gold", false);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        // Back closes the pop-up with RESULT_CANCELED, so a caller waiting for a result sees no
        // purchase.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void computePricesPerCurrency() throws Exception {
        TestSupport.server();
        // currency, USD price, local price, local price with the trial offer (rate 2)
        String[][] table = {{"INR", "798.0", "7998.0", "1998.0"}, {"ZAR", "159.98", "1398.0", "898.0"},
                {"AUD", "19.98", "199.98", "99.98"}, {"SGD", "19.98", "199.98", "99.98"}, {"GBP", "19.98", "199.98", "99.98"},
                {"EUR", "19.98", "199.98", "99.98"}, {"USD", "9.99", "99.99", "49.99"}, {"JPY", "9.99", "99.99", "49.99"}};
        // One pop-up is reused; each row overwrites its currency and rate through reflection and
        // reruns computePrices without building a new activity.
        CampaginDialog dialog = open("Gold", true);
        for (String[] row : table) {
            ReflectionHelpers.setField(dialog, "currencyCode", row[0]);
            ReflectionHelpers.setField(dialog, "exchangeRate", "2");
            for (int trial = 0; trial < 2; trial++) {
                // The trial preference is read on each computePrices call. For INR with rate 2,
                // the off case expects "798.0 7998.0" and the on case "798.0 1998.0": only the
                // local price changes.
                prefs().putBoolean("isTrialOfferEnabled", trial == 1);
                ReflectionHelpers.callInstanceMethod(dialog, "computePrices");
                // The currency code is the assertion message, so a failure names the row that
                // broke.
                assertEquals(row[0], trial == 0 ? row[1] + " " + row[2] : row[1] + " " + row[3], String.join(" ", prices(dialog)));
            }
        }
    }
}
