package com.evrorex.bibliotheca;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.stubserver.StubServer;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test (the normal test run skips it by its name):
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dcard=... -Dpin=...]
 * Starts the server stand-in in-process and the app at its launcher screen under Robolectric, and
 * does the host's part: runs the main looper, answers the storage permission as a user who allows
 * it, follows each screen the app starts, signs in on the login screen with a stand-in card and
 * PIN, and prints each screen reached with the texts shown on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final PrintStream out = System.out;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        String card = System.getProperty("card", "21000100001"), pin = System.getProperty("pin", "1234");
        StubServer server = StubServer.start();
        out.println("Server stand-in at " + server.baseUrl());
        // The error output (stack traces the app prints and goes on, Android's resource warnings,
        // also those after the end) is kept apart from the screens.
        File errors = File.createTempFile("bibliotheca-start", ".err");
        System.setErr(new PrintStream(new FileOutputStream(errors), true));
        out.println("Error output goes to " + errors);
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int step = 0; screen != null && step < 6; step++) {
            screen = follow(screen, card, pin);
        }
        server.stop();
    }

    /** Shows one screen until it starts the next, which it launches and returns (null at the end). */
    private Activity follow(final Activity screen, String card, String pin) throws Exception {
        run(2000, () -> false);
        print(screen);
        final Intent[] next = new Intent[1];
        if (screen instanceof LoginNewActivity) {
            ((EditText) screen.findViewById(R.id.login_card_number)).setText(card);
            ((EditText) screen.findViewById(R.id.login_pin)).setText(pin);
            out.println("  > signs in with card " + card + " and PIN " + pin.replaceAll(".", "*"));
            screen.findViewById(R.id.login_button).performClick();
        }
        if (screen instanceof HomeActivity) {
            TabLayout tabs = screen.findViewById(R.id.home_tabs);
            for (int i = 1; i < tabs.getTabCount(); i++) {
                out.println("  > opens the tab " + tabs.getTabAt(i).getText());
                tabs.getTabAt(i).select();
                run(3000, () -> false);
                print(screen);
            }
            return null;
        }
        boolean found = run(20000, () -> {
            if (shadowOf(screen).getLastRequestedPermission() != null
                    && app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                out.println("  > is asked for the storage permission and allows it");
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            Intent started = shadowOf(screen).getNextStartedActivity();
            next[0] = started != null && started.getComponent() != null ? started : next[0];
            return next[0] != null;
        });
        if (!found) {
            out.println("  (no next screen)");
            print(screen);
            if (ShadowToast.getLatestToast() != null) {
                out.println("   message: " + ShadowToast.getTextOfLatestToast());
            }
            return null;
        }
        Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Runs the main looper (and its clock) until the condition holds or the time is up. */
    private static boolean run(long millis, Callable<Boolean> condition) throws Exception {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private void print(Activity screen) {
        String where = screen.getClass().getSimpleName();
        if (screen instanceof AppCompatActivity) {
            Fragment fragment = ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(R.id.home_container);
            where += fragment != null ? " / " + fragment.getClass().getSimpleName() : "";
        }
        out.println("== " + where);
        Set<String> texts = new LinkedHashSet<>();
        collect(screen.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            out.println("   " + text);
        }
    }

    private static void collect(View view, Set<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString().trim();
            if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                text = text.replaceAll(".", "*");
            }
            if (text.isEmpty() && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (!text.isEmpty()) {
                texts.add(text.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
