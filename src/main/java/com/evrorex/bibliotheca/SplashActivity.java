/*
 * Runs the launch screen: in onCreate it loads the stored user, registers launcher shortcuts,
 * creates a notification channel, checks the referral login's expiry and counts app opens, and
 * onPostCreate then calls startAppFlow. That flow either takes the existing-install route (a
 * one-time table migration, then the magazine update service and task, or the storage permission
 * when offline) or the first-run route (needs network, saves default user details, runs
 * DataSyncTask). The storage steps choose between primary external storage and a second volume,
 * optionally moving files through PurchaseTask with progress reported to this activity's listener
 * callbacks. The preference "user_storage" and EvrorexApp's storage path are written together each
 * time the location changes. The storage branches end in finishSplashDelayed, which opens Home or
 * Login after three seconds.
 */
package com.evrorex.bibliotheca;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.flurry.android.FlurryAgent;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.search.SearchBibliActivity;
import com.evrorex.bibliotheca.task.UpdateMagazineService;
import com.evrorex.bibliotheca.task.DataSyncTask;
import com.evrorex.bibliotheca.task.LogoutTask;
import com.evrorex.bibliotheca.task.MagazineUpdateTask;
import com.evrorex.bibliotheca.task.SplashNavigator;
import com.evrorex.bibliotheca.task.PurchaseTask;
import com.evrorex.bibliotheca.utils.EvrorexApp;
import com.evrorex.bibliotheca.utils.AppConfig;
import com.evrorex.bibliotheca.utils.AnalyticsLogger;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;

import java.io.File;
import java.util.Arrays;

/**
 * The activity implements the three task listener interfaces, and each task is handed
 * SplashActivity.this so that its progress and results come back to this instance.
 */
@SuppressWarnings("deprecation")
public class SplashActivity extends Activity
        implements PurchaseTask.StorageMoveListener, DataSyncTask.DataSyncListener, MagazineUpdateTask.UpdateListener {

    /**
     * Set to this in onCreate, and used for the shortcut icons and for the preference reads in
     * showLoginMessage.
     */
    private Context appContext;
    /**
     * Logo view that onCreate makes visible only when AppUtils.shouldShowVodafoneLogo returns
     * true.
     */
    private ImageView vodafoneLogo;
    /**
     * Opened in initUser and passed to MagazineUpdateTask and DataSyncTask, so all of them share
     * this one helper.
     */
    private DatabaseHelper appDatabase;
    /**
     * Assigned only in initUser, before any sync runs; openNextScreen decides between Home and
     * Login from its user ID.
     */
    private UserDetails userDetails;

    /**
     * Shown when the first-run route finds no network; the retry button hides it again once the
     * network is available.
     */
    private LinearLayout noInternetLayout;
    private Button retryButton;

    /**
     * Created on first use by showProgressDialog and kept afterwards, so later moves reuse the
     * same dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Deletes three hidden folders under two roots on a background thread; being static, it holds
     * no reference to the activity.
     */
    private static class CleanupTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each name starts with "/" because it is appended to a path that already ends in "/".
         */
        private String[] folderNames = { "/.EvrorexImages", "/.EvrorexShare", "/.ClippingImages" };

        /**
         * Depth-first recursive delete: children are removed before their parent because
         * File.delete fails on a non-empty directory; the final delete also runs when the
         * directory is missing and then just returns false.
         */
        private void deleteFolder(File directory) {
            if (directory.exists() && directory.isDirectory()) {
                String[] children = directory.list();
                // File.list returns null on an I/O error, and the children loop is skipped in that
                // case.
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        File childFile = new File(directory, children[i]);
                        if (childFile.isDirectory()) {
                            deleteFolder(childFile);
                        } else {
                            childFile.delete();
                        }
                    }
                }
            }
            directory.delete();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each folder is removed both under ".Evrorex/.EvrorexShare" and directly under
            // ".Evrorex". java.io.File collapses the double slash that the leading "/" creates.
            for (int i = 0; i < folderNames.length; i++) {
                File dir = new File(
                        Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Evrorex/.EvrorexShare/" + folderNames[i]);
                deleteFolder(dir);
            }
            // Second root: the same three folder names directly under ".Evrorex".
            for (int i = 0; i < folderNames.length; i++) {
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Evrorex/" + folderNames[i]);
                deleteFolder(dir);
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        // requestWindowFeature has to come before setContentView; calling it afterwards makes
        // Android throw an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        setContentView(R.layout.activity_splash);
        appContext = this;
        // Opens the database and reads the user before anything else, because openNextScreen and
        // onUpdateFinished both rely on appDatabase.
        initUser();

        vodafoneLogo = (ImageView) findViewById(R.id.splash_vodafone_logo);
        noInternetLayout = (LinearLayout) findViewById(R.id.layout_try_internet_connection);
        retryButton = (Button) findViewById(R.id.try_internet_connection);

        // A retry re-checks the network and reruns the whole startAppFlow, including the folder
        // rename, the version store and the route choice.
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (AppUtils.isNetworkAvailable(SplashActivity.this)) {
                    noInternetLayout.setVisibility(View.GONE);
                    startAppFlow();
                } else {
                    noInternetLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        if (AppUtils.shouldShowVodafoneLogo(this)) {
            vodafoneLogo.setVisibility(View.VISIBLE);
        }

        int currentVersion = Build.VERSION.SDK_INT;
        // ShortcutManager exists only from API 25, so older devices get no dynamic shortcuts.
        if (currentVersion >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

            // HomeActivity receives the extra "fragment" set to "mycollections" and opens that
            // section.
            Intent myMagsIntent = new Intent(SplashActivity.this, HomeActivity.class);
            myMagsIntent.putExtra("fragment", "mycollections");
            myMagsIntent.setAction(Intent.ACTION_VIEW);

            // Shortcut IDs are "mycollection", "search" and "pdf"; setDynamicShortcuts replaces
            // the whole dynamic list on each launch, so a removed "Last read" entry disappears.
            ShortcutInfo myMagsShortcut = new ShortcutInfo.Builder(SplashActivity.this, "mycollection").setShortLabel("My CollectionsModel")
                    .setLongLabel("My CollectionsModel").setIcon(Icon.createWithResource(appContext, R.drawable.app_shortcut_mycollection))
                    .setIntent(myMagsIntent).build();

            Intent searchIntent = new Intent(SplashActivity.this, SearchBibliActivity.class);
            // setFlags replaces all flags and addFlags adds CLEAR_TOP, so the search intent
            // carries both NO_ANIMATION and CLEAR_TOP.
            searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            searchIntent.setAction(Intent.ACTION_VIEW);

            ShortcutInfo searchShortcut = new ShortcutInfo.Builder(SplashActivity.this, "search").setShortLabel("Search").setLongLabel("Search")
                    .setIcon(Icon.createWithResource(appContext, R.drawable.app_shortcut_search)).setIntent(searchIntent).build();

            // The third "Last read" shortcut is added only when a non-empty issue ID is stored
            // under "shortcut_issue_id"; its magazine ID, name and page come from the sibling
            // preferences.
            if (!AppPreferences.getInstance(SplashActivity.this).getString("shortcut_issue_id", "").isEmpty()) {
                String issueId = AppPreferences.getInstance(SplashActivity.this).getString("shortcut_issue_id");
                String magazineId = AppPreferences.getInstance(SplashActivity.this).getString("shortcut_mag_id");
                String magazineName = AppPreferences.getInstance(SplashActivity.this).getString("shortcut_mag_name");
                AppPreferences.getInstance(SplashActivity.this).getString("shortcut_issue_name");
                String pageNumber = AppPreferences.getInstance(SplashActivity.this).getString("shortcut_page_no");

                // IssueActivityNew gets the magazine ID, the issue ID, the page number as "pNo"
                // and "isPush" set to "1".
                Intent issueIntent = new Intent(SplashActivity.this, IssueActivityNew.class);
                issueIntent.putExtra("magazine_id", magazineId);
                issueIntent.putExtra("isPush", "1");
                issueIntent.putExtra("issueId", issueId);
                issueIntent.putExtra("pNo", pageNumber);
                issueIntent.setAction(Intent.ACTION_VIEW);

                ShortcutInfo magIssueShortcut = new ShortcutInfo.Builder(SplashActivity.this, "pdf").setShortLabel("Last read")
                        .setLongLabel("Last read (" + magazineName + ")").setIcon(Icon.createWithResource(appContext, R.drawable.app_shortcut_mag))
                        .setIntent(issueIntent).build();

                shortcutManager.setDynamicShortcuts(Arrays.asList(myMagsShortcut, searchShortcut, magIssueShortcut));
            } else {
                shortcutManager.setDynamicShortcuts(Arrays.asList(myMagsShortcut, searchShortcut));
            }
        }
        // Notification channels exist from API 26; the try block keeps a CleverTap failure from
        // stopping the launch.
        if (currentVersion >= Build.VERSION_CODES.O) {
            try {
                com.clevertap.android.sdk.CleverTapAPI.getDefaultInstance(this);
                com.clevertap.android.sdk.CleverTapAPI.createNotificationChannel(getApplicationContext(), "evrorex", "evrorex", "evrorex",
                        NotificationManager.IMPORTANCE_MAX, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs before startAppFlow because onPostCreate comes after onCreate, so an expired
        // referral login starts its LogoutTask first.
        checkReferralLogin();

        // Incremented on every onCreate, so recreating the activity (for example after a
        // configuration change) also adds one.
        AppPreferences.getInstance(SplashActivity.this).putInt("AppOpenCount",
                AppPreferences.getInstance(SplashActivity.this).getInt("AppOpenCount", 0) + 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ensure the progress dialog is cleaned up safely
        hideProgressDialog();
    }

    /**
     * startAppFlow runs here rather than in onCreate, so the views, appDatabase and the retry
     * listener are all set up before it starts.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        startAppFlow();
    }

    private void startAppFlow() {
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Appending "" turns a null ANDROID_ID into the text "null" instead of storing null.
        AppPreferences.getInstance(this).putString("androidid", android_id + "");
        String storagePath = AppPreferences.getInstance(this).getString("user_storage", "");
        // Only a stored path without ".Evrorex" in it is renamed. The folder moves to a sibling
        // named ".Evrorex", so "/storage/x/Evrorex" becomes "/storage/x/.Evrorex".
        if (storagePath != null && !storagePath.equals("") && !storagePath.contains(".Evrorex")) {
            renameStorageFolder(storagePath);
        }

        // The existing-install route runs when either flag is false; only when APP_FIRST_TIME and
        // APP_FIRST_TIME_V6 are both true does the first-run route run. Example: true and false
        // gives the update route.
        if (!AppPreferences.getInstance(this).getBoolean("APP_FIRST_TIME") || !AppPreferences.getInstance(this).getBoolean("APP_FIRST_TIME_V6")) {
            // migrateNewsTables sets "db" back to false, so the migration runs once per install
            // unless it throws partway.
            if (AppPreferences.getInstance(this).getBoolean("db"))
                migrateNewsTables();

            startMagazineUpdate();
        } else {
            // The first-run route needs the network; without it the retry layout is shown and
            // nothing else happens until the retry button is tapped.
            if (AppUtils.isNetworkAvailable(this)) {
                noInternetLayout.setVisibility(View.GONE);
                saveDefaults();
                startDataSync();
            } else {
                noInternetLayout.setVisibility(View.VISIBLE);
            }
        }

        // versionCode is stored as a string; if getPackageInfo throws, its stack trace is printed
        // and "versioncode" keeps its earlier value.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int version = pInfo.versionCode;
            AppPreferences.getInstance(this).putString("versioncode", version + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the shared DatabaseHelper, opens it if needed, and caches the user; the CleverTap
     * profile is updated only when a non-empty "clevertapID" preference exists.
     */
    public void initUser() {
        this.appDatabase = new DatabaseHelper(this);
        if (!appDatabase.getDatabase().isOpen()) {
            appDatabase.open();
        }
        userDetails = appDatabase.getUserDetails();

        if (!(AppPreferences.getInstance(this).getString("clevertapID", "")).equals("")) {
            AppUtils.updateCleverTapProfile(this, userDetails.getUserID());
        }
    }

    /**
     * Copies six tables from "magzterlive.db" into "evrorex.db" under new names by attaching the
     * old file. It then deletes the old file, drops six tables, and clears the "db" flag.
     */
    private void migrateNewsTables() {
        String oldDbPath = getDatabasePath("magzterlive.db").toString();

        SQLiteDatabase db = openOrCreateDatabase("evrorex.db", Context.MODE_PRIVATE, null);

        // The old file's path is inserted into the SQL text inside single quotes.
        db.execSQL("ATTACH DATABASE '" + oldDbPath + "' AS tempDb");

        // CREATE TABLE ... AS SELECT copies the rows and columns but not the primary keys,
        // constraints or indexes. IF NOT EXISTS lets a repeated run skip tables that were already
        // copied instead of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS main.news_category AS SELECT * FROM tempDb.category_table");
        db.execSQL("CREATE TABLE IF NOT EXISTS main.news_following AS SELECT * FROM tempDb.following_table");
        db.execSQL("CREATE TABLE IF NOT EXISTS main.news_language AS SELECT * FROM tempDb.language_table");
        db.execSQL("CREATE TABLE IF NOT EXISTS main.news_saved_articles AS SELECT * FROM tempDb.save_table");
        db.execSQL("CREATE TABLE IF NOT EXISTS main.news_live_source AS SELECT * FROM tempDb.live_source_table");
        db.execSQL("CREATE TABLE IF NOT EXISTS main.news_live_source_dynamodb AS SELECT * FROM tempDb.live_source_table_dynamodb");

        // Detaching first means this connection no longer holds the old file when deleteDatabase
        // removes it.
        db.execSQL("DETACH tempDb");

        deleteDatabase("magzterlive.db");

        // These drops run on evrorex.db, the main database of this connection, not on the detached
        // file.
        db.execSQL("DROP TABLE IF EXISTS book_cat");
        db.execSQL("DROP TABLE IF EXISTS pub_Book_Details");
        db.execSQL("DROP TABLE IF EXISTS gold_analytics_table");
        db.execSQL("DROP TABLE IF EXISTS publisher_magazine_table");
        db.execSQL("DROP TABLE IF EXISTS publisher_magazine_issues_table");
        db.execSQL("DROP TABLE IF EXISTS publisher_book_table");

        // The flag is cleared only after every statement succeeds; if one throws, "db" stays true
        // and the migration is tried again on the next launch.
        AppPreferences.getInstance(this).putBoolean("db", false);
        db.close();
    }

    /**
     * With network it queues UpdateMagazineService and starts MagazineUpdateTask; without network
     * it goes straight to the storage permission step.
     */
    private void startMagazineUpdate() {
        if (!isFinishing()) {
            if (AppUtils.isNetworkAvailable(this)) {
                Intent updateServiceIntent = new Intent(SplashActivity.this, UpdateMagazineService.class);
                UpdateMagazineService.enqueueWork(SplashActivity.this, updateServiceIntent);
                startMagazineDownload();
            } else {
                checkStoragePermission();
            }
        }
    }

    private void startMagazineDownload() {
        MagazineUpdateTask task = new MagazineUpdateTask();
        task.init(SplashActivity.this, appDatabase);
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in parallel, instead of
        // queueing it behind other AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Brackets one country log in a Flurry session. It reads the user details fresh from the
     * database rather than the cached userDetails field.
     */
    @Override
    public void onUpdateFinished() {
        if (!isFinishing()) {
            startMagazineUpdate();
            FlurryAgent.onStartSession(this, AppConfig.getFlurryApiKey());
            AnalyticsLogger logger = new AnalyticsLogger(this);
            logger.logCountry(appDatabase.getUserDetails().getCountry_Code());
            FlurryAgent.onEndSession(this);
        }
    }

    /**
     * Runs DataSyncTask on the thread pool; its results arrive through the listener methods
     * onDataSynced and showLoginMessage.
     */
    private void startDataSync() {
        DataSyncTask task = new DataSyncTask();
        task.init(SplashActivity.this, appDatabase);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes a default user row before the first sync. The age rating and age block come from the
     * "referral" preferences, falling back to "8" and "0".
     */
    private void saveDefaults() {
        SharedPreferences prefs = getSharedPreferences("referral", Context.MODE_PRIVATE);

        ContentValues values = new ContentValues();
        values.put("age_rating", prefs.getString("referrer_age_rating", "8"));
        values.put("age_block", prefs.getString("referrer_age_block", "0"));
        values.put("mag_lst_ad_dt", "1483747220");
        // Both update stamps are the current time in milliseconds, stored as strings.
        values.put("update_mag_banner_cat", System.currentTimeMillis() + "");
        values.put("update_magazines_for_category", System.currentTimeMillis() + "");
        values.put("store_id", "4");
        values.put("country_code", "US");

        AppPreferences.getInstance(this).putString("defaultStore", "US");

        appDatabase.saveUserDetails(values);

        // Clearing "db" here means a first-run install never runs migrateNewsTables later.
        AppPreferences.getInstance(this).putBoolean("db", false);
    }

    /**
     * Dialog shown to move files when we detect existing files on internal and an
     * SD card is available.
     */
    private void showMoveStorageDialog(final String from, final String to) {
        // "Yes" starts the move. "Skip" keeps the source folder as the storage path and continues
        // to the next screen.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(SplashActivity.this);
        builder.setMessage("You can now move all the downloaded magazines from phone memory to SD Card. Would you like to move them?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startMoveFiles(from, to);
            }
        });
        builder.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppPreferences.getInstance(SplashActivity.this).putString("user_storage", from);
                EvrorexApp.setStoragePath(from);
                dialog.cancel();
                finishSplashDelayed();
            }
        });

        // The builder is always prepared, but the dialog is shown only while the activity is not
        // finishing.
        if (!isFinishing()) {
            Dialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    private void startMoveFiles(String fromPath, String toPath) {
        // The dialog is shown before the task starts because onMoveProgress only updates a dialog
        // that is already showing.
        showProgressDialog();
        // Progress and result arrive via onMoveProgress, onMoveComplete and onMoveFailed
        new PurchaseTask(SplashActivity.this, fromPath, toPath);
    }

    /**
     * Built once with a maximum of 100, so a percent from onMoveProgress can be set directly; it
     * cannot be cancelled, which keeps it up until a move callback hides it.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(SplashActivity.this, R.style.Theme_PurchaseMessage);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(" ");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(100);
        }
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Safely hide/dismiss progress dialog.
     */
    private void hideProgressDialog() {
        // Only dismisses; the dialog object is kept, so a later showProgressDialog shows it again
        // without rebuilding it.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Starts SplashNavigator, queues the temp-folder cleanup, then opens the next screen after
     * 3000 ms. If a second delayed call runs after finish(), openNextScreen sees isFinishing and
     * does nothing.
     */
    private void finishSplashDelayed() {
        if (!isFinishing()) {
            SplashNavigator navigator = new SplashNavigator(this, true);
            navigator.start();

            cleanTempFolders();

            // The no-argument Handler is bound to the looper of the calling thread, which is the
            // main thread on these paths.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    openNextScreen();
                }
            }, 3000);
        }
    }

    private void checkStoragePermission() {
        if (!isFinishing()) {
            // Below API 23, permissions are granted at install, so the storage location is set up
            // directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                setupStorageLocation();
            } else {
                if (!isFinishing() && ContextCompat.checkSelfPermission(SplashActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Both branches send the same request with request code 0, which
                        // onRequestPermissionsResult handles.
                        ActivityCompat.requestPermissions(SplashActivity.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                    } else {
                        ActivityCompat.requestPermissions(SplashActivity.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                    }
                } else {
                    setupStorageLocation();
                }
            }
        }
    }

    /**
     * Null until the first denial. On the next denial it is reset to null without showing
     * anything, so the dialog appears on every other denial.
     */
    AlertDialog.Builder permissionDialogBuilder;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: {
                // grantResults can be empty when the request is interrupted, and that counts as a
                // denial here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupStorageLocation();
                } else {
                    if (permissionDialogBuilder == null) {
                        permissionDialogBuilder = new AlertDialog.Builder(SplashActivity.this, R.style.AppCompatAlertDialogStyle);
                        permissionDialogBuilder.setTitle("Permission Required");
                        permissionDialogBuilder.setMessage("To use this app allow Storage permission");
                        // "ALLOW" opens this package's app details settings in a new task with no
                        // history and no recents entry; "DENY" closes the splash.
                        permissionDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                i.setData(Uri.parse("package:" + getPackageName()));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(i);
                            }
                        });
                        permissionDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        if (!isFinishing()) {
                            permissionDialogBuilder.show();
                        }
                    } else {
                        permissionDialogBuilder = null;
                    }
                }
            }
        }
    }

    /**
     * Renames the stored folder to a sibling named ".Evrorex" in the background; startAppFlow does
     * not wait for it to finish.
     */
    private void renameStorageFolder(final String existingPath) {
        // On an exception or a failed rename an empty string is returned, and the stored path is
        // left unchanged.
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {
                try {
                    File file = new File(strings[0]);
                    // File.renameTo returns false, for example when the target already exists or
                    // lies on another filesystem, and that gives the empty result.
                    String path = file.getParent();
                    File newFile = new File(path, ".Evrorex");
                    if (file.renameTo(newFile)) {
                        return newFile.getAbsolutePath();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (s != null && !s.isEmpty()) {
                    AppPreferences.getInstance(SplashActivity.this).putString("user_storage", s);
                    EvrorexApp.setStoragePath(s);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, existingPath);
    }

    /**
     * Picks the storage folder. With no stored path, it uses the second volume when that is
     * removable (offering a move if the primary ".Evrorex" has content), otherwise primary
     * storage. With a stored path, it continues unless a removable volume with more than 1 GB free
     * is found.
     */
    private void setupStorageLocation() {
        if (!isFinishing()) {
            AppPreferences prefs = AppPreferences.getInstance(this);

            String path = prefs.getString("user_storage", "");

            if (path.isEmpty()) {
                StorageInfo info = findSecondaryStorage();
                if (info != null) {
                    String evrorexDir = info.getPath() + "/.Evrorex";
                    if (info.isRemovable()) {
                        // The move is offered only when the primary ".Evrorex" exists and its
                        // length is above zero.
                        String existingPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Evrorex";
                        File file = new File(existingPath);
                        if (file.exists() && file.length() > 0) {
                            showMoveStorageDialog(existingPath, evrorexDir);
                        } else {
                            prefs.putString("user_storage", evrorexDir);
                            EvrorexApp.setStoragePath(evrorexDir);
                            finishSplashDelayed();
                        }
                    } else {
                        String internal = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Evrorex";
                        prefs.putString("user_storage", internal);
                        EvrorexApp.setStoragePath(internal);
                        finishSplashDelayed();
                    }
                } else {
                    String internal = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Evrorex";
                    prefs.putString("user_storage", internal);
                    EvrorexApp.setStoragePath(internal);
                    finishSplashDelayed();
                }
            } else {
                StorageInfo info = findSecondaryStorage();
                if (info != null) {
                    String evrorexDir = info.getPath() + "/.Evrorex";
                    // Compared ignoring case: if the stored path already is the second volume's
                    // ".Evrorex", nothing changes.
                    if (evrorexDir.equalsIgnoreCase(path)) {
                        finishSplashDelayed();
                    } else if (info.isRemovable()) {

                        String freeSpaceStr = getFreeSpace(info.getPath());
                        boolean isSdCardLarge = false;
                        try {
                            // Parses formatSize output. Example: "3.45 GB" splits into "3.45" and
                            // "GB", and 3.45 > 1 is true; "850.5 MB" fails the unit test. Any
                            // parse exception leaves the result false.
                            isSdCardLarge = freeSpaceStr.split(" ")[1].equals("GB")
                                    && Double.parseDouble(freeSpaceStr.split(" ")[0]) > 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (isSdCardLarge) {
                            String newPath = info.getPath() + "/.Evrorex";
                            // The path is non-empty in this branch, so this reads the same stored
                            // value as path and the default is not used.
                            String oldPath = prefs.getString("user_storage",
                                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Evrorex");

                            File file = new File(oldPath);
                            if (file.exists() && file.length() > 0) {
                                showMoveStorageDialog(oldPath, newPath);
                            } else {
                                prefs.putString("user_storage", newPath);
                                EvrorexApp.setStoragePath(newPath);
                                finishSplashDelayed();
                            }
                        } else {
                            finishSplashDelayed();
                        }
                    } else if (!info.isRemovable()) {
                        // Shown when the second volume is not removable. Both the OK handler and
                        // the dismiss listener store findSecondaryStorage's path plus "/.Evrorex",
                        // evaluated at the time they run.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                        builder.setCancelable(true);
                        builder.setMessage("Since you've removed the SD Card, you will not be able to access the magazines downloaded to the SD Card");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String internal = findSecondaryStorage().getPath() + "/.Evrorex";
                                AppPreferences.getInstance(SplashActivity.this).putString("user_storage", internal);
                                EvrorexApp.setStoragePath(internal);
                                finishSplashDelayed();
                            }
                        });

                        if (!isFinishing()) {
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    String internal = findSecondaryStorage().getPath() + "/.Evrorex";
                                    AppPreferences.getInstance(SplashActivity.this).putString("user_storage", internal);
                                    EvrorexApp.setStoragePath(internal);
                                    finishSplashDelayed();
                                }
                            });
                        }
                    } else {
                        finishSplashDelayed();
                    }
                }
            }
        }
    }

    /**
     * Divides by 1024 up to three times and truncates to two decimals through the int cast.
     * Example: 5368709120 gives 5242880 KB, then 5120 MB, then 5.0 GB, so the result is "5.0 GB";
     * 3.456 GB gives "3.45 GB". Sizes under 1024 bytes keep their byte count with a " GB" suffix.
     */
    private String formatSize(long size) {
        String suffix = null;
        double value = size;

        if (value >= 1024) {
            suffix = " KB";
            value /= 1024;
            if (value >= 1024) {
                suffix = " MB";
                value /= 1024;
                if (value >= 1024) {
                    suffix = " GB";
                    value /= 1024;
                }
            }
        }

        double res = (double) (int) (value * 100) / 100;
        if (suffix != null)
            return res + suffix;

        return res + " GB";
    }

    /**
     * Available bytes are available blocks times block size, computed as a long. A path that is
     * not a directory gives formatSize(0), which is "0.0 GB".
     */
    private String getFreeSpace(String fromPath) {
        File path = null;
        if (new File(fromPath).isDirectory()) {
            path = new File(fromPath);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return formatSize(availableBlocks * blockSize);
        }
        return formatSize(0);
    }

    /**
     * Result of findSecondaryStorage: a root path and whether it counts as a removable second
     * volume.
     */
    private class StorageInfo {
        private String path;
        private boolean external;

        public String getPath() {
            return path;
        }

        public boolean isRemovable() {
            return external;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setRemovable(boolean external) {
            this.external = external;
        }
    }

    /**
     * Never returns null. From KitKat, getExternalFilesDirs lists one app-specific directory per
     * volume, with index 0 as primary. A non-null entry at index 1 becomes the removable path;
     * otherwise the primary storage root is used.
     */
    private StorageInfo findSecondaryStorage() {
        String path = "";
        boolean external = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] externalFilesDirs = getExternalFilesDirs(null);
            if (externalFilesDirs != null && externalFilesDirs.length > 1 && externalFilesDirs[1] != null) {
                path = externalFilesDirs[1].getAbsolutePath();
                external = true;
            } else {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                external = false;
            }
        } else {
            try {
                // Before KitKat the SECONDARY_STORAGE environment variable is used. When it is
                // unset, new File(null) throws a NullPointerException, and the catch falls back to
                // primary storage.
                String secondaryStorage = System.getenv("SECONDARY_STORAGE");
                File file = new File(secondaryStorage);
                if (file.canWrite()) {
                    path = file.getAbsolutePath();
                    external = true;
                } else {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    external = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                external = false;
            }
        }
        StorageInfo info = new StorageInfo();
        info.setPath(path);
        info.setRemovable(external);
        return info;
    }

    /**
     * Opens Home when the cached user has a non-empty ID, otherwise Login; finish() removes the
     * splash so Back does not return to it.
     */
    public void openNextScreen() {
        if (!isFinishing()) {
            if (userDetails != null && userDetails.getUserID() != null && !userDetails.getUserID().isEmpty()) {
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(SplashActivity.this, LoginNewActivity.class);
                startActivity(intent);
            }
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            finish();
        }
    }

    private void checkReferralLogin() {

        // Normalises the stored validity to seconds: a value with more than 12 digits is treated
        // as milliseconds and written back. Example: 4000000000000 (13 digits) becomes 4000000000.
        long validity = AppPreferences.getInstance(SplashActivity.this).getLong("smartzone_valdity");

        String validStr = String.valueOf(validity);

        long currentTimeStamep = System.currentTimeMillis();

        currentTimeStamep /= 1000;

        if (validStr.length() > 12) {
            validity /= 1000;
            AppPreferences.getInstance(SplashActivity.this).putLong("smartzone_valdity", validity);
        }

        SharedPreferences preferences = getSharedPreferences("referral", Context.MODE_PRIVATE);

        String referrer = preferences.getString("referrer", "");

        // Logout runs only when the referrer contains both "tcs" and "splogin" and the current
        // time in seconds is past the validity.
        if (referrer.contains("tcs") && referrer.contains("splogin")) {
            if (currentTimeStamep > validity) {
                LogoutTask logoutTask = new LogoutTask(SplashActivity.this);
                logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onMoveProgress(String from, int percent) {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage("Moving files of " + from);
                progressDialog.setProgress(percent);
            }
        }
    }

    @Override
    public void onMoveComplete(String newStoragePath) {
        if (!isFinishing()) {
            hideProgressDialog();

            AppPreferences.getInstance(this).putString("user_storage", newStoragePath);
            EvrorexApp.setStoragePath(newStoragePath);

            finishSplashDelayed();
        }
    }

    @Override
    public void onMoveFailed() {
        if (!isFinishing()) {
            hideProgressDialog();
            showInsufficientSpaceDialog();

        }
    }

    /**
     * Both the OK button and the dismiss listener continue to the next screen; the isFinishing
     * check is done by the caller onMoveFailed.
     */
    private void showInsufficientSpaceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Oops! You don't have sufficient free space on your to move all the magazines");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finishSplashDelayed();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finishSplashDelayed();
            }
        });
    }

    /**
     * The OK button continues to checkStoragePermission, so the storage step waits until the user
     * acknowledges the message.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                checkStoragePermission();
            }
        });

        if (!isFinishing()) {
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onDataSynced(String[] messages) {
        if (!isFinishing()) {
        }
    }

    @Override
    public void showLoginMessage() {
        if (!isFinishing()) {
            String message = AppPreferences.getInstance(appContext).getString("splogin_message", "");
            String title = AppPreferences.getInstance(appContext).getString("splogin_title", "");
            if (title != null && !title.isEmpty() && message != null && !message.isEmpty()) {
                showMessageDialog(title, message);
                AppPreferences.getInstance(appContext).putString("splogin_message", "");
                AppPreferences.getInstance(appContext).putString("splogin_title", "");
            } else {
                checkStoragePermission();
            }
        }
    }

    private void cleanTempFolders() {
        // execute() uses AsyncTask's default serial executor, unlike the tasks above that use the
        // thread pool.
        CleanupTask task = new CleanupTask();
        task.execute();
    }
}
