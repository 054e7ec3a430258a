/*
 * Robolectric tests for the data layer: the user row in the database, background tasks for related
 * magazines, popular keywords, user sync and issue prices, and how API URLs are built. Most tests
 * begin with firstRun(), which launches the splash screen against the test server and waits until
 * start-up data is stored. Task results come back through a Listener fragment attached to a
 * throwaway activity; await() polls its done flag and resets it. This lets one listener serve
 * several tasks in turn.
 */
package com.evrorex.bibliotheca;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.fragment.BrowseFragment;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.CheckSyncResponse;
import com.evrorex.bibliotheca.models.GetPriceFromIdentifier;
import com.evrorex.bibliotheca.models.GetPriceResult;
import com.evrorex.bibliotheca.models.IssueDetailsHolder;
import com.evrorex.bibliotheca.models.Magazines;
import com.evrorex.bibliotheca.models.SingleIssuePrice;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.search.model.PopularKeywords;
import com.evrorex.bibliotheca.stubserver.StubServer;
import com.evrorex.bibliotheca.task.IssuesLoadTask;
import com.evrorex.bibliotheca.task.LogoutTask;
import com.evrorex.bibliotheca.task.PopularKeywordsTask;
import com.evrorex.bibliotheca.task.PriceTask;
import com.evrorex.bibliotheca.task.RelatedMagazinesTask;
import com.evrorex.bibliotheca.task.UserSyncTask;
import com.evrorex.bibliotheca.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private DatabaseHelper db;

    /** Listens to the tasks the way their app screens do; each answer lands in result. */
    public static class Listener extends BrowseFragment implements RelatedMagazinesTask.MagazinesListener,
            IssuesLoadTask.Listener, PriceTask.PriceListener {
        /**
         * Holds the last answer of any task; done marks that a new one arrived since the last
         * await.
         */
        Object result;
        boolean done;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A null view lets the fragment attach without inflating a layout; it only needs to be
            // a live listener.
            return null;
        }

        void answer(Object value) {
            result = value;
            done = true;
        }

        @Override
        public void onKeywordsLoaded(List<PopularKeywords> keywords) {
            answer(keywords);
        }

        @Override
        public void onMagazinesLoaded(ArrayList<Magazines> magazines) {
            answer(magazines);
        }

        @Override
        public void onIssueDetailsLoaded(IssueDetailsHolder holder) {
            answer(holder);
        }

        @Override
        public void onPriceResult(GetPriceResult data) {
            answer(data);
        }
    }

    /** A fresh install: SplashActivity's first-run path writes the default user and syncs the start-up data. */
    private void firstRun() throws Exception {
        server = TestSupport.server();
        Robolectric.buildActivity(SplashActivity.class).setup();
        db = new DatabaseHelper(app);
        // Live notifications are among the start-up data, so the wait ends once they are stored.
        TestSupport.await("start-up data", () -> !db.getLiveNotifications().isEmpty());
    }

    private Listener listener() {
        Listener listener = new Listener();
        // commitNow attaches the fragment synchronously, so it is added before any task can report
        // to it.
        Robolectric.buildActivity(FragmentActivity.class).setup().get()
                .getSupportFragmentManager().beginTransaction().add(listener, "listener").commitNow();
        return listener;
    }

    private static Object await(final Listener listener) throws Exception {
        TestSupport.await("task result", () -> listener.done);
        // Clearing the flag lets the same listener wait for a second task, as in the keywords
        // test.
        listener.done = false;
        return listener.result;
    }

    @Test
    public void userRowKeepsFirstRunDefaultsAndLogoutBlanksIt() throws Exception {
        firstRun();
        UserDetails user = db.getUserDetails();
        // First-run defaults: empty user id, store "4", country "US", age rating "8".
        assertEquals(Arrays.asList("", "4", "US", "8"),
                Arrays.asList(user.getUserID(), user.getStoreID(), user.getCountry_Code(), user.getAgeRating()));

        TestSupport.signIn("21000100001", "1234");
        assertEquals("5001", db.getUserDetails().getUserID());
        new LogoutTask(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The task blanks the row first, then clears the library preferences.
        TestSupport.await("logout", () -> AppPreferences.getInstance(app).getLibUserId().isEmpty());
        // The row is checked only after the preferences are clear, because the task blanks the row
        // first.
        assertBlanked();

        TestSupport.signIn("21000100001", "1234");
        SettingsScreenNew settings = Robolectric.buildActivity(SettingsScreenNew.class).setup().get();
        settings.findViewById(R.id.btnLogout).performClick();
        TestSupport.await("login screen", settings::isFinishing);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginNewActivity.class.getName(), next.getComponent().getClassName());
        assertBlanked();
        // After logout the settings button reads the login label, upper-cased with the English
        // locale.
        assertEquals(app.getString(R.string.login).toUpperCase(Locale.ENGLISH),
                ((TextView) settings.findViewById(R.id.btnLogout)).getText().toString());
    }

    /** The row stays, as a guest: its ids and name are blank, the store and age rating are kept. */
    private void assertBlanked() {
        UserDetails user = db.getUserDetails();
        // The kept age rating is "12", not the first-run "8", so it is the value the sign-in left.
        assertEquals(Arrays.asList("", "", "", "", "4", "US", "12"), Arrays.asList(user.getUserID(), user.getUuID(),
                user.getUsrFName(), user.getUsrEmail(), user.getStoreID(), user.getCountry_Code(), user.getAgeRating()));
    }

    @Test
    public void relatedMagazinesKeepWhatTheAgeRatingAllows() throws Exception {
        firstRun();
        Listener listener = listener();
        RelatedMagazinesTask task = new RelatedMagazinesTask();
        task.initialize(listener, app);
        task.setMagazineId("1007");
        task.execute("13");
        List<String> names = new ArrayList<>();
        for (Magazines magazine : (ArrayList<Magazines>) await(listener)) {
            names.add(magazine.getMn());
        }
        // The server sends Kitchen Table (rated 3) and Style Atelier (rated 12); the default user is rated 8.
        assertEquals(Arrays.asList("Kitchen Table"), names);
    }

    @Test
    public void popularKeywordsReportsNullForAnEmptyList() throws Exception {
        firstRun();
        Listener listener = listener();
        new PopularKeywordsTask(listener, "4").execute();
        // Store "4" gets keywords, and the first one is "interest rates".
        assertEquals("interest rates", ((List<PopularKeywords>) await(listener)).get(0).getKeyword());
        // Section 5 (the GB store) has no keywords: the server answers [] and the task reports null.
        new PopularKeywordsTask(listener, "5").execute();
        assertNull(await(listener));
    }

    private CheckSyncResponse sync(String token) throws Exception {
        // The token is written before the task runs, so the sync request uses it.
        AppPreferences.getInstance(app).setLibraryAccessToken(token);
        // One-element arrays let the anonymous listener write its results, since locals captured
        // by inner classes must be effectively final.
        final CheckSyncResponse[] answer = new CheckSyncResponse[1];
        final boolean[] done = new boolean[1];
        new UserSyncTask(app, new UserSyncTask.SyncResultListener() {
            @Override
            public void onSyncResult(CheckSyncResponse data, String normalToken) {
                answer[0] = data;
                done[0] = true;
            }
        }).execute();
        TestSupport.await("sync", () -> done[0]);
        return answer[0];
    }

    @Test
    public void userSyncStoresTheRefreshTokenAndClearsTheLibraryOnFailure() throws Exception {
        firstRun();
        TestSupport.signIn("21000200001", "2468");
        // A server-issued token for user 5003 gets status "Refresh".
        CheckSyncResponse refresh = sync(server.issueToken("5003", true));
        assertEquals("Refresh", refresh.getStatus());
        // The new user token is saved under MGZ_TKN in the "usersync" preferences file.
        assertEquals(refresh.getUser_token(), app.getSharedPreferences("usersync", Context.MODE_PRIVATE).getString("MGZ_TKN", ""));
        assertEquals("Hillcrest County Library", AppPreferences.getInstance(app).getLibraryName());

        // An empty token fails, and the failure clears the library user id and library name.
        assertEquals("Failure", sync("").getStatus());
        AppPreferences prefs = AppPreferences.getInstance(app);
        assertEquals(Arrays.asList("", ""), Arrays.asList(prefs.getLibUserId(), prefs.getLibraryName()));
    }

    @Test
    public void priceTaskPricesIssuesWithTheForexRate() throws Exception {
        firstRun();
        TestSupport.signIn("21000100002", "5678");
        Listener listener = listener();
        // Loads issue details for magazine 1001; the holder also carries the forex price used
        // below.
        new IssuesLoadTask(listener).execute("1001", "");
        IssueDetailsHolder holder = (IssueDetailsHolder) await(listener);
        GetPriceFromIdentifier batch = new GetPriceFromIdentifier();
        batch.setIssuesArrayList(new ArrayList<>(holder.getIssueList().subList(0, 3)));
        // The batch is the first three issues, with the end position matching its size.
        batch.setEndPosition(3);
        // Only the constructor is called here before the result is awaited.
        new PriceTask(listener, null, holder.getForexPrice(), batch);
        List<String> prices = new ArrayList<>();
        for (SingleIssuePrice price : ((GetPriceResult) await(listener)).getPriceArrayList()) {
            prices.add(price.getPrice());
        }
        // Ben's store is GB: 2.49 USD at 0.79; the second issue is free.
        assertEquals(Arrays.asList("£ 1.97", "", "£ 1.97"), prices);
    }

    @Test
    public void apiUrlKeepsTheWrittenUrlsUnlessAServerIsSet() {
        TestSupport.server();
        // The server's base URL lives in this system property; it is saved so it can be restored.
        String api = System.getProperty(StubServer.PROPERTY);
        try {
            // With the property cleared, services use the URLs written into the app.
            System.clearProperty(StubServer.PROPERTY);
            assertEquals("https://sls.example/maglists/prod/stores",
                    ApiServiceFactory.maglistsService().getStores().request().url().toString());
            assertEquals("https://magarticles.example/stores",
                    ApiServiceFactory.magArticlesBaseService().getStores().request().url().toString());
        } finally {
            // The property is restored in finally so the later asserts, and later tests, use the
            // server again even if an assert fails.
            System.setProperty(StubServer.PROPERTY, api);
        }
        // With the property set, its value is put in front of the written host, port and path.
        assertEquals(api + "community.example:8081/stores",
                ApiServiceFactory.communityService().getStores().request().url().toString());
        assertEquals(api + "magarticles.example/stores",
                ApiServiceFactory.magArticlesBaseService().getStores().request().url().toString());
    }
}
