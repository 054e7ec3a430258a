/*
 * Runs a settings screen that swaps a main settings panel, an account panel and an about panel
 * inside one activity by toggling view visibility. onCreate sizes the root layout from the
 * screen_type resource. initHelpers then opens the user database and resets the change flags in
 * AppPreferences, and bindViews wires the views and calls refreshAccountState, which picks guest
 * or logged-in labels from the stored user ID. The account buttons decide what to do by reading
 * their own label text, so refreshAccountState must set those labels before any click. Turning
 * location on passes through the runtime permission request and then a Play services settings
 * check, and onRequestPermissionsResult and onActivityResult finish those steps; result code 112
 * tells the calling screen that something changed.
 */
package com.evrorex.bibliotheca;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.api.ApiServices;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;

import java.util.Locale;

public class SettingsScreenNew extends Activity implements View.OnClickListener {

    /**
     * Panels and containers whose visibility is swapped to move between the settings, account,
     * about and web content views.
     */
    private LinearLayout tabPanel, contentPanel, backLayout, settingsView, accountEntry, accountLayout, aboutLayout, helpSupportLayout, termsPrivacyLayout;
    private TextView rateButton, locationButton, closeDialogButton, termsText, privacyText, progressText, dialogTitle;
    private AppCompatTextView screenTitle, avatarView, profileInfoText;
    private TextView titleLabel, aboutButton, logoutButton, changePasswordButton, userStatusLabel, savePasswordButton;
    private ImageView closeButton;
    private FrameLayout settingsLayout, progressLayout;
    private WebView contentWebView, webView;
    private Dialog changePasswordDialog;
    /**
     * Filled by LogoutTask from the stored user just before that user's fields are blanked.
     */
    private String userUuid;
    /**
     * Opened once in initHelpers and then read from the main thread and from the background tasks
     * alike.
     */
    private DatabaseHelper userStore;
    private RelativeLayout locationLayout;
    /**
     * The same instance as this, assigned in initHelpers and used as the progress dialog's
     * context.
     */
    private SettingsScreenNew screen;
    private Typeface hindFont;
    private EditText currentPasswordField, newPasswordField, reEnterPasswordField;
    /**
     * Store page prefix; the rate button appends the package name to it.
     */
    public String playStoreUrl = "https://play.google.com/store/apps/details?id=";
    /**
     * Starts empty and is not reassigned in this class, so resizeLayout takes its 1.4 divisor
     * branch.
     */
    private String screenType = "", versionText;
    /**
     * Cached copy of the stored user. refreshAccountState reads it, so it must be loaded first; it
     * is reloaded after logout and after the login screen returns.
     */
    private UserDetails userDetails;
    /**
     * Holds the activity itself from onCreate, until setupLegalLinks replaces it with the
     * application context the first time About is opened.
     */
    private Context appContext;
    private AppPreferences prefs;
    /**
     * One dialog shared by LogoutTask and ChangePasswordTask; each shows it only if it is not
     * already showing, and onDestroy dismisses it.
     */
    private ProgressDialog progressDialog;
    private DisplayMetrics displayMetrics;
    private SwitchCompat locationSwitch;
    private LinearLayout optionsLayout;

    /**
     * Back has three paths: a launch carrying a coupon restarts at the splash screen; screen_type
     * "1" first steps from the content panel back to the tab panel and finishes only when the tab
     * panel is already showing; any other screen type simply finishes.
     */
    private void handleBack() {
        if (getIntent().hasExtra("couponCode")) {
            startActivity(new Intent(SettingsScreenNew.this, SplashActivity.class));
            finish();
        } else if (getResources().getString(R.string.screen_type).equals("1")) {
            if (tabPanel.getVisibility() == View.VISIBLE) {
                // Result 112 tells the caller that settings may have changed; it is sent only when
                // the tab panel is already visible.
                setResult(112, new Intent());
                finish();
            } else {
                screenTitle.setText(R.string.settings);
                tabPanel.setVisibility(View.VISIBLE);
                contentPanel.setVisibility(View.GONE);
            }
        } else {
            finish();
        }
    }

    /**
     * Must run before bindViews, which reads userStore and prefs. The five change flags are reset
     * to false so the caller only sees changes made during this visit; later code sets
     * login_logout and the location preference.
     */
    private void initHelpers() {
        screen = this;
        progressDialog = new ProgressDialog(screen);
        userStore = new DatabaseHelper(this);
        userStore.open();
        prefs = AppPreferences.getInstance(this);
        getApplicationContext().getResources();
        // Left empty here; resizeLayout fills it from the default display.
        displayMetrics = new DisplayMetrics();
        prefs.putBoolean("location_changed", false);
        prefs.putBoolean("language_changed", false);
        prefs.putBoolean("myinterest_changed", false);
        prefs.putBoolean("parental_control_changed", false);
        prefs.putBoolean("login_logout", false);
    }

    private void bindSettingsLayout() {
        settingsLayout = (FrameLayout) findViewById(R.id.layout_settings);
    }

    /**
     * The user is loaded first because refreshAccountState dereferences userDetails. Views are
     * found, labels refreshed, the layout sized, and then both listener groups attached.
     * setupNavigationListeners also finds settingsView, which the location button's click needs.
     */
    private void bindViews() {
        userDetails = userStore.getUserDetails();
        accountEntry = (LinearLayout) findViewById(R.id.mLinearAcc);
        aboutButton = (TextView) findViewById(R.id.mBtnAbout);
        locationButton = (TextView) findViewById(R.id.locationtext);
        rateButton = (TextView) findViewById(R.id.rateButton);

        tabPanel = (LinearLayout) findViewById(R.id.tabPanel);
        accountLayout = (LinearLayout) findViewById(R.id.account_layout);
        aboutLayout = (LinearLayout) findViewById(R.id.layout_about);
        helpSupportLayout = (LinearLayout) findViewById(R.id.layout_help_support);
        titleLabel = (TextView) findViewById(R.id.mTxtLabel);
        closeButton = (ImageView) findViewById(R.id.close);
        avatarView = (AppCompatTextView) findViewById(R.id.txtProfile);
        profileInfoText = (AppCompatTextView) findViewById(R.id.txtProfile1);
        logoutButton = (TextView) findViewById(R.id.btnLogout);
        changePasswordButton = (TextView) findViewById(R.id.changePwdBtn);
        userStatusLabel = (TextView) findViewById(R.id.userStatusLabel);
        webView = (WebView) findViewById(R.id.webview);
        termsPrivacyLayout = (LinearLayout) findViewById(R.id.terms_privacy);
        locationLayout = (RelativeLayout) findViewById(R.id.swicthlayout);
        locationSwitch = (SwitchCompat) findViewById(R.id.switch_compat);
        // Needs the account views found above, because it writes their labels and starts a profile
        // image task.
        refreshAccountState();
        resizeLayout();
        bindNavigationListeners();
        setupNavigationListeners();
    }

    private void setupNavigationListeners() {
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                // The button acts on its current label, set by refreshAccountState: the
                // change-password text when logged in, the register text when a guest. The
                // comparison ignores case, so the guest label's English uppercasing still matches.
                if (tv.getText().toString().equalsIgnoreCase(getResources().getString(R.string.change_password))) {
                    if (AppUtils.isNetworkAvailable(appContext))
                        showPasswordDialog("changepassword");
                    else
                        Toast.makeText(SettingsScreenNew.this, getResources().getString(R.string.please_check_your_internet), Toast.LENGTH_LONG).show();

                }
                if (tv.getText().toString().equalsIgnoreCase(getResources().getString(R.string.loginPage_register))) {
                    // Request code 110 is handled in onActivityResult, which reloads the user and
                    // finishes with 111.
                    startActivityForResult(new Intent(appContext, LoginNewActivity.class), 110);
                }
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                // Logout when the label is the logout text; otherwise login, matched against the
                // uppercased login string that refreshAccountState sets for guests.
                if (tv.getText().toString().equalsIgnoreCase(getResources().getString(R.string.logout))) {
                    if (AppUtils.isNetworkAvailable(appContext))
                        new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        Toast.makeText(SettingsScreenNew.this, getResources().getString(R.string.please_check_your_internet), Toast.LENGTH_LONG).show();
                }
                if (tv.getText().toString().equalsIgnoreCase(getResources().getString(R.string.login).toUpperCase(Locale.ENGLISH))) {
                    startActivityForResult(new Intent(SettingsScreenNew.this, LoginNewActivity.class), 110);
                }
            }
        });
        settingsView = (LinearLayout) findViewById(R.id.settingview);
        // The switch is seeded from the stored preference before its listener is attached, so this
        // initial setChecked does not start a location request.
        if (prefs.getBoolean("location_enabled", false)) {
            locationSwitch.setChecked(true);
        } else {
            locationSwitch.setChecked(false);
        }

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on does not store location_enabled yet; it is stored only once the
                // settings check succeeds or the resolution dialog returns OK. Switching off
                // stores false and sets result 112 right away.
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 location permission is requested at runtime; the answer
                        // arrives in onRequestPermissionsResult under request code 0.
                        if (!isFinishing() && ContextCompat.checkSelfPermission(SettingsScreenNew.this,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(SettingsScreenNew.this,
                                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Both branches make the same request for both location permissions
                            // with request code 0.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(SettingsScreenNew.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                ActivityCompat.requestPermissions(SettingsScreenNew.this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                                android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        0);
                            } else {
                                ActivityCompat.requestPermissions(SettingsScreenNew.this,
                                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                                android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                            }
                        } else {
                            requestLocationSettings(SettingsScreenNew.this);
                        }
                    } else {
                        // Below API 23 permissions are granted at install, so the check goes
                        // straight to the location settings.
                        requestLocationSettings(SettingsScreenNew.this);
                    }
                }
                else {
                    prefs.putBoolean("location_enabled", false);
                    setResult(112);
                }

            }
        });
    }

    /**
     * Each tap shows one panel and hides the others. About also runs setupLegalLinks on every tap,
     * which binds its views and listeners again.
     */
    private void bindNavigationListeners() {

        accountEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.VISIBLE);
                titleLabel.setText(R.string.settings_account);
                aboutLayout.setVisibility(View.GONE);
            }
        });
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must come before the lines below: setupLegalLinks is the only place
                // progressLayout is assigned, so on the first About tap it is still null until
                // this call.
                setupLegalLinks();
                settingsLayout.setVisibility(View.GONE);
                titleLabel.setText(R.string.about);
                webView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                aboutLayout.setVisibility(View.VISIBLE);
                accountLayout.setVisibility(View.GONE);
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page for this app, for example the prefix followed by the
                // package name, through an ACTION_VIEW intent.
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl + appContext.getPackageName()));
                startActivity(rateIntent);
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // settingsView is found in setupNavigationListeners, which bindViews calls after
                // this method, before any click can happen.
                settingsView.setVisibility(View.GONE);
                locationLayout.setVisibility(View.VISIBLE);

            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with result 112 so the caller reloads. Once About has been opened,
                // setupLegalLinks replaces this listener on the same view id.
                setResult(112);
                finish();
            }
        });
    }

    /**
     * Width is a fraction of the display width: on a 1080 px wide display, 1080 / 1.4 = 771.43,
     * cast to 771 px; with the "1" branch, 1080 / 1.1 = 981 px.
     */
    private void resizeLayout() {
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        LinearLayout.LayoutParams laparams;
        if (screenType.equals("1"))
            laparams = new LinearLayout.LayoutParams((int) (displayMetrics.widthPixels / 1.1), LinearLayout.LayoutParams.WRAP_CONTENT);
        else
            laparams = new LinearLayout.LayoutParams((int) (displayMetrics.widthPixels / 1.4), LinearLayout.LayoutParams.WRAP_CONTENT);
        laparams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Margins are in raw pixels, 30 px at the top, not density-scaled.
        laparams.setMargins(0, 30, 0, 0);
    }

    /**
     * Binds the about panel's views, reads the app's version name, and sets up the close, back,
     * terms, privacy and help handlers. It runs again on every About tap.
     */
    private void setupLegalLinks() {
        ImageView close = (ImageView) findViewById(R.id.close);
        termsText = (TextView) findViewById(R.id.txt_terms);
        privacyText = (TextView) findViewById(R.id.txt_privacy);
        contentWebView = (WebView) findViewById(R.id.webview);
        progressLayout = (FrameLayout) findViewById(R.id.progressLay);
        backLayout = (LinearLayout) findViewById(R.id.back);
        // From here on appContext is the application context, so later Toasts and dp conversions
        // use it.
        appContext = this.getApplicationContext();
        // If the package lookup fails, versionText keeps its earlier value, which is null before
        // any successful lookup.
        try {
            PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionText = getResources().getString(R.string.version) + pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView version = (TextView) findViewById(R.id.txt_version);
        version.setText(versionText);
        // Same view id as closeButton; this listener replaces the earlier one, so after About is
        // opened, close finishes without setting result 112.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Back returns from a loaded page to the terms and privacy entries and hides the web view.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutLayout.setVisibility(View.VISIBLE);
                termsPrivacyLayout.setVisibility(View.VISIBLE);
                backLayout.setVisibility(View.GONE);
                contentWebView.setVisibility(View.GONE);
            }
        });

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms, privacy and help handlers apply the same WebView settings and differ
                // only in the page they load. The progress overlay is shown up front and hidden by
                // the chrome client when progress reaches 100.
                contentWebView.getSettings().setAllowFileAccess(true);
                contentWebView.getSettings().setLoadsImagesAutomatically(true);
                contentWebView.getSettings().setSupportMultipleWindows(true);
                contentWebView.getSettings().setJavaScriptEnabled(true);
                termsPrivacyLayout.setVisibility(View.GONE);
                backLayout.setVisibility(View.VISIBLE);
                contentWebView.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                contentWebView.loadUrl("https://portal.example/terms-and-conditions/");
                setupWebClients();
            }
        });

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentWebView.getSettings().setAllowFileAccess(true);
                contentWebView.getSettings().setLoadsImagesAutomatically(true);
                contentWebView.getSettings().setSupportMultipleWindows(true);
                contentWebView.getSettings().setJavaScriptEnabled(true);
                termsPrivacyLayout.setVisibility(View.GONE);
                backLayout.setVisibility(View.VISIBLE);
                contentWebView.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                contentWebView.loadUrl("https://portal.example/privacy-policy/");
                setupWebClients();
            }
        });
        // This handler is attached only here, so the help entry does nothing until About has been
        // opened once.
        helpSupportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentWebView.getSettings().setAllowFileAccess(true);
                contentWebView.getSettings().setLoadsImagesAutomatically(true);
                contentWebView.getSettings().setSupportMultipleWindows(true);
                contentWebView.getSettings().setJavaScriptEnabled(true);
                termsPrivacyLayout.setVisibility(View.GONE);
                backLayout.setVisibility(View.VISIBLE);
                contentWebView.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                contentWebView.loadUrl("http://portal.example/help");
                setupWebClients();
            }
        });
    }

    /**
     * Logs out on a background thread: a social logout if the user is flagged, then the user ID is
     * kept, the stored identity fields are blanked and login_logout is set. Any exception is
     * printed and swallowed; onPostExecute still runs and goes to the login screen.
     */
    private class LogoutTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... aVoid) {
            try {
                UserDetails userDetails = userStore.getUserDetails();
                // Only the exact value "1" triggers the LoginManager logout; null or empty skips
                // it.
                if (userDetails.getIsFBUser() != null && !userDetails.getIsFBUser().isEmpty() && userDetails.getIsFBUser().equals("1")) {
                    LoginManager.getInstance().logOut();
                }
                userUuid = userDetails.getUuID();
                // Called with no values; onProgressUpdate only defers to super.
                publishProgress();
                clearUserData();
                prefs.putBoolean("login_logout", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Writes empty strings into the identity columns through updateUser. refreshAccountState
         * treats an empty or null user ID as a guest.
         */
        private void clearUserData() {
            ContentValues clearUser = new ContentValues();
            clearUser.put("uuid", "");
            clearUser.put("user_id", "");
            clearUser.put("lib_usr_id", "");
            clearUser.put("usr_f_name", "");
            clearUser.put("usr_email", "");
            clearUser.put("usr_img", "");
            userStore.updateUser(clearUser);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Reloads and refreshes the account labels before leaving for the login screen.
            userDetails = userStore.getUserDetails();
            refreshAccountState();
            Intent i = new Intent(appContext, LoginNewActivity.class);
            // With CLEAR_TOP, if a login activity is already in the task, the activities above it
            // are cleared instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown only if not already showing, since the dialog is shared with
            // ChangePasswordTask.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Both WebViewClient overrides only defer to super, so page loading keeps the default
     * behaviour. The chrome client drives the percentage overlay.
     */
    private void setupWebClients() {
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The progress label is looked up again on every progress callback.
                progressText = (TextView) findViewById(R.id.progress_txt);
                progressText.setText(Integer.toString(newProgress) + "%");
                // For example, 45 shows "45%" and brings the overlay back if it was hidden;
                // exactly 100 hides it.
                if (newProgress < 100 && progressLayout.getVisibility() == View.GONE) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
                if (newProgress == 100) {
                    progressLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A null or empty user ID means guest. The guest labels are uppercased with the English
     * locale, matching what the button listeners compare against. Either branch starts one task
     * that draws the round avatar and fills the profile text.
     */
    public void refreshAccountState() {
        String statusText;
        if (userDetails.getUserID() == null || userDetails.getUserID().equals("")) {
            statusText = getResources().getString(R.string.welcome_guest);
            userStatusLabel.setText(statusText);
            logoutButton.setText(getResources().getString(R.string.login).toUpperCase(Locale.ENGLISH));
            changePasswordButton.setText(getResources().getString(R.string.loginPage_register).toUpperCase(Locale.ENGLISH));
            new GuestProfileTask().execute();
        } else {
            statusText = getResources().getString(R.string.logged_in_as);
            userStatusLabel.setText(statusText);
            logoutButton.setText(getResources().getString(R.string.logout));
            changePasswordButton.setText(getResources().getString(R.string.change_password));
            // Visibility is set only in the logged-in branch; the guest branch leaves whatever
            // visibility the button already has.
            changePasswordButton.setVisibility(View.VISIBLE);
            // UserProfileTask is started with no arguments and reads the userDetails field for the
            // email.
            new UserProfileTask().execute();
        }
    }

    /**
     * Builds a new GoogleApiClient on each call and checks whether the device settings allow
     * high-accuracy updates, every 10 s and at most every 5 s.
     */
    public void requestLocationSettings(Context context) {

        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                com.google.android.gms.common.api.Status status = result.getStatus();
                // SUCCESS stores location as enabled and sets result 112. RESOLUTION_REQUIRED
                // opens the system dialog under request code 1, and onActivityResult finishes that
                // step. Status codes not listed here leave everything unchanged.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i("", "All location settings are satisfied.");
                        setResult(112);
                        prefs.putBoolean("location_enabled", true);
                        // The switch is usually already on at this point, and CompoundButton only
                        // notifies its listener on an actual change.
                        locationSwitch.setChecked(true);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("", "Location settings are not satisfied. Show the user a dialog to" +
                                " upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(SettingsScreenNew.this, 1);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("", "PendingIntent unable to execute request.");
                        }
                        break;
                    // Location cannot be switched on here, so the switch goes back off.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("", "Location settings are inadequate, and cannot be fixed here. Dialog " +
                                "not created.");
                        // Unchecking fires the switch listener, which stores location_enabled as
                        // false and sets result 112.
                        locationSwitch.setChecked(false);
                        break;
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0, the location request, is handled. Only grantResults[0], the coarse
        // location result, is checked. An empty array, as when the request is interrupted, counts
        // as a denial.
        switch (requestCode) {
            case 0:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    requestLocationSettings(this);
                } else {
                    // Unchecking fires the switch listener, which stores false and sets result
                    // 112.
                    locationSwitch.setChecked(false);
                }

        }
    }

    /**
     * Decodes the default profile image and paints it through a clamping shader as a filled
     * circle, so pixels outside the circle stay transparent. For a 200x200 image, the centre is
     * (100, 100) and the radius 100. The radius comes from the width alone.
     */
    private class GuestProfileTask extends AsyncTask<Void, String, String> {
        Bitmap circleBitmap;

        @Override
        protected String doInBackground(Void... voids) {

            try {

                Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_settings);
                circleBitmap = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
                BitmapShader shader = new BitmapShader(img, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setShader(shader);
                Canvas c = new Canvas(circleBitmap);
                c.drawCircle(img.getWidth() / 2, img.getHeight() / 2, img.getWidth() / 2, paint);

            } catch (Exception err) {
                err.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                Drawable d = new BitmapDrawable(circleBitmap);
                // The drawable is bounded to a 70 dp square converted to pixels, whatever size the
                // bitmap has.
                int size = (int) AppUtils.convertDpToPixel(70, appContext);
                d.setBounds(0, 0, size, size);
                avatarView.setCompoundDrawables(d, null, null, null);
                // Concatenating with an empty string turns the parsed HTML into a plain String, so
                // profileInfoText gets the text without the bold and big styling.
                String userInfoText = "" + Html.fromHtml("<b><br />&nbsp;&nbsp;&nbsp;" + "<big><pre> " + getResources().getString(R.string.guest) + "</pre></big></br></b>");

                profileInfoText.setText(userInfoText);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Builds the email line and the same round default avatar in the background, then sets both on
     * the UI thread. onPostExecute reads the userInfoText field rather than its result argument.
     */
    private class UserProfileTask extends AsyncTask<UserDetails, String, String> {

        String userInfoText = "";
        Bitmap circleBitmap;

        @Override
        protected String doInBackground(UserDetails... details) {

            try {
                // The nested try lets a failure while drawing the bitmap keep the email text
                // already built.
                userInfoText = "" + Html.fromHtml("<b><br />&nbsp;&nbsp;&nbsp;" + "<big><pre> " + userDetails.getUsrEmail() + "</pre></big></br></b>");
                try {
                    Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_settings);
                    circleBitmap = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
                    BitmapShader shader = new BitmapShader(img, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setShader(shader);
                    Canvas c = new Canvas(circleBitmap);
                    c.drawCircle(img.getWidth() / 2, img.getHeight() / 2, img.getWidth() / 2, paint);

                } catch (Exception err) {
                    err.printStackTrace();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

            return userInfoText;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                Drawable d = new BitmapDrawable(circleBitmap);
                int size = (int) AppUtils.convertDpToPixel(70, appContext);
                d.setBounds(0, 0, size, size);
                avatarView.setCompoundDrawables(d, null, null, null);
                profileInfoText.setText(userInfoText);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Parameters arrive in this order: user ID, old password, new password; only the first is
     * trimmed.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... param) {
            ApiServices apiService = ApiServiceFactory.servicesRootService();
            String response;
            try {
                // A failed call, or a response without a body, throws here and ends up as "-2".
                // onPostExecute then shows the connection-failed message.
                response = apiService.bibliChangePassword(param[0].trim(), param[1], param[2]).execute().body().getResponse();
            } catch (Exception ex) {
                ex.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                response = "-2";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // "1" means success, "-1" a wrong old password, "-2" a connection failure. Every other
            // value falls to the last branch.
            if (result.equals("1")) {
                Toast.makeText(appContext, R.string.successfully_updated, Toast.LENGTH_LONG).show();
                if (changePasswordDialog != null && changePasswordDialog.isShowing()) {
                    changePasswordDialog.dismiss();
                }
            } else if (result.equals("-1")) {
                Toast.makeText(appContext, getResources().getString(R.string.old_password_is_wrong), Toast.LENGTH_LONG).show();
            } else if (result.equals("-2")) {
                Toast.makeText(appContext, getResources().getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(appContext, getResources().getString(R.string.password_match), Toast.LENGTH_LONG).show();
            }
            // The progress dialog closes whatever the result. The password dialog closes only on
            // "1", so after an error it stays open for another try.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Builds a new dialog on each call and replaces the field. The save button checks, in order:
     * all three fields filled, new and re-entered passwords equal, network available, first
     * character a letter. Only then does it start ChangePasswordTask.
     */
    protected void showPasswordDialog(String pwdAction) {
        changePasswordDialog = new Dialog(this);
        changePasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        changePasswordDialog.setContentView(R.layout.settingsscreen_setpswd);
        // The soft keyboard stays hidden when the dialog opens.
        changePasswordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        changePasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        changePasswordDialog.setCanceledOnTouchOutside(true);
        closeDialogButton = (TextView) changePasswordDialog.findViewById(R.id.closebtn);
        dialogTitle = (TextView) changePasswordDialog.findViewById(R.id.txtTitle);
        dialogTitle.setText(R.string.change_password_new);
        currentPasswordField = (EditText) changePasswordDialog.findViewById(R.id.current_password);
        newPasswordField = (EditText) changePasswordDialog.findViewById(R.id.newSet_password);
        reEnterPasswordField = (EditText) changePasswordDialog.findViewById(R.id.reEnter_password);
        // The font is loaded from assets again each time the dialog opens.
        hindFont = Typeface.createFromAsset(appContext.getApplicationContext()
                .getAssets(), "Hind-Regular.ttf");
        savePasswordButton = (TextView) changePasswordDialog.findViewById(R.id.save_password);
        savePasswordButton.setTypeface(hindFont);
        TextView data = (TextView) changePasswordDialog.findViewById(R.id.failTxt);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changePasswordDialog.dismiss();
            }
        });
        changePasswordDialog.show();
        savePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_password = currentPasswordField.getText().toString();
                String new_password = newPasswordField.getText().toString();
                String re_enter_password = reEnterPasswordField.getText().toString();
                // Read fresh from the store so the ID sent is the current one.
                UserDetails userDetails = userStore.getUserDetails();
                if (current_password.isEmpty() || new_password.isEmpty() || re_enter_password.isEmpty()) {
                    Toast.makeText(appContext, getResources().getString(R.string.please_fill_all_the_feilds), Toast.LENGTH_LONG).show();
                } else {
                    if (!new_password.equals(re_enter_password)) {
                        Toast.makeText(appContext, getResources().getString(R.string.password_match), Toast.LENGTH_LONG).show();
                    } else {
                        // split into single characters
                        String[] split = re_enter_password.split("(?!^)");
                        // Without a network connection the save click only asks for one.
                        if (AppUtils.isNetworkAvailable(SettingsScreenNew.this)) {
                            // split[0] is the first character: for "a1b2" it is "a", which
                            // matches, and for "1abc" it is "1", which fails. Only ASCII letters
                            // count. The array always has an element because empty input was
                            // rejected above.
                            if (split[0].matches(".*[a-zA-Z]+.*")) {

                                // Prefixing "" turns a null user ID into the text "null".
                                String uuid = "" + userDetails.getUserID();
                                String oldPswd = "" + current_password;
                                String newPswd = "" + re_enter_password;

                                new ChangePasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uuid, oldPswd, newPswd);
                            } else {
                                // This message is a fixed English string, not a string resource.
                                Toast.makeText(SettingsScreenNew.this, "New Password Should Be Start With Letter", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(appContext, getResources().getString(R.string.check_your_internet_connection), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0, used for the permission request, is ignored here, super included. Code 1
        // is the location resolution dialog and 110 is the login screen.
        if (requestCode != 0) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 1:
                    // Result codes other than OK and CANCELED leave the switch as it is.
                    switch (resultCode) {
                        case RESULT_OK:
                            setResult(112);
                            prefs.putBoolean("location_enabled", true);
                            locationSwitch.setChecked(true);
                            break;
                        case RESULT_CANCELED:
                            // Unchecking fires the switch listener, which stores location_enabled
                            // as false and sets result 112.
                            locationSwitch.setChecked(false);
                            break;
                    }
                    break;
                // Whatever the login screen returns, the user is reloaded, the labels refreshed,
                // and the activity finishes with 111, which replaces any earlier 112.
                case 110:
                    userDetails = userStore.getUserDetails();
                    refreshAccountState();
                    setResult(111, new Intent());
                    finish();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour with the panel-aware handling in handleBack.
        handleBack();
    }

    @Override
    public void onClick(View v) {
        handleViewClick(v.getId(), 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resizes only when optionsLayout is set.
        if (optionsLayout != null) {
            resizeLayout();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getResources().getString(R.string.screen_type).equalsIgnoreCase("1")) {
            setTheme(android.R.style.Theme);
        }
        setContentView(R.layout.activity_settings_new);
        // Modify view on different devices/screen types
        if (!getResources().getString(R.string.screen_type).equalsIgnoreCase("1")) {
            // Fixed pixel sizes: 1100 by 1500 by default, 650 by 900 for screen type "2". Type "1"
            // keeps the size from the layout file.
            int height = 1500, width = 1100;
            if (getResources().getString(R.string.screen_type).equalsIgnoreCase("2")) {
                height = 900;
                width = 650;
            }
            LinearLayout layOut = (LinearLayout) findViewById(R.id.activitysetting);
            layOut.getLayoutParams().height = height;
            layOut.getLayoutParams().width = width;
        }
        // The activity serves as appContext until About is opened.
        appContext = this;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Order matters: initHelpers opens the store and prefs, bindSettingsLayout finds
        // settingsLayout for the click handlers, then bindViews reads the user and wires the
        // views.
        initHelpers();
        bindSettingsLayout();
        bindViews();
        FlurryAgent.onPageView();
        Intent mIntent = getIntent();
        // The toAccount extra opens straight on the account panel, the same as tapping the account
        // entry.
        if (mIntent.hasExtra("toAccount")) {
            settingsLayout.setVisibility(View.GONE);
            accountLayout.setVisibility(View.VISIBLE);
            titleLabel.setText(R.string.settings_account);
            aboutLayout.setVisibility(View.GONE);
        }
    }

    private void handleViewClick(int v, int l) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so a dialog left showing by a running task does not outlive the
        // activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
