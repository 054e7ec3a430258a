/*
 * Runs the app's main screen: a tab strip whose selected tab puts one new fragment into
 * home_container, a toolbar menu that opens search or the library screen, and two background jobs
 * that onCreate starts once. The user sync result can sign the user out and send them to the login
 * screen, or it can store a replaced access token. onActivityResult rebuilds the collections tab
 * after a guest has signed in, and the ScrollHost callbacks from scrolling lists hide or show the
 * tab strip. The tabLayout field is shared by all of these paths and is set in onCreate before any
 * tab is added.
 */
package com.evrorex.bibliotheca;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.fragment.BrowseFragment;
import com.evrorex.bibliotheca.fragment.FavouriteFragment;
import com.evrorex.bibliotheca.fragment.SettingsFragment;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.CheckSyncResponse;
import com.evrorex.bibliotheca.search.SearchBibliActivity;
import com.evrorex.bibliotheca.task.LibraryCleanupTask;
import com.evrorex.bibliotheca.task.LogoutTask;
import com.evrorex.bibliotheca.task.UserSyncTask;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.views.ScrollHost;

/**
 * The main screen: Browse, My Collections and Settings tabs under a toolbar with the search and
 * library actions.
 */
public class HomeActivity extends AppCompatActivity implements ScrollHost {

    public static final int SEARCH_RESULT_CODE = 105;
    /**
     * onActivityResult does not check this code, so the result of any screen started for a result
     * leads to the same collection refresh check.
     */
    private static final int SEARCH_REQUEST_CODE = 106;

    /**
     * Set in onCreate and then read by showTab, onActivityResult and both scroll callbacks.
     */
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.home_toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.inflateMenu(R.menu.menu_home);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Search starts for a result, so onActivityResult runs when it returns; the
                // library screen starts without one.
                if (item.getItemId() == R.id.home_action_search) {
                    startActivityForResult(new Intent(HomeActivity.this, SearchBibliActivity.class), SEARCH_REQUEST_CODE);
                    return true;
                } else if (item.getItemId() == R.id.home_action_library) {
                    startActivity(new Intent(HomeActivity.this, LibraryMagazineActivity.class));
                    return true;
                }
                // Any other menu item is reported as not handled.
                return false;
            }
        });

        // The "My Collections" shortcut opens the screen on its tab.
        int startTab = "mycollections".equals(getIntent().getStringExtra("fragment")) ? 1 : 0;
        tabLayout = findViewById(R.id.home_tabs);
        // The listener is registered before the tabs are added, so adding the start tab with
        // selected set to true fires onTabSelected and shows its fragment; if the tabs were added
        // first, the container would stay empty.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // For example, the extra "mycollections" gives startTab 1, so only the second tab is added
        // as selected; any other value or no extra selects Browse, and Settings is never
        // preselected.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.home_tab_browse), startTab == 0);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.home_tab_collections), startTab == 1);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.home_tab_settings), false);

        // The listener runs when the sync task ends; a null response or any other status changes
        // nothing.
        new UserSyncTask(this, new UserSyncTask.SyncResultListener() {
            @Override
            public void onSyncResult(CheckSyncResponse data, String normalToken) {
                // The server ended this session: sign out and ask for the card again.
                if (data != null && "Logout".equals(data.getStatus()) && !isFinishing()) {
                    // The thread pool executor lets the logout run beside other AsyncTasks instead
                    // of queuing behind them on the default serial executor.
                    new LogoutTask(HomeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    startActivity(new Intent(HomeActivity.this, LoginNewActivity.class));
                    // Finishing keeps the back button from returning to a signed-out home screen.
                    finish();
                } else if (data != null && "Refresh".equals(data.getStatus())) {
                    // The server replaced the expired token: later syncs must send the new one.
                    AppPreferences.getInstance(HomeActivity.this).setLibraryAccessToken(data.getUser_token());
                }
            }
        }).execute();

        // The helper is opened here and handed to the cleanup task before execute is called.
        DatabaseHelper database = new DatabaseHelper(this);
        database.open();
        LibraryCleanupTask cleanupTask = new LibraryCleanupTask();
        cleanupTask.setDatabase(database);
        cleanupTask.execute();
    }

    /**
     * FavouriteFragment's guest prompt stores "Logout" under refreshMyCollection before sending the
     * reader to sign in; once signed in, My Collections shows the reader's magazines.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppPreferences prefs = AppPreferences.getInstance(this);
        // The marker is honoured only once a reader is stored; while the user is still a guest it
        // stays set, so a later returning screen checks again.
        if ("Logout".equals(prefs.getString("refreshMyCollection"))
                && isSignedIn()) {
            // Clearing the marker makes the rebuild happen once per sign-in.
            prefs.putString("refreshMyCollection", "");
            // The tab is already selected, so re-selecting it would reach only the empty
            // onTabReselected; showTab is called directly to build a fresh FavouriteFragment.
            if (tabLayout.getSelectedTabPosition() == 1) {
                showTab(1);
            }
        }
    }

    /** Whether a reader, not a guest, is stored. The database is closed again after the read. */
    private boolean isSignedIn() {
        DatabaseHelper database = new DatabaseHelper(this);
        try {
            // An empty user id means a guest. The finally block closes the helper whether the read
            // returns or throws.
            return !database.getUserDetails().getUserID().isEmpty();
        } finally {
            database.close();
        }
    }

    /**
     * Each call builds a new fragment and replaces whatever the container held; only the
     * collections fragment gets an argument, its position 1.
     */
    private void showTab(int position) {
        Fragment fragment;
        if (position == 0) {
            fragment = new BrowseFragment();
        } else if (position == 1) {
            fragment = new FavouriteFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
        } else {
            fragment = SettingsFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, fragment).commit();
        // A list scroll may have hidden the strip, so every tab change shows it again.
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onListScrollDown() {
        // GONE rather than INVISIBLE hands the strip's space to the list while scrolling down.
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onListScrollUp() {
        tabLayout.setVisibility(View.VISIBLE);
    }
}
