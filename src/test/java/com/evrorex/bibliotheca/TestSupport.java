package com.evrorex.bibliotheca;

import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** For every test: the server stand-in, and waiting for work that ends on the main thread. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The shared server with its data as shipped; sets bibliotheca.api to it. */
    public static StubServer server() {
        StubServer server = StubServer.shared();
        server.reset();
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most about 15 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Signs in through LoginNewActivity (card + PIN), which stores the user the way the app does. */
    public static void signIn(String card, String pin) throws Exception {
        final LoginNewActivity login = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_card_number)).setText(card);
        ((EditText) login.findViewById(R.id.login_pin)).setText(pin);
        login.findViewById(R.id.login_button).performClick();
        await("sign-in", () -> login.isFinishing());
    }

    /**
     * FileProvider keeps the roots it resolved in a static cache, but each test has its own data
     * folder: call before a test that hands out content:// URIs.
     */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The scroll event that a list gives where it stands, as at the end of a fling. */
    private static void scrolled(RecyclerView list) throws Exception {
        Method dispatch = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        dispatch.setAccessible(true);
        dispatch.invoke(list, 0, 0);
    }

    /**
     * Opens a screen while the server is held and lets only the first page of its list through;
     * then, with the server held again, shows that page and takes the list to its end twice while
     * the next page is still being asked for.
     */
    public static RecyclerView scrollTwiceWhileAPageLoads(StubServer server, String path, Callable<RecyclerView> open, int last) throws Exception {
        final RecyclerView list;
        synchronized (server) {
            list = open.call();
        }
        // The main looper is not run here, so the answer to the first page asks for nothing more.
        while (server.requests(path).isEmpty()) {
            Thread.sleep(10);
        }
        synchronized (server) {
            await("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            list.scrollToPosition(last);
            for (int i = 0; i < 2; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                scrolled(list);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return list;
    }

    /** The categories as the start-up sync stores them. */
    public static void storeCategories() throws Exception {
        new DatabaseHelper(RuntimeEnvironment.getApplication()).saveCategories(ApiServiceFactory.biblimetaService()
                .getSyncData(new HashMap<String, String>()).execute().body().getCategories());
    }
}
