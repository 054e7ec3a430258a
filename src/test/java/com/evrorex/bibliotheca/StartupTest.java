package com.evrorex.bibliotheca;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.stubserver.StubServer;
import com.evrorex.bibliotheca.task.UpdateMagazineService;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.EvrorexApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * primary is the storage folder the app is expected to pick on the device's own external
     * storage; several tests compare the user_storage preference against it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Evrorex";
    private SplashActivity splash;

    /** A device whose second storage volume (an SD card) is this folder. */
    static File sdCard;

    /**
     * Makes getExternalFilesDirs return two volumes, the usual app folder first and sdCard second,
     * so the app sees a removable card.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowSdCard extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // sdCard is read on each call, so the second entry is null unless the test has already
            // set it.
            return new File[]{getExternalFilesDir(type), sdCard};
        }
    }

    /** Starts the app from its launcher screen, grants storage when asked, and returns the screen it opens. */
    private Intent startApp() throws Exception {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-element array lets the polling lambda keep the intent it found across calls.
        final Intent[] next = new Intent[1];
        TestSupport.await("the screen after the splash", () -> {
            // Once the permission is granted, checkSelfPermission reports it as granted, so the
            // grant and the result callback run only once.
            if (shadowOf(splash).getLastRequestedPermission() != null
                    && app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                splash.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            Intent started = shadowOf(splash).getNextStartedActivity();
            // A poll that finds nothing keeps the earlier intent; an intent without a component
            // does not count as a screen.
            next[0] = started != null && started.getComponent() != null ? started : next[0];
            return next[0] != null;
        });
        return next[0];
    }

    /**
     * Creates any missing folders and writes 40000 zero bytes, so each test file has content.
     */
    private static File file(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[40000]);
        out.close();
        return file;
    }

    @Test
    public void freshInstallSignsUpThenLaterStartUpdates() throws Exception {
        StubServer server = TestSupport.server();
        // JobIntentService keeps its job enqueuer (with an earlier test's JobScheduler) in a static map.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private to the library, so it is reached by reflection and emptied before
        // the app enqueues work in this test.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // Files in the two temporary image folders; the first start is expected to delete them.
        File tempImage = file(primary + "/.EvrorexImages/cover.png");
        File tempClip = file(primary + "/.EvrorexShare/.ClippingImages/clip.png");

        Intent next = startApp();
        // A fresh install with no signed-in user ends on the login screen.
        assertEquals(LoginNewActivity.class.getName(), next.getComponent().getClassName());
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals("4", db.getUserDetails().getStoreID());
        assertEquals("US", db.getUserDetails().getCountry_Code());
        assertFalse(db.getCategories("1").isEmpty());
        assertFalse(AppPreferences.getInstance(app).getBoolean("APP_FIRST_TIME"));
        assertNotNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(primary, AppPreferences.getInstance(app).getString("user_storage"));
        assertEquals(primary, EvrorexApp.storagePath);
        assertEquals(2, app.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
        // The removal may still be running after the login screen is started, so it is awaited
        // instead of asserted.
        TestSupport.await("temp folders removed", () -> !tempImage.exists() && !tempClip.exists());

        TestSupport.signIn("21000100001", "1234");
        // After sign-in the same start goes to HomeActivity; across both starts the server must
        // have seen exactly one sync_data request.
        next = startApp();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, server.requests("sync_data").size());
        assertEquals(3, db.getFavourites("", "mag_lang='All'").size());
        // 1001 is the job id the start is expected to schedule.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1001));
        // The categories are emptied, then the service's protected onHandleWork is called directly
        // with an empty intent; categories present afterwards show that the service stored them
        // again.
        db.saveCategories(new ArrayList<>());
        Method work = UpdateMagazineService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(UpdateMagazineService.class), new Intent());
        assertFalse(db.getCategories("1").isEmpty());
    }

    @Test
    public void expiredReferralSignsOut() throws Exception {
        TestSupport.server();
        AppPreferences prefs = AppPreferences.getInstance(app);
        // Both flags are set to false, the value the first test shows a completed first start
        // leaves for APP_FIRST_TIME, so this start does not take the fresh-install path.
        prefs.putBoolean("APP_FIRST_TIME", false);
        prefs.putBoolean("db", false);
        // Stored in milliseconds: read as seconds and written back so.
        prefs.putLong("smartzone_valdity", 1500000000000L);
        app.getSharedPreferences("referral", Context.MODE_PRIVATE).edit().putString("referrer", "utm=tcs&mode=splogin").commit();
        TestSupport.signIn("21000100001", "1234");
        DatabaseHelper db = new DatabaseHelper(app);

        startApp();
        // 1500000000000 read as seconds and written back as milliseconds becomes 1500000000000 /
        // 1000 = 1500000000.
        assertEquals(1500000000L, prefs.getLong("smartzone_valdity"));
        // Sign-out is complete when both the stored user id and the library id are empty.
        TestSupport.await("signed out", () -> db.getUserDetails().getUserID().isEmpty() && prefs.getLibraryId().isEmpty());
    }

    @Test
    public void aStoredFolderThatCannotBeRenamedStaysStored() throws Exception {
        TestSupport.server();
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.putBoolean("APP_FIRST_TIME", false);
        prefs.putBoolean("db", false);
        // The folder under its old name, with a .Evrorex beside it already.
        String old = new File(new File(primary).getParent(), "Evrorex").getPath();
        file(old + "/Library/page1.pdf");
        file(primary + "/Library/page2.pdf");
        // Because .Evrorex already exists, renaming old onto it cannot succeed, and the preference
        // must still name old.
        prefs.putString("user_storage", old);

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waiting for the AsyncTask pool to go idle, then idling the looper once more, lets any
        // result posted back to the main thread run before the assertion.
        TestSupport.await("the storage check", () -> shadowOf(splash).getLastRequestedPermission() != null
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(old, prefs.getString("user_storage"));
    }

    @Test
    @Config(shadows = ShadowSdCard.class)
    public void sdCardWithSpaceOffersTheMove() throws Exception {
        TestSupport.server();
        // The card folder is placed under the app's data parent so the test can create it.
        sdCard = new File(app.getFilesDir().getParentFile(), "sdcard/Android/data/" + app.getPackageName() + "/files");
        sdCard.mkdirs();
        // 800000 of 1000000 blocks are marked free and available, so the card reports room for the
        // two 40000-byte pages.
        ShadowStatFs.registerStats(sdCard, 1000000, 800000, 800000);
        File edition = file(primary + "/Library/1001/1001/1001001/page1.pdf");
        file(primary + "/Library/1001/1001/1001001/page2.pdf");
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.putBoolean("APP_FIRST_TIME", false);
        prefs.putBoolean("db", false);
        prefs.putString("user_storage", primary);
        // Granting storage beforehand means the splash never asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The positive button of the first AlertDialog accepts the move.
        TestSupport.await("the move dialog", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.await("the progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog is kept in a local because a later dialog may replace it as the
        // latest.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        String moved = sdCard.getAbsolutePath() + "/.Evrorex";
        TestSupport.await("the move", () -> moved.equals(prefs.getString("user_storage")));
        // After the move the progress stands at 100 and the dialog is closed.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // The page is moved, not copied: it is gone from primary and present under the card's
        // .Evrorex.
        assertFalse(edition.exists());
        assertTrue(new File(moved + "/Library/1001/1001/1001001/page1.pdf").isFile());
        assertEquals(moved, EvrorexApp.storagePath);
        // The splash finishing shows it continued to the next screen after the move.
        TestSupport.await("the next screen", () -> splash.isFinishing());
    }
}
