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
    public static void scrolled(RecyclerView list) throws Exception {
        Method dispatch = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        dispatch.setAccessible(true);
        dispatch.invoke(list, 0, 0);
    }

    /**
     * With the server held, shows the first page of the list once it is answered, takes it to its
     * end and scrolls there again while the next page is still being asked for.
     */
    public static void scrollTwiceWhileAPageLoads(StubServer server, String path, RecyclerView list, int last) throws Exception {
        while (server.requests(path).isEmpty()) {
            Thread.sleep(10);
        }
        synchronized (server) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            list.scrollToPosition(last);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            scrolled(list);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The categories as the start-up sync stores them. */
    public static void storeCategories() throws Exception {
        new DatabaseHelper(RuntimeEnvironment.getApplication()).saveCategories(ApiServiceFactory.biblimetaService()
                .getSyncData(new HashMap<String, String>()).execute().body().getCategories());
    }
}
