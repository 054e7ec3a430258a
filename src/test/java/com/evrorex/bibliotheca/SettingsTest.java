/*
 * Tests SettingsScreenNew, the settings tab of HomeActivity and SettingsActivity against the stub
 * server, both as a guest and after signing in. Shared static helpers do the repeated steps:
 * signIn fills LoginNewActivity's form and waits for it to finish, changePassword fills the latest
 * dialog and returns the next toast's text, and idle drains the main looper so posted work such as
 * a tab switch completes. The result codes the screens set on leaving are checked as the plain
 * numbers they are. One test points the app at a local HttpServer through StubServer.PROPERTY to
 * get an error answer, then calls TestSupport.server() to return to the stub server.
 */
package com.evrorex.bibliotheca;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.stubserver.StubServer;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Card number used for every sign-in and for reading the user's stored pin from the server.
     */
    static final String ADA = "21000100001";

    /** Signs in through LoginNewActivity, which stores the user the way the app does. */
    static void signIn(String card, String pin) throws Exception {
        LoginNewActivity login = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_card_number)).setText(card);
        ((EditText) login.findViewById(R.id.login_pin)).setText(pin);
        login.findViewById(R.id.login_button).performClick();
        // The login screen finishes only once the sign-in has gone through, so its finishing marks
        // the end of the sign-in.
        TestSupport.await("sign-in", login::isFinishing);
    }

    static void idle() {
        // Runs every task queued on the main looper, so work posted by clicks, tab selections or
        // results has happened before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String string(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** Fills the change-password dialog, saves and returns the message it leads to. */
    static String changePassword(String current, String fresh, String again) throws Exception {
        // The caller must already have opened the change-password dialog; this takes the most
        // recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.current_password)).setText(current);
        ((EditText) dialog.findViewById(R.id.newSet_password)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.reEnter_password)).setText(again);
        // The toast count is taken before saving so the wait needs a new toast; on repeated calls
        // the previous message would otherwise be read again.
        int shown = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.save_password).performClick();
        TestSupport.await("a message", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The class of the activity started last. */
    static String started(Activity activity) {
        // getNextStartedActivity also removes the intent, so each started activity can be checked
        // only once.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static boolean signedOut() {
        // Signed out means the stored user id is empty.
        return AppUtils.getUserDetails(RuntimeEnvironment.getApplication()).getUserID().isEmpty();
    }

    @Test
    public void screenSignedInChangesPasswordAndLogsOut() throws Exception {
        StubServer server = TestSupport.server();
        signIn(ADA, "1234");
        // The toAccount extra opens the screen on its account section.
        SettingsScreenNew screen = Robolectric.buildActivity(SettingsScreenNew.class,
                new Intent().putExtra("toAccount", true)).setup().get();
        assertTrue(shown(screen, R.id.account_layout));
        assertEquals("Log out", text(screen, R.id.btnLogout));
        // The profile comes from the server after the screen opens, so its text is polled.
        TestSupport.await("profile", () -> text(screen, R.id.txtProfile1).contains("ada@riverside.example"));

        screen.findViewById(R.id.changePwdBtn).performClick();
        assertEquals(string(R.string.successfully_updated), changePassword("1234", "abcd5", "abcd5"));
        // The server's record for the card now holds the new pin.
        assertEquals("abcd5", server.user(ADA).get("pin").getAsString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.btnLogout).performClick();
        // Logging out finishes the screen after it returns, so finishing is awaited.
        TestSupport.await("logout", screen::isFinishing);
        assertEquals(LoginNewActivity.class.getName(), started(screen));
        assertTrue(signedOut());
    }

    @Test
    public void screenGuestLogsInAndReturns111() throws Exception {
        TestSupport.server();
        SettingsScreenNew screen = Robolectric.buildActivity(SettingsScreenNew.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        assertEquals("LOG IN", text(screen, R.id.btnLogout));
        screen.findViewById(R.id.changePwdBtn).performClick();
        // As a guest, the change-password button sends the user to the login screen instead of
        // opening the dialog.
        assertEquals(LoginNewActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        screen.findViewById(R.id.btnLogout).performClick();
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        // Logging in from this screen uses request code 110.
        assertEquals(110, login.requestCode);

        signIn(ADA, "1234");
        // The sign-in happens first so that, when result 111 arrives, the screen finds a user and
        // relabels the button.
        shadow.receiveResult(login.intent, 111, new Intent());
        assertEquals("Log out", text(screen, R.id.btnLogout));
        // The screen passes the 111 it received back as its own result and finishes.
        assertEquals(111, shadow.getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenAboutPagesRateAndBack() throws Exception {
        TestSupport.server();
        SettingsScreenNew screen = Robolectric.buildActivity(SettingsScreenNew.class).setup().get();
        screen.findViewById(R.id.mBtnAbout).performClick();
        assertEquals("Version 1.0", text(screen, R.id.txt_version));
        WebView web = screen.findViewById(R.id.webview);
        int[] links = {R.id.txt_terms, R.id.txt_privacy, R.id.layout_help_support};
        String[] urls = {"https://portal.example/terms-and-conditions/", "https://portal.example/privacy-policy/", "http://portal.example/help"};
        for (int i = 0; i < links.length; i++) {
            screen.findViewById(links[i]).performClick();
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
            assertTrue(shown(screen, R.id.webview) && shown(screen, R.id.progressLay) && !shown(screen, R.id.terms_privacy));
            // Progress below 100 keeps the overlay and shows the percentage, so 40 shows as "40%".
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
            assertEquals("40%", text(screen, R.id.progress_txt));
            // At 100 the progress overlay is hidden.
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            assertFalse(shown(screen, R.id.progressLay));
            screen.findViewById(R.id.back).performClick();
            assertTrue(!shown(screen, R.id.webview) && shown(screen, R.id.terms_privacy));
        }

        screen.findViewById(R.id.rateButton).performClick();
        Intent rate = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.evrorex.bibliotheca", rate.getDataString());
        // Leaving by back sets the result code to 112.
        screen.onBackPressed();
        assertEquals(112, shadowOf(screen).getResultCode());

        // With a couponCode extra, back starts SplashActivity and finishes instead.
        SettingsScreenNew coupon = Robolectric.buildActivity(SettingsScreenNew.class,
                new Intent().putExtra("couponCode", "X")).setup().get();
        coupon.onBackPressed();
        assertEquals(SplashActivity.class.getName(), started(coupon));
        assertTrue(coupon.isFinishing());
    }

    @Test
    public void screenLocationSwitchAsksPermissionThenLocationSettings() throws Exception {
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        // Location is off in the system, so after permission is granted the screen should open the
        // location settings.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        SettingsScreenNew screen = Robolectric.buildActivity(SettingsScreenNew.class).setup().get();
        screen.findViewById(R.id.locationtext).performClick();
        assertTrue(shown(screen, R.id.swicthlayout) && !shown(screen, R.id.settingview));

        ((SwitchCompat) screen.findViewById(R.id.switch_compat)).setChecked(true);
        // Checking the switch asks for location permission with request code 0.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        // Granting in the shadow before the result is delivered makes later permission checks
        // agree with the result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(0, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Draining the looper lets work posted after the permission result run before the started
        // intent is read.
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The location settings screen is started for result with request code 1.
        assertEquals(1, settings.requestCode);

        // Coming back from location settings sets result 112 and saves location_enabled as true.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(112, shadowOf(screen).getResultCode());
        assertTrue(AppPreferences.getInstance(app).getBoolean("location_enabled", false));
    }

    static Fragment homeSettingsTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(2).select();
        // Selecting a tab commits its fragment through the looper, so it is drained before the
        // fragment is looked up.
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    @Test
    public void homeSettingsTabShowsLibraryChangesPasswordAndLogsOut() throws Exception {
        StubServer server = TestSupport.server();
        signIn(ADA, "1234");
        Fragment tab = homeSettingsTab();
        Activity home = tab.getActivity();
        assertEquals("Library: Riverside Public Library", text(home, R.id.lib_name));
        assertEquals("Card number: " + ADA, text(home, R.id.lib_barcode));
        home.findViewById(R.id.mLinearAcc).performClick();
        assertTrue(shown(home, R.id.account_layout) && shown(home, R.id.back));
        assertEquals("ada@riverside.example", text(home, R.id.txtProfile1));

        home.findViewById(R.id.changePwdBtn).performClick();
        assertEquals(string(R.string.successfully_updated), changePassword("1234", "wxyz", "wxyz"));
        assertEquals("wxyz", server.user(ADA).get("pin").getAsString());

        home.findViewById(R.id.btnLogout).performClick();
        assertTrue(home.isFinishing());
        // Logging out from the tab finishes HomeActivity and starts LoginNewActivity.
        assertEquals(LoginNewActivity.class.getName(), started(home));
        // The sign-out may complete after the activity finishes, so it is awaited rather than
        // checked once.
        TestSupport.await("logout", SettingsTest::signedOut);
    }

    @Test
    public void homeSettingsTabPagesBackAndLocationScreen() throws Exception {
        TestSupport.server();
        Fragment tab = homeSettingsTab();
        Activity home = tab.getActivity();
        assertEquals("LOG IN", text(home, R.id.btnLogout));
        WebView web = home.findViewById(R.id.webview);
        // The first three links end with the device's current language code.
        String lang = java.util.Locale.getDefault().getLanguage();
        int[] links = {R.id.txt_terms, R.id.txt_privacy, R.id.layout_help_support, R.id.layout_open_source};
        String[] urls = {"https://library.example/terms-and-conditions/" + lang, "https://library.example/privacy-policy/" + lang,
                "https://library.example/help/" + lang, "file:///android_asset/OpenSourceLicenses.html"};
        for (int i = 0; i < links.length; i++) {
            home.findViewById(links[i]).performClick();
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
            assertTrue(shown(home, R.id.webview) && shown(home, R.id.progressLay) && !shown(home, R.id.settingview));
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            assertFalse(shown(home, R.id.progressLay));
            // Even indexes leave through the back view, odd ones through a back key sent to the
            // fragment's view, so both ways out are tested; the key returns true when the tab
            // consumes it.
            if (i % 2 == 0) {
                home.findViewById(R.id.back).performClick();
            } else {
                assertTrue(tab.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
            }
            assertTrue(!shown(home, R.id.webview) && shown(home, R.id.settingview));
            assertEquals("Settings", text(home, R.id.mTxtLabel));
        }
        // With no page open the tab does not consume the back key and returns false.
        assertFalse(tab.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

        home.findViewById(R.id.locationButton).performClick();
        Intent location = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), location.getComponent().getClassName());
        // Result 118 is delivered from SettingsActivity after the location button opens it for
        // result.
        shadowOf(home).receiveResult(location, 118, new Intent());

        home.findViewById(R.id.changePwdBtn).performClick();
        Intent login = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(LoginNewActivity.class.getName(), login.getComponent().getClassName());
        signIn(ADA, "1234");
        // As on the settings screen, result 111 after a sign-in turns the guest button into "Log
        // out"; idle lets that update run.
        shadowOf(home).receiveResult(login, 111, new Intent());
        idle();
        assertEquals("Log out", text(home, R.id.btnLogout));
    }

    @Test
    public void passwordChecksAndServerAnswers() throws Exception {
        StubServer server = TestSupport.server();
        signIn(ADA, "1234");
        Activity home = homeSettingsTab().getActivity();
        home.findViewById(R.id.changePwdBtn).performClick();
        assertEquals(string(R.string.please_fill_all_the_feilds), changePassword("1234", "", ""));
        assertEquals(string(R.string.password_match), changePassword("1234", "abcd", "abce"));
        assertEquals("New password should be start with letter", changePassword("1234", "1abc", "1abc"));
        assertEquals(string(R.string.password_should_be), changePassword("1234", "abc", "abc"));
        assertEquals(string(R.string.old_password_is_wrong), changePassword("9999", "abcd", "abcd"));
        // Only one of the five attempts reached the server; the other four were refused before any
        // request was sent.
        assertEquals(1, server.requests("bibli_change_password").size());

        // The stand-in always reaches the library system, so "-2" comes from a server of the test.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", ex -> {
            byte[] body = "{\"response\":\"-2\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        failing.start();
        // The base URL now points at the local server, which answers every path with response
        // "-2".
        System.setProperty(StubServer.PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        try {
            assertEquals(string(R.string.connection_failed), changePassword("1234", "abcd", "abcd"));
            // With the server stopped, the next attempt gets no answer at all.
            failing.stop(0);
            // No answer at all is a failed connection too.
            assertEquals(string(R.string.connection_failed), changePassword("1234", "abcd", "abcd"));
        } finally {
            // In finally, so the stub server is used again even if an assertion fails.
            TestSupport.server();
        }
        // None of the failed attempts changed the stored pin.
        assertEquals("1234", server.user(ADA).get("pin").getAsString());
    }

    @Test
    public void settingsActivityShowsAccountAndToolbarBackCloses() throws Exception {
        TestSupport.server();
        signIn(ADA, "1234");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Draining the looper lets the account details fill in before their texts are read.
        idle();
        assertEquals("Name: Ada Lovelace", text(settings, R.id.my_account_name));
        assertEquals("E-mail: ada@riverside.example", text(settings, R.id.my_account_email));
        assertEquals("Library: Riverside Public Library", text(settings, R.id.my_account_library));
        assertEquals("Card: " + ADA, text(settings, R.id.my_account_card));
        // The date picker opens at the date picked last.
        AppUtils.dateSetListener.onDateSet(null, 1990, 4, 12);
        settings.showDatePickerDialog();
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(1990, picker.getYear());
        assertEquals(4, picker.getMonth());
        // The toolbar's home button finishes the activity with result 118.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        assertEquals(118, shadowOf(settings).getResultCode());
    }

    /** Opens SettingsActivity with the given saved ids, changes them to idsOnLeave and goes back. */
    static SettingsActivity leave(Intent intent, String ids, String idsOnLeave) {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // The ids are saved before the activity is built, so the activity reads them when it
        // opens.
        prefs.putString("mag_orderid", ids);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The ids are changed only after the activity has opened, so leaving compares the value it
        // read with this one.
        prefs.putString("mag_orderid", idsOnLeave);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        return settings;
    }

    static int leaveCode(String ids, String idsOnLeave) {
        return shadowOf(leave(new Intent(), ids, idsOnLeave)).getResultCode();
    }

    @Test
    public void finishWithResultCodes() {
        TestSupport.server();
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        SettingsActivity restart = leave(new Intent().putExtra("hasToStartPreviousActivity", true), "1,2", "1,2");
        // With hasToStartPreviousActivity, leaving starts SplashActivity and sets no result, so
        // the code stays RESULT_CANCELED.
        assertEquals(SplashActivity.class.getName(), started(restart));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(restart).getResultCode());

        assertEquals(118, leaveCode("1,2,3,4", "1,2"));
        assertEquals("1,2,3,4", prefs.getString("mag_orderid"));
        // The same number of ids with one changed gives 115, and unchanged ids give 1.
        assertEquals(115, leaveCode("1,2,3,4", "1,2,3,5"));
        assertEquals(1, leaveCode("1,2,3,4", "1,2,3,4"));
        // With login set to 1, a changed id gives 2 instead of 115.
        prefs.putInt("login", 1);
        assertEquals(2, leaveCode("1,2,3,4", "1,2,3,5"));
        // Once fblogout is also set to 2, the same change gives 1.
        prefs.putInt("fblogout", 2);
        assertEquals(1, leaveCode("1,2,3,4", "1,2,3,5"));
    }
}
