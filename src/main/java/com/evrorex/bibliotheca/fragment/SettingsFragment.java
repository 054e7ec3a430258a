/*
 * Builds and runs the app's settings screen: account status, change password, logout or login,
 * location, app rating, version, library card details and in-app web pages. onAttach must store
 * the context first, because onCreateView uses it to open the database through initPreferences,
 * bind the views and then call setupClickListeners, which fills in the account labels and wires
 * every button. Text pages replace the settings content with a single WebView. The back row or the
 * hardware Back key restores the settings content. Results from the login screen come back through
 * onActivityResult, which reloads the user from the database and relabels the account buttons.
 */
package com.evrorex.bibliotheca.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.SettingsActivity;
import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.api.ApiServices;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.LibUser;
import com.evrorex.bibliotheca.models.UserChangePassword;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.task.LogoutTask;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;

import java.util.Locale;

public class SettingsFragment extends Fragment {

	private FrameLayout settingsLayout;
	private LinearLayout settingsContentView;
	private LinearLayout accountLayout, backLayout, accountButtonLayout;
	private RelativeLayout switchLayout;
	private TextView settingsTitleText, savePasswordButton, changePasswordButton,
            logoutButton, termsButton, privacyButton, versionLabel, rateButton, userStatusLabel;
	private TextView locationText, locationButton;
	private TextView dialogTitleText, dialogCloseButton, progressText;
	private EditText currentPasswordInput, newPasswordInput, reEnterPasswordInput;
	private ImageView closeButton;
	/**
	 * Both fields are bound to the same R.id.webview view; all pages load through webViewPage.
	 */
	private WebView webView, webViewPage;
	private Dialog passwordDialog;
    private LinearLayout helpSupportLayout, openSourceLayout;
    private AppCompatTextView profileNameLabel;
	private String appVersion;
	/**
	 * The listing URL is this prefix followed by the app's package name, built when the rate
	 * button is tapped.
	 */
	public String playStoreUrl = "https://play.google.com/store/apps/details?id=";
	private SwitchCompat locationSwitch;
	private ProgressDialog progressDialog;
	private Context context;
	private UserDetails userDetails;
	private Typeface typeface;
	/**
	 * Opened in initPreferences and closed in onDestroy. It supplies the signed-in user's details
	 * and the library card shown on this screen.
	 */
	private DatabaseHelper userSessionManager;
	private AppPreferences appPreferences;
	private FrameLayout progressLayout;
	private DisplayMetrics displayMetrics;
	/**
	 * layoutMode is only compared with "1" in setupLayoutParams. language is set in onCreateView
	 * and appended to the web page URLs.
	 */
	private String layoutMode = "", language = "";
	
	/**
	 * Installs the clients each time a page button is tapped, after loadUrl has been called. They
	 * route phone, message and mail links out of the WebView and drive the percentage overlay
	 * while a page loads.
	 */
	private void setupWebClients() {
        webViewPage.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For these schemes the link goes to whatever app handles ACTION_VIEW, and true
                // tells the WebView not to load it itself.
                if(url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mailto:") || url.startsWith("mms:") || url.startsWith("mmsto:") ) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);
                }else{
                    // Any other link, such as http(s) or file, is loaded again in the same
                    // WebView, and the default override result is returned.
                    view.loadUrl(url);
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }
        });

        webViewPage.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The overlay appears whenever loading is under 100 and it is hidden. It
                // disappears at exactly 100, so for example 35 shows "35%" with the overlay
                // visible.
                progressText.setText(Integer.toString(progress) + "%");
                if (progress < 100 && progressLayout.getVisibility() == View.GONE) {
                    progressLayout.setVisibility(View.VISIBLE);
                }

                if (progress == 100) {
                    progressLayout.setVisibility(View.GONE);
                }
            }
        });
    }

	/**
	 * Must run before any userSessionManager call, because it creates and opens that database
	 * helper.
	 */
	private void initPreferences() {
		progressDialog = new ProgressDialog(context);
		userSessionManager = new DatabaseHelper(context);
		userSessionManager.open();
		appPreferences = AppPreferences.getInstance(context);
		context.getResources();
		displayMetrics = new DisplayMetrics();
		// These five flags are reset to false each time the view is created.
		appPreferences.putBoolean("location_changed", false);
        appPreferences.putBoolean("language_changed", false);
        appPreferences.putBoolean("myinterest_changed", false);
        appPreferences.putBoolean("parental_control_changed", false);
        appPreferences.putBoolean("login_logout", false);
	}
	
	/**
	 * Calls updateUserStatus first, so the change-password button text is set before its listener
	 * compares against that text.
	 */
	private void setupClickListeners() {
		updateUserStatus();
		setupLayoutParams();
		setupAccountListeners();
		changePasswordButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AppUtils.trackEvent(context, "Settings - Change Password", "Settings Page", "");
				// This button's label decides its role: the change-password string when logged in,
				// or the upper-cased register string for a guest. equalsIgnoreCase lets the
				// upper-cased label still match.
				if(changePasswordButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.change_password))) {
					// Without a network the dialog is not opened, and a toast is shown instead.
					if(AppUtils.isNetworkAvailable(context))
						showChangePasswordDialog("changepassword");
					else
						Toast.makeText(context, getResources().getString(R.string.please_check_your_internet), Toast.LENGTH_LONG).show();
				}
				if(changePasswordButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.loginPage_register))) {
					Intent loginIntent = new Intent(context, LoginNewActivity.class);
                    // Request code 110 makes onActivityResult reload the user and relabel the
                    // buttons when the login screen returns.
                    startActivityForResult(loginIntent, 110);
				}
			}
		});
		logoutButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AppUtils.trackEvent(context, "Settings - Logout", "Settings Page", "");
				// The same button is labelled LOGIN for guests, so a guest also passes through
				// here. The logout task runs on the thread pool, the login screen opens, and the
				// host activity is finished.
				new LogoutTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				Intent loginIntent = new Intent(context, LoginNewActivity.class);
                startActivityForResult(loginIntent, 110);
				((Activity)context).finish();
			}
		});
		locationButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppUtils.trackEvent(context, "Settings - Location", "Settings Page","Location Page");
				Intent settings = new Intent(context, SettingsActivity.class);
				// Code 333 has no case in onActivityResult, so that result reaches the default
				// branch and changes nothing.
				startActivityForResult(settings, 333);
			}
		});
		// The switch only mirrors the stored "location_enabled" preference, which is false when it
		// was never set.
		if(appPreferences.getBoolean("location_enabled", false)) {
			locationSwitch.setChecked(true);
		}
		else {
			locationSwitch.setChecked(false);
		}
		termsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppUtils.trackEvent(context, "Settings - Terms & Condition", "Settings Page", "");
				settingsTitleText.setText(getActivity().getResources().getString(R.string.terms_and_conditions));
				settingsContentView.setVisibility(View.GONE);
				backLayout.setVisibility(View.VISIBLE);
				webViewPage.getSettings().setAllowFileAccess(true);
				webViewPage.getSettings().setLoadsImagesAutomatically(true);
				webViewPage.getSettings().setSupportMultipleWindows(true);
				webViewPage.getSettings().setJavaScriptEnabled(true);
				// The page path ends with the device language code, for example
				// "/terms-and-conditions/en", falling back to "en" when the language is empty.
				String url = "https://library.example/terms-and-conditions/" + language;
				webViewPage.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.VISIBLE);
				webViewPage.loadUrl(url);
				// The clients are attached after loadUrl is called on the same main-thread pass,
				// so they are in place for this load's progress and link callbacks.
				setupWebClients();
			}
		});
		privacyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppUtils.trackEvent(context, "Settings - Privacy Policy", "Settings Page", "");
				settingsTitleText.setText(getActivity().getResources().getString(R.string.privacy_policy));
				settingsContentView.setVisibility(View.GONE);
				backLayout.setVisibility(View.VISIBLE);
				webViewPage.getSettings().setAllowFileAccess(true);
				webViewPage.getSettings().setLoadsImagesAutomatically(true);
				webViewPage.getSettings().setSupportMultipleWindows(true);
				webViewPage.getSettings().setJavaScriptEnabled(true);
				String url = "https://library.example/privacy-policy/" + language;
				webViewPage.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.VISIBLE);
				webViewPage.loadUrl(url);
				setupWebClients();
			}
		});
        helpSupportLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AppUtils.trackEvent(context, "Settings - Help & Support", "Settings Page", "");
                settingsTitleText.setText(getActivity().getResources().getString(R.string.help_and_support));
                settingsContentView.setVisibility(View.GONE);
                backLayout.setVisibility(View.VISIBLE);
                webViewPage.getSettings().setAllowFileAccess(true);
                webViewPage.getSettings().setLoadsImagesAutomatically(true);
                webViewPage.getSettings().setSupportMultipleWindows(true);
                webViewPage.getSettings().setJavaScriptEnabled(true);
                String url = "https://library.example/help/" + language;
                webViewPage.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                webViewPage.loadUrl(url);
                setupWebClients();
            }
        });
        openSourceLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AppUtils.trackEvent(context, "Settings - Open Source License", "Settings Page", "");
                settingsTitleText.setText(getActivity().getResources().getString(R.string.open_source));
                settingsContentView.setVisibility(View.GONE);
                backLayout.setVisibility(View.VISIBLE);
                webViewPage.getSettings().setAllowFileAccess(true);
                webViewPage.getSettings().setLoadsImagesAutomatically(true);
                webViewPage.getSettings().setSupportMultipleWindows(true);
                webViewPage.getSettings().setJavaScriptEnabled(true);
                // The licence page comes from the app's assets. Unlike the remote pages, it is
                // fitted to the screen width with wide viewport and overview mode, and zoom
                // controls are off.
                webViewPage.getSettings().setBuiltInZoomControls(false);
                webViewPage.getSettings().setDisplayZoomControls(false);
                webViewPage.getSettings().setUseWideViewPort(true);
                webViewPage.getSettings().setLoadWithOverviewMode(true);
                webViewPage.getSettings().setAllowFileAccess(true);
                webViewPage.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                webViewPage.loadUrl("file:///android_asset/OpenSourceLicenses.html");
                setupWebClients();
            }
        });
		// Undoes what every page button did: hides the WebView, back row and progress overlay,
		// restores the title and shows the settings content.
		backLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				settingsTitleText.setText(getActivity().getResources().getString(R.string.settings));
				webViewPage.setVisibility(View.GONE);
				backLayout.setVisibility(View.GONE);
				progressLayout.setVisibility(View.GONE);
				settingsContentView.setVisibility(View.VISIBLE);			
				settingsLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}
	/**
	 * Also sets the version label, so it runs once per view creation from setupClickListeners.
	 */
	private void setupAccountListeners() {
		accountButtonLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AppUtils.trackEvent(context, "Settings - Account", "Settings Page", "");
				// The account view swaps settingsLayout for accountLayout and shows the back row.
				settingsLayout.setVisibility(View.GONE);
				backLayout.setVisibility(View.VISIBLE);
				accountLayout.setVisibility(View.VISIBLE);
				settingsTitleText.setText(R.string.settings_account);
			}
		});
		rateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The resulting ACTION_VIEW intent opens the store listing for this app's package.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl + context.getPackageName()));
				startActivity(intent);
			}
		});
		locationText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				settingsContentView.setVisibility(View.GONE);
				switchLayout.setVisibility(View.VISIBLE);
			}
		});
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
			}
		});
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The label is the localized version prefix plus versionName. If the package lookup
			// fails, appVersion is left unset and the stack trace is printed.
			appVersion = getResources().getString(R.string.version) + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionLabel.setText(appVersion);
	}
	/**
	 * Picks a width ratio from layoutMode. For example, a widthPixels of 1080 gives 981 when
	 * layoutMode is "1", and 771 otherwise, after the int cast truncates.
	 */
	private void setupLayoutParams() {
		LinearLayout.LayoutParams scrollparams;
		if(layoutMode.equals("1")) {
			scrollparams = new LinearLayout.LayoutParams((int) (displayMetrics.widthPixels / 1.1), LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		else {
			scrollparams = new LinearLayout.LayoutParams((int) (displayMetrics.widthPixels / 1.4), LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		scrollparams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		scrollparams.setMargins(0, 30, 0, 0);
	}
	/**
	 * A user counts as logged in only when the stored user ID is non-null and non-empty. Otherwise
	 * the guest labels are shown, with LOGIN and REGISTER upper-cased in English.
	 */
	public void updateUserStatus() {
		if(userDetails.getUserID() != null && !userDetails.getUserID().equals("")) {
			userStatusLabel.setText(getResources().getString(R.string.logged_in_as));
			logoutButton.setText(getResources().getString(R.string.logout));
			changePasswordButton.setText(getResources().getString(R.string.change_password));
			changePasswordButton.setVisibility(View.VISIBLE);
			profileNameLabel.setText(userDetails.getUsrEmail());
		}
		else {
			userStatusLabel.setText(getResources().getString(R.string.welcome_guest));
			logoutButton.setText(getResources().getString(R.string.login).toUpperCase(Locale.ENGLISH));
			changePasswordButton.setText(getResources().getString(R.string.loginPage_register).toUpperCase(Locale.ENGLISH));
			profileNameLabel.setText(getResources().getString(R.string.guest));
		}
	}
	/**
	 * Builds a new dialog on each call and keeps it in passwordDialog, so PasswordChangeTask can
	 * dismiss it after a successful update.
	 */
	protected void showChangePasswordDialog(String key) {
        passwordDialog = new Dialog(context);
        passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passwordDialog.setContentView(R.layout.settingsscreen_setpswd);
        // The keyboard stays hidden when the dialog opens, and the transparent window background
        // lets the layout's own shape show.
        passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        passwordDialog.setCanceledOnTouchOutside(true);

        dialogCloseButton = (TextView) passwordDialog.findViewById(R.id.closebtn);
        dialogTitleText = ((TextView) passwordDialog.findViewById(R.id.txtTitle));
        dialogTitleText.setText(R.string.change_password_new);
        currentPasswordInput = ((EditText) passwordDialog.findViewById(R.id.current_password));
        newPasswordInput = ((EditText) passwordDialog.findViewById(R.id.newSet_password));
        reEnterPasswordInput = ((EditText) passwordDialog.findViewById(R.id.reEnter_password));
        typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "Hind-Regular.ttf");
        savePasswordButton = (TextView) passwordDialog.findViewById(R.id.save_password);
        savePasswordButton.setTypeface(typeface);
        dialogCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
            }
        });
        passwordDialog.show();

        savePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldpassword = currentPasswordInput.getText().toString();
                String newpassword = newPasswordInput.getText().toString();
                String repassword = reEnterPasswordInput.getText().toString();

                // The user ID is read fresh from the database at save time, not taken from the
                // userDetails field.
                UserDetails session_userDetails = userSessionManager.getUserDetails();

                // Checks run in this order: all fields filled, new equals re-entered, network
                // available, first character a letter, then length of at least four. Only the
                // first failing check shows a toast.
                if (oldpassword.isEmpty() || newpassword.isEmpty() || repassword.isEmpty()) {
                    Toast.makeText(context, getResources().getString(R.string.please_fill_all_the_feilds), Toast.LENGTH_LONG).show();
                } else if (!newpassword.equals(repassword)) {
                    Toast.makeText(context, getResources().getString(R.string.password_match), Toast.LENGTH_LONG).show();
                } else {

                    // Split into single characters so the first one can be checked for a letter
                    String[] letters = repassword.split("(?!^)");
                    if (AppUtils.isNetworkAvailable(context)) {
                        // Because repassword is non-empty here, letters[0] always exists. For
                        // example, "abc1" passes with "a", but "1abc" fails with "1".
                        if(letters[0].matches(".*[a-zA-Z]+.*")){
                        if (newpassword.length() >= 4) {
                            // repassword equals newpassword at this point. The task receives the
                            // user ID, the old password and the new password in that order.
                            String[] parameter = {session_userDetails.getUserID() + "", oldpassword + "", repassword + ""};
                            new PasswordChangeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameter);
                            AppUtils.trackEvent(context, "Settings - Change Password - Set", "Settings Page", "");
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.password_should_be), Toast.LENGTH_LONG).show();
                        }
                        }else {
                            Toast.makeText(context,"New password should be start with letter",Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.check_your_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }


            }
        });
    }
	/**
	 * Handles results from location permission requests (code 1) and the login screen (code 110).
	 * Any other code falls through untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is ignored entirely, and super is not called for it.
		if (requestCode != 0) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case 1:
				// OK stores the preference and checks the switch. Cancel only unchecks the switch
				// and leaves the stored preference as it was.
				if (resultCode == Activity.RESULT_OK) {
					appPreferences.putBoolean("location_enabled", true);
					locationSwitch.setChecked(true);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					locationSwitch.setChecked(false);
				}
				break;
			case 110 :
			// After login or registration the user is reloaded from the database, so
			// updateUserStatus sees the new ID and relabels the buttons.
			userDetails = userSessionManager.getUserDetails();
			updateUserStatus();
				break;
			 default: {}
		}
	}
		
}
	/**
	 * Sends the password change off the main thread and maps the server's reply string to a toast
	 * on the main thread.
	 */
	private class PasswordChangeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Becomes "-2" when the request throws, and onPostExecute then shows the
			// connection-failed message.
			String status = "";
			ApiServices apiService = ApiServiceFactory.servicesRootService();
			try {
				// The request runs synchronously on the background thread. A thrown exception,
				// including a null body when getResponse is called, lands in the catch block.
				UserChangePassword response = apiService.bibliChangePassword(params[0].trim(), params[1], params[2]).execute().body();
				status = response.getResponse();
			} catch (Exception e) {
				e.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				status = "-2";
			}
			return status;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// "1" means success, "-1" means the old password is wrong, and "-2" means the
			// connection failed. Any other value shows the password-match message.
			if (result.equals("1")) {
				//dismiss dialog
                Toast.makeText(context, R.string.successfully_updated, Toast.LENGTH_LONG).show();
                // Only a successful change closes the dialog. On other results it stays open so
                // the user can correct the fields.
                if(passwordDialog != null && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                }
			} else if (result.equals("-1")) {
                Toast.makeText(context, getResources().getString(R.string.old_password_is_wrong), Toast.LENGTH_LONG).show();
			} else if (result.equals("-2")) {
                Toast.makeText(context, getResources().getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getResources().getString(R.string.password_match), Toast.LENGTH_LONG).show();
            }
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every listener, dialog and preference call in this class uses this stored context, so it
        // must be set before onCreateView runs.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.activity_settings_new, container, false);

        try {
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch ( Exception e ) {
             e.printStackTrace();
        }

        initPreferences();

        settingsLayout = (FrameLayout) view.findViewById(R.id.layout_settings);
        // Loaded once here and replaced only in onActivityResult after a login result.
        userDetails = userSessionManager.getUserDetails();
        accountButtonLayout = (LinearLayout) view.findViewById(R.id.mLinearAcc);
        locationText = (TextView) view.findViewById(R.id.locationtext);
        rateButton = (TextView) view.findViewById(R.id.rateButton);
        locationButton = (TextView) view.findViewById(R.id.locationButton);
        accountLayout = (LinearLayout) view.findViewById(R.id.account_layout);
        LinearLayout aboutLayout = (LinearLayout) view.findViewById(R.id.layout_about);
        settingsTitleText = (TextView)view.findViewById(R.id.mTxtLabel);
        closeButton = (ImageView) view.findViewById(R.id.close);
        View profileImageButton = view.findViewById(R.id.txtProfile);
        profileNameLabel = (AppCompatTextView)view.findViewById(R.id.txtProfile1);
        logoutButton = (TextView) view.findViewById(R.id.btnLogout);
        changePasswordButton = (TextView) view.findViewById(R.id.changePwdBtn);
        userStatusLabel = (TextView) view.findViewById(R.id.userStatusLabel);
        // The close icon is always hidden on this screen.
        closeButton.setVisibility(View.GONE);
        webView = (WebView) view.findViewById(R.id.webview);
        LinearLayout termsPrivacyLayout  = (LinearLayout) view.findViewById(R.id.terms_privacy);
        switchLayout = (RelativeLayout) view.findViewById(R.id.swicthlayout);
        locationSwitch = (SwitchCompat) view.findViewById(R.id.switch_compat);
        settingsContentView = (LinearLayout) view.findViewById(R.id.settingview);
        webViewPage = (WebView) view.findViewById(R.id.webview);
        progressLayout = (FrameLayout) view.findViewById(R.id.progressLay);
        backLayout = (LinearLayout) view.findViewById(R.id.back);
        progressText = (TextView)view.findViewById(R.id.progress_txt);
        termsButton = (TextView)view.findViewById(R.id.txt_terms);
        privacyButton = (TextView) view.findViewById(R.id.txt_privacy);
        versionLabel = (TextView) view.findViewById(R.id.txt_version);
        helpSupportLayout = (LinearLayout) view.findViewById(R.id.layout_help_support);
        openSourceLayout = (LinearLayout) view.findViewById(R.id.layout_open_source);

        // Default locale language, such as "en" or "fr". An empty value is replaced with "en" so
        // the page URLs always end in a language code.
        language = java.util.Locale.getDefault().getLanguage();
        if (language == null || language.equalsIgnoreCase("")) {
            language = "en";
        }

        TextView lib_name = (TextView) view.findViewById(R.id.lib_name);
        TextView lib_barcode = (TextView) view.findViewById(R.id.lib_barcode);
        // The library card is looked up by the library user ID stored in preferences. Each label
        // shows a bold caption followed by the value.
        LibUser libUser = userSessionManager.getLibUser(AppPreferences.getInstance(context).getLibUserId());
        lib_name.setText(Html.fromHtml("<b>" + getString(R.string.library_name) + "</b>" + " " + libUser.libName));
        lib_barcode.setText(Html.fromHtml("<b>" + getString(R.string.library_barcode) + "</b>" + " " + libUser.barCode));

        setupClickListeners();
        FlurryAgent.onPageView();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in initPreferences and dismisses the progress dialog if it is
        // still showing.
        userSessionManager.close();
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused, or it would not receive the Back key events
        // handled below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // While a sub-page or account view shows the back row, Back restores the
                    // settings content like the back row's own listener does, and consumes the
                    // key.
                    if (backLayout.getVisibility() == View.VISIBLE) {
                        settingsTitleText.setText(getActivity().getResources().getString(R.string.settings));
                        webViewPage.setVisibility(View.GONE);
                        backLayout.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        settingsContentView.setVisibility(View.VISIBLE);
                        settingsLayout.setVisibility(View.VISIBLE);
                        return true;
                    }
                    // Returning false lets the host activity handle Back normally when the main
                    // settings list is already showing.
                    return false;
                }
                return false;
            }
        });
    }
}
