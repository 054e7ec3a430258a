/*
 * Drives LoginNewActivity against the StubServer by typing a card number and PIN and tapping the
 * login button. The first test checks a fresh sign-in: Home is started, result code 111 is set,
 * and the user, library card, preferences, auth token and favourites are stored. The second test
 * checks empty-field errors and a refused PIN, then how the screen finishes when Home started it
 * for a result, with and without Home still beneath it.
 */
package com.evrorex.bibliotheca;

import android.content.ComponentName;
import android.widget.EditText;

import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.LibUser;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.stubserver.StubServer;
import com.evrorex.bibliotheca.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginNewActivity login;

    /**
     * Fills both fields and taps login. The outcome can arrive later, so callers wait on
     * isFinishing or on a toast.
     */
    private void signIn(String card, String pin) {
        ((EditText) login.findViewById(R.id.login_card_number)).setText(card);
        ((EditText) login.findViewById(R.id.login_pin)).setText(pin);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void cardAndPinSignInAndOpenHome() throws Exception {
        TestSupport.server();
        login = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        signIn("21000100002", "5678");
        TestSupport.await("sign-in", () -> login.isFinishing());

        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(111, shadowOf(login).getResultCode());
        DatabaseHelper db = new DatabaseHelper(login);
        UserDetails user = db.getUserDetails();
        // The server's answer is stored locally: the user and store ids, the card under its lib
        // user id, the library id, an auth token carrying the user id, the isNewUser flag "1", and
        // the favourites.
        assertEquals("5002", user.getUserID());
        assertEquals("5", user.getStoreID());
        LibUser card = db.getLibUser("R-0002");
        assertEquals("21000100002", card.barCode);
        assertEquals("Riverside Public Library", card.libName);
        AppPreferences prefs = AppPreferences.getInstance(login);
        assertEquals("101", prefs.getLibraryId());
        assertEquals("R-0002", prefs.getLibUserId());
        assertTrue(prefs.getAuthToken(login).startsWith("tk-5002-"));
        assertEquals("1", prefs.getString("isNewUser"));
        assertEquals("1010", db.getFavourites("", "mag_lang='All'").get(0).getMagId());
    }

    @Test
    public void refusalsStayAndSignInForAResultReturns() throws Exception {
        StubServer server = TestSupport.server();
        login = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        // Makes the screen look as though Home started it for a result and is still underneath it.
        shadowOf(login).setCallingActivity(new ComponentName(login, HomeActivity.class));
        shadowOf(login).setIsTaskRoot(false);

        signIn("21000100001", "");
        assertEquals(login.getString(R.string.login_new_pin_empty), ((EditText) login.findViewById(R.id.login_pin)).getError());
        signIn("", "1234");
        assertEquals(login.getString(R.string.login_new_card_empty), ((EditText) login.findViewById(R.id.login_card_number)).getError());
        // An empty PIN or an empty card number sets an error on that field and sends no
        // bibli_login request.
        assertTrue(server.requests("bibli_login").isEmpty());

        // A wrong PIN shows the server's message in a toast, keeps the screen open and stores no
        // user.
        signIn("21000100001", "9999");
        TestSupport.await("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("The PIN does not match this library card.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals("", new DatabaseHelper(login).getUserDetails().getUserID());

        signIn("21000100001", "1234");
        TestSupport.await("sign-in", () -> login.isFinishing());
        assertEquals(111, shadowOf(login).getResultCode());
        // Started for a result with Home beneath, the screen finishes with code 111 and starts
        // nothing.
        assertNull(shadowOf(login).getNextStartedActivity());

        // After a logout Home has finished, so nothing is left under the login screen: it goes on to Home.
        login = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        // Only the calling activity is set this time, and the screen starts Home itself after
        // sign-in.
        shadowOf(login).setCallingActivity(new ComponentName(login, HomeActivity.class));
        signIn("21000100002", "5678");
        TestSupport.await("sign-in", () -> login.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
