/*
 * Hosts a settings screen whose pager shows a single account page, and acts as the listener for
 * account, subscription, interest, storage and family-plan callbacks from its fragments. onCreate
 * opens the local database, keeps a copy of the saved magazine order list, and builds the tab
 * strip before the pager; tab selections are reported as analytics events. Payment flows leave
 * through startActivityForResult with request codes 55, 310 and 20001. onActivityResult turns
 * their results into subscription reloads, order refreshes or, for an in-app purchase, a price
 * conversion followed by a background server upgrade call. A storage move shows a blocking
 * progress dialog that also holds back the back button until the move reports completion or
 * failure. On leaving, finishWithResult checks the current magazine order list against that copy
 * and against preferences to choose the result code for the caller.
 */
package com.evrorex.bibliotheca;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.googleinappbilling.util.BillingHelper;
import com.googleinappbilling.util.Inventory;
import com.googleinappbilling.util.Purchase;
import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.api.ApiServices;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.fragment.BaseFragment;
import com.evrorex.bibliotheca.fragment.FamilyPlanFragment;
import com.evrorex.bibliotheca.fragment.MemoryFragment;
import com.evrorex.bibliotheca.fragment.MyAccountFragment;
import com.evrorex.bibliotheca.fragment.MyInterestsFragment;
import com.evrorex.bibliotheca.fragment.SubscriptionFragment;
import com.evrorex.bibliotheca.fragment.VodafoneSubscriptionDialog;
import com.evrorex.bibliotheca.goldpayment.GoldPaymentActivity;
import com.evrorex.bibliotheca.models.Flag;
import com.evrorex.bibliotheca.models.Forex;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.task.PurchaseTask;
import com.evrorex.bibliotheca.utils.AccountSyncer;
import com.evrorex.bibliotheca.utils.AnalyticsLogger;
import com.evrorex.bibliotheca.utils.AppConfig;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;
import com.evrorex.bibliotheca.utils.BillingConstants;
import com.evrorex.bibliotheca.utils.ErrorLogger;
import com.evrorex.bibliotheca.utils.EvrorexApp;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;

public class SettingsActivity extends AppCompatActivity implements MyInterestsFragment.InterestsListener, MyAccountFragment.AccountListener, AccountSyncer.PaymentView, SubscriptionFragment.SubscriptionListener, PurchaseTask.StorageMoveListener, MemoryFragment.MemoryListener, FamilyPlanFragment.FamilyPlanListener, VodafoneSubscriptionDialog.VodafoneListener {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * screenType is read from resources in onCreate. orderIds is the mag_orderid preference as it
     * was in onCreate, which finishWithResult restores or compares against. roundedPrice,
     * exchangeRate and currencyCode are filled while an in-app purchase result is handled.
     */
    private String screenType, roundedPrice, exchangeRate, orderIds, currencyCode;
    private AccountSyncer accountSyncer;
    private VodafoneSubscriptionDialog goldSubscriptionDialog;
    /**
     * userManager and localStore are both DatabaseHelper instances, but only userManager is opened
     * in onCreate; it supplies user details, forex rates and magazine names.
     */
    private com.evrorex.bibliotheca.db.DatabaseHelper userManager;
    private DatabaseHelper localStore;
    private UserDetails userDetails;
    /**
     * onInterestToggled moves an interest between these two lists. The continue handler empties
     * both once a save with a known uuid goes through.
     */
    private ArrayList<String> selectedInterests = new ArrayList<>();
    private ArrayList<String> deselectedInterests = new ArrayList<>();
    private MyInterestsFragment interestsFragment;
    private LinearLayout topLayout;
    private TextView continueButton;
    private Float localPriceValue;
    /**
     * Set in the background part of the interests save. Its onPostExecute reads and resets it to
     * decide whether to show the change snackbar and log the new names.
     */
    private boolean interestsChanged = false;
    private SettingsPagerAdapter pagerAdapter;
    private BaseFragment baseFragment;
    private FamilyPlanFragment familyPlanFragment;
    private SubscriptionFragment subscriptionFragment;
    private CoordinatorLayout coordinatorLayout;
    private String localPrice;
    private BillingHelper billingHelper;
    private BillingHelper.BillingListener billingListener;
    /**
     * Product id of the last launched in-app purchase. onActivityResult reads it back for request
     * 20001 because the product is not taken from the result intent.
     */
    private String productId;
    private Purchase purchaseRecord;
    /**
     * Created on the first storage move and reused after that. While it is showing, back
     * navigation and onSettingsClosed do nothing.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced with the rates for the user's country on each purchase result. The first entry
     * supplies the currency code and the conversion rate.
     */
    private ArrayList<Forex> forexRates = new ArrayList<>();
    /**
     * Gate for recordPurchaseEvent: an event is logged only while this is true, and logging resets
     * it, so one purchase is reported at most once.
     */
    private boolean purchaseInProgress = false;

    /**
     * Adds a single tab that shows an image view instead of text; this matches the adapter's page
     * count of 1.
     */
    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        for (int indicatorTab = 0; indicatorTab < 1; indicatorTab++) {
            tabLayout.addTab(tabLayout.newTab());
        }
        View view = LayoutInflater.from(this).inflate(R.layout.settings_imageview, null);
        ImageView img = (ImageView) view.findViewById(R.id.image);
        img.setImageResource(R.drawable.settings_location);
        // getTabAt(0) returns a tab only because the loop above added one.
        tabLayout.getTabAt(0).setCustomView(view);
    }

    /**
     * Connects pager and tab strip both ways: swiping a page moves the tab indicator through
     * TabLayoutOnPageChangeListener, and selecting a tab moves the pager and sends an analytics
     * event. tabLayout must already be set by setupTabs.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Each tab position picks a Type and Action pair; for example, position 3 sends
                // Type "My Interests Page" and Action "SP - My Interests". Any position above 6
                // sends only OS and Page.
                HashMap<String, Object> articleParams = new HashMap<String, Object>();
                articleParams.put("OS", "Android");
                if (tab.getPosition() == 0) {
                    articleParams.put("Type", "My Account Page");
                    articleParams.put("Action", "SP - My Account");
                } else if (tab.getPosition() == 1) {
                    articleParams.put("Type", "Redeem Coupon Page");
                    articleParams.put("Action", "SP - Redeem");
                } else if (tab.getPosition() == 2) {
                    articleParams.put("Type", "Memory Page");
                    articleParams.put("Action", "SP - Memory");
                } else if (tab.getPosition() == 3) {
                    articleParams.put("Type", "My Interests Page");
                    articleParams.put("Action", "SP - My Interests");
                } else if (tab.getPosition() == 4) {
                    articleParams.put("Type", "Family Plan Page");
                    articleParams.put("Action", "SP - Family Plan");
                } else if (tab.getPosition() == 5) {
                    articleParams.put("Type", "Country Page");
                    articleParams.put("Action", "SP - Country");
                } else if (tab.getPosition() == 6) {
                    articleParams.put("Type", "Help Page");
                    articleParams.put("Action", "SP - Help");
                }
                articleParams.put("Page", "Settings Page");
                AppUtils.sendEvent(SettingsActivity.this, articleParams);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // With a displayTab extra the pager opens on page 0 and no event is sent here. Without it,
        // the opening page is reported with the same values that selecting tab 0 sends.
        if (getIntent().hasExtra("displayTab")) {
            getIntent().getStringExtra("displayTab").hashCode();
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(0);
            HashMap<String, Object> articleParams = new HashMap<String, Object>();
            articleParams.put("OS", "Android");
            articleParams.put("Type", "My Account Page");
            articleParams.put("Action", "SP - My Account");
            articleParams.put("Page", "Settings Page");
            AppUtils.sendEvent(this, articleParams);
        }
    }

    @Override
    public void onSubscriptionChanged(String subscription) {
        if (null != subscriptionFragment) {
            subscriptionFragment.reloadSubscription();
        }
    }

    @Override
    public void openGoldPayment() {
        savePurchaseType("Settings Page");
        Intent giveGoldPaymentIntent = new Intent(SettingsActivity.this, GoldPaymentActivity.class);
        giveGoldPaymentIntent.putExtra("isFromIssueActivity", "no");
        giveGoldPaymentIntent.putExtra("magazineId", "");
        giveGoldPaymentIntent.putExtra("magazineName", "");
        startActivityForResult(giveGoldPaymentIntent, 55);
    }

    @Override
    public void openFortumoPlanOne() {
        goToFortumoPayment("1");
    }

    @Override
    public void openFortumoPlanTwo() {
        goToFortumoPayment("2");
    }

    @Override
    public void openFortumoPlanThree() {
        goToFortumoPayment("3");
    }

    /**
     * Plan ids "1", "2" and "3" come from the three plan-opening methods above and travel in the
     * isGold extra. In onActivityResult, request 310 with result 311 closes the gold subscription
     * dialog and refreshes orders.
     */
    private void goToFortumoPayment(String planId) {
        Intent fortumoPaymentIntent = new Intent(SettingsActivity.this, FortumoPaymentActivity.class);
        fortumoPaymentIntent.putExtra("isGold", planId);
        startActivityForResult(fortumoPaymentIntent, 310);
    }

    /**
     * Shows a long snackbar on the coordinator layout with yellow, fill-gravity text. The empty OK
     * action only adds a button, since tapping a snackbar action dismisses it. Joining with an
     * empty string turns a null message into the text "null" instead of failing.
     */
    private void showSnackbar(String message) {
        Snackbar snackBar = Snackbar
                .make(coordinatorLayout, "" + message, Snackbar.LENGTH_LONG)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
        snackBar.setActionTextColor(Color.WHITE);
        View sbView = snackBar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.FILL);
        textView.setTextColor(Color.YELLOW);
        snackBar.show();
    }

    @Override
    public void startInAppPurchase() {
        if (billingHelper != null) {
            productId = BillingConstants.PRODUCT_ID;
            String userId = userManager.getUserDetails().getUserID();
            try {
                billingHelper.launchPurchaseFlow(this, productId, 20001, "inapp", billingListener, userId);
            } catch (Exception e) {
                e.printStackTrace();
                billingHelper.dispose();
                try {
                    billingHelper.launchPurchaseFlow(this, productId, 20001, "inapp", billingListener, userId);
                } catch (Exception exception) {
                    showSnackbar(getResources().getString(R.string.plz_try_few_seconds));
                    billingHelper.dispose();
                    exception.printStackTrace();
                }
            }
        } else {
            showSnackbar(getResources().getString(R.string.some_thing_went_wrong));
        }
    }

    @Override
    public void showGoldVodafoneDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Kept in goldSubscriptionDialog so that a successful plan payment (request 310, result
        // 311) can dismiss it.
        goldSubscriptionDialog = VodafoneSubscriptionDialog.newInstance(false);
        goldSubscriptionDialog.show(fragmentManager, "gold_vodafone_subscription");
    }

    @Override
    public void showDatePickerDialog() {
        // 999 is the only id onCreateDialog builds a dialog for; any other id gets null.
        showDialog(999);
    }

    @Override
    public void onAccountUpdated(String name, String email) {
        // Passes the new name and email to the subscription page so it shows the same account data
        // as the account page.
        if (null != subscriptionFragment) {
            subscriptionFragment.updateAccount(name, email);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 55 && resultCode == 65) {
            if (null != subscriptionFragment) {
                subscriptionFragment.reloadSubscription();
            }
        }
        if (requestCode == 10001 && resultCode == RESULT_CANCELED) {
            String userId = userManager.getUserDetails().getUserID();
            recordPurchaseEvent(getResources().getString(R.string.flurry_record_user_cancelled), userId, "");
            UserDetails userDetails = AppUtils.getUserDetails(SettingsActivity.this);
            subscriptionFragment.updateUserDetails(userDetails);
        } else if (requestCode == 310 && resultCode == 311) {
            if (goldSubscriptionDialog != null && goldSubscriptionDialog.isVisible()) {
                goldSubscriptionDialog.dismiss();
                goldSubscriptionDialog = null;
            }
            // Orders are refreshed through accountSyncer using the saved login details.
            reloadOrders();
        } else if (20001 == requestCode) {
            if (RESULT_OK == resultCode) {
                // Only the purchase data is taken from the result intent. The user, product and
                // country come from the local database and the productId field.
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT");
                UserDetails userDetails = userManager.getUserDetails();
                String userId = userDetails.getUserID();
                String productId = this.productId;
                String countryCode = userDetails.getCountry_Code();
                // With no rates stored for the country, the price is treated as US dollars at rate
                // 1. Otherwise the first rate's currency code and dcr value are used.
                forexRates.clear();
                forexRates = userManager.getForexRates(userDetails.getCountry_Code());
                if (forexRates.size() == 0) {
                    currencyCode = "USD";
                    exchangeRate = "1";
                } else {
                    currencyCode = forexRates.get(0).getCurrencyCode();
                    forexRates.get(0).getRate();
                    exchangeRate = forexRates.get(0).getDcr();
                }
                if (billingHelper != null) {
                    // The local price comes from the inventory for the same product id. With no
                    // inventory nothing more happens: the purchase is not consumed and no upgrade
                    // call is made.
                    Inventory inventory1 = billingHelper.queryInventory(BillingConstants.PRODUCT_ID, false);
                    if (inventory1 != null) {
                        localPrice = inventory1.getPrice();
                        // The price text is split on whitespace; the amount is taken from the second part
                        String priceValue[] = localPrice.split("\\s");
                        if (priceValue != null && priceValue.length > 0) {
                            // Example: price text "USD 4.99" with exchange rate "1" gives 1 ×
                            // 4.99. The text must have a second whitespace-separated part, or the
                            // index [1] throws.
                            localPriceValue = Float.parseFloat(exchangeRate) * Float.parseFloat(priceValue[1]);
                        } else {
                            localPriceValue = Float.parseFloat(localPrice);
                        }
                        // Rounds to two decimals: 4.99f × 100.0 is about 498.99999, which rounds
                        // to 499 and gives 4.99.
                        double roundedValue = Math.round(localPriceValue * 100.0) / 100.0;
                        roundedPrice = String.valueOf(roundedValue);
                        // The purchase held in purchaseRecord is consumed before the server call.
                        // The unconverted amount priceValue[1] is sent alongside the converted
                        // roundedPrice.
                        billingHelper.consume(purchaseRecord, null);
                        upgradeAccount(userId, productId, purchaseData, currencyCode, priceValue[1], roundedPrice, countryCode);
                    }
                }
            }
        }
    }

    /**
     * Logs one purchase event inside its own Flurry session, but only while purchaseInProgress is
     * set and savePurchaseType has stored a purchase_type. Exceptions from logging are printed and
     * swallowed.
     */
    private void recordPurchaseEvent(String type, String userId, String millis) {
        if (purchaseInProgress) {
            purchaseInProgress = false;
            String options = AppPreferences.getInstance(SettingsActivity.this).getString("purchase_type", "");
            if (null != options && !options.isEmpty()) {
                try {
                    FlurryAgent.onStartSession(SettingsActivity.this, AppConfig.getFlurryApiKey());
                    new AnalyticsLogger(SettingsActivity.this).logPurchaseEvent(options, type, userId, millis);
                    FlurryAgent.onEndSession(SettingsActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * If either fragment reference is set, the pager is refreshed, which runs getItemPosition on
     * each page and with it the save and refresh hooks there. With neither set, nothing happens.
     */
    public void refreshInterestFragment() {
        if (null != familyPlanFragment) {
            pagerAdapter.notifyDataSetChanged();
        } else if (null != baseFragment) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 999) {
            return null;
        }
        DatePickerDialog dialog = new DatePickerDialog(this,
                AppUtils.dateSetListener, AppUtils.year, AppUtils.month, AppUtils.day);
        DatePicker datePicker = dialog.getDatePicker();
        // Capping the date at the current time keeps future dates out of the picker.
        datePicker.setMaxDate(System.currentTimeMillis());
        return dialog;
    }

    private void reloadOrders() {
        accountSyncer.refresh(AppPreferences.getInstance(this).getLoginDetails(this));
    }

    @Override
    public void startStorageMove(String fromPath, String toPath) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.Theme_PurchaseMessage);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(" ");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(100);
        }
        progressDialog.setProgress(0);
        progressDialog.show();
        new PurchaseTask(SettingsActivity.this, fromPath, toPath);
    }

    @Override
    public void onMoveProgress(String magName, int progress) {
        // Updates are dropped once the activity is finishing or the dialog is gone, so a late
        // callback does not touch a closed window.
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage("Moving files of " + magName);
            progressDialog.setProgress(progress);
        }
    }

    /**
     * The new location is stored both in preferences and in EvrorexApp, and the pages are
     * refreshed to show it. On failure none of this happens.
     */
    @Override
    public void onMoveComplete(String location) {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppPreferences.getInstance(SettingsActivity.this).putString("user_storage", location);
            EvrorexApp.setStoragePath(location);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMoveFailed() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showInsufficientSpaceDialog();
        }
    }

    private void showInsufficientSpaceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Oops! You don't have sufficient free space on your to move all the magazines");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Serves a single page: every position yields a new MyAccountFragment, and only position 0
     * gets this activity as its listener.
     */
    public class SettingsPagerAdapter extends FragmentStatePagerAdapter {

        public SettingsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            MyAccountFragment accountFragment = new MyAccountFragment();
            if (position == 0) {
                accountFragment.setListener(SettingsActivity.this);
            }
            return accountFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }

        /**
         * notifyDataSetChanged calls this for each live page, so it serves as the hook that saves
         * and clears BaseFragment state, saves interest selections and refreshes family-plan and
         * memory pages. The default result from super keeps each page in place instead of
         * recreating it.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof BaseFragment) {
                ((BaseFragment) object).saveState();
            }
            if (object instanceof BaseFragment) {
                ((BaseFragment) object).clearState();
            }
            if (object instanceof MyInterestsFragment) {
                ((MyInterestsFragment) object).saveSelections();
            }
            if (object instanceof FamilyPlanFragment) {
                ((FamilyPlanFragment) object).refreshData();
            }
            if (object instanceof MemoryFragment) {
                ((MemoryFragment) object).refreshData();
            }
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because the single tab shows only the image view set in setupTabs.
            return "";
        }

    }

    @Override
    public void onInterestToggled(String interest, boolean added) {
        if (added) {
            if (deselectedInterests.contains(interest)) {
                deselectedInterests.remove(interest);
            }
            selectedInterests.add(interest);
        } else {
            if (selectedInterests.contains(interest)) {
                selectedInterests.remove(interest);
            }
            deselectedInterests.add(interest);
        }
    }

    @Override
    public void onFragmentResumed(String fqcn) {
        if (fqcn.equalsIgnoreCase(MyInterestsFragment.class.getName())) {
            if (interestsFragment != null) {
                topLayout = (LinearLayout) interestsFragment.getView().findViewById(R.id.topLayout);
                continueButton = (TextView) interestsFragment.getView().findViewById(R.id.continueBtn);
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saving needs a network connection; without one, only a snackbar is
                        // shown.
                        if (AppUtils.isNetworkAvailable(SettingsActivity.this)) {

                            // Both flags are cleared before the id count is checked, so they stay
                            // cleared even when fewer than four magazines are chosen.
                            AppPreferences.getInstance(SettingsActivity.this).putBoolean("myinterest_selected", false);
                            AppPreferences.getInstance(SettingsActivity.this).putBoolean("refresh_myinterest", false);
                            // mag_orderid is a comma-separated id list. The raw text is kept for
                            // logging and copied into mag_temp_selected before it is checked.
                            final String orderIdString[] = AppPreferences.getInstance(SettingsActivity.this).getString("mag_orderid").split(",");
                            final String gaOrders = AppPreferences.getInstance(SettingsActivity.this).getString("mag_orderid");
                            AppPreferences.getInstance(SettingsActivity.this).putString("mag_temp_selected", AppPreferences.getInstance(SettingsActivity.this).getString("mag_orderid"));
                            final String timestampInSeconds = String.valueOf(System.currentTimeMillis() / 1000);
                            // At least four ids are needed. For example, "3,7,9" splits into 3
                            // parts and only shows the choose-four message, while "3,7,9,12" goes
                            // on to the save.
                            if (orderIdString != null && orderIdString.length >= 4) {
                                final String uuid = userManager.getUserDetails().getUuID();
                                if (userManager.getUserDetails().getUserID() != null) {
                                    AppUtils.saveUserId(SettingsActivity.this, userManager.getUserDetails().getUserID());
                                }
                                // Runs with the uuid, the order list and a timestamp in seconds as
                                // strings[0], strings[1] and strings[2].
                                new AsyncTask<String, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(String... strings) {
                                        // If no interest was toggled since the last save, nothing
                                        // is written and onPostExecute shows nothing.
                                        if (selectedInterests.size() > 0 || deselectedInterests.size() > 0) {

                                            // The uuid from strings[0].
                                            final String userUuid = strings[0];
                                            if (userUuid != null && !userUuid.equalsIgnoreCase("")) {
                                                try {
                                                    // With a uuid, the pending lists are emptied so the
                                                    // next save starts with no toggles, and result 115
                                                    // tells the caller the interests changed.
                                                    deselectedInterests.clear();
                                                    selectedInterests.clear();
                                                    interestsChanged = true;
                                                    AppPreferences.getInstance(SettingsActivity.this).putBoolean("myinterest_changed", true);
                                                    setResult(115, new Intent());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    ErrorLogger.logException(e);
                                                }
                                            } else {
                                                // Without a uuid, the pending lists are kept and the
                                                // order list from strings[1] is written back to
                                                // mag_orderid.
                                                interestsChanged = true;
                                                String savedIds = strings[1];
                                                AppPreferences.getInstance(SettingsActivity.this).putString("mag_orderid", savedIds);
                                                AppPreferences.getInstance(SettingsActivity.this).putBoolean("myinterest_changed", true);
                                                setResult(115, new Intent());
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        // Reset before use, so a later run without changes does
                                        // not repeat the snackbar and the log.
                                        if (interestsChanged) {
                                            interestsChanged = false;
                                            showSnackbar(getResources().getString(R.string.interest_changed));
                                            String magazineIds[] = gaOrders.split(",");
                                            String magNames = "";
                                            // Ids are turned into names and joined with commas in
                                            // the same order; for example, ids "3,7" give the name
                                            // of 3, a comma, then the name of 7.
                                            for (int i = 0; i < magazineIds.length; i++) {
                                                if (i != 0) {
                                                    magNames += "," + userManager.getMagazineName(magazineIds[i]);
                                                } else {
                                                    magNames = userManager.getMagazineName(magazineIds[i]);
                                                }
                                            }
                                            // The log runs in its own short Flurry session. Any
                                            // exception is printed and sent to ErrorLogger instead
                                            // of stopping the screen.
                                            String apiKey = AppConfig.getFlurryApiKey();
                                            try {
                                                FlurryAgent.onStartSession(SettingsActivity.this, apiKey);
                                                new AnalyticsLogger(SettingsActivity.this).logInterestsChanged(uuid, magNames);
                                                FlurryAgent.onEndSession(SettingsActivity.this);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ErrorLogger.logException(e);
                                            }
                                        }
                                    }
                                }.execute(uuid, gaOrders, timestampInSeconds);
                            } else {
                                showSnackbar(getResources().getString(R.string.choose_atleast_4category));
                            }
                        } else {
                            showSnackbar(getResources().getString(R.string.check_your_internet_connection));
                        }
                    }
                });
                // Both calls use topLayout and continueButton found above, so they must come after
                // those lookups.
                hideTopLayout();
                updateContinueButtonColor();
            }
        }
    }

    @Override
    public void onCloseRequested() {
        // Result 119 is kept only when finishWithResult takes its branch that starts
        // SplashActivity; its other branches replace it. While the progress dialog is showing,
        // nothing finishes at all.
        setResult(119, new Intent());
        onBackPressed();
    }

    @Override
    public void onMagazineCountChanged(int count) {
        // Four or more magazines (a count above 3) switch the button to the ready colour, matching
        // the four-id minimum the continue handler checks.
        if (count > 3 && continueButton != null) {
            continueButton.setBackgroundColor(getResources().getColor(R.color.magazineColor));
        } else if (continueButton != null) {
            continueButton.setBackgroundColor(getResources().getColor(R.color.my_interest_color));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Refreshing the pager runs getItemPosition on each page, so the pages save and refresh
        // their state across the change.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        screenType = getResources().getString(R.string.screen_type);
        // A screen_type of "1" locks the screen to portrait. Any other value leaves rotation free,
        // and onConfigurationChanged then refreshes the pages.
        if (screenType.equals("1")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinateLayout);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Cleared on every entry, so only a save made during this visit can set it to true.
        AppPreferences.getInstance(this).putBoolean("myinterest_changed", false);
        userManager = new com.evrorex.bibliotheca.db.DatabaseHelper(this);
        // open must run before getUserDetails and before the other methods that query userManager.
        userManager.open();
        localStore = new DatabaseHelper(this);
        userDetails = userManager.getUserDetails();

        accountSyncer = new AccountSyncer(SettingsActivity.this, null, userManager, localStore);
        accountSyncer.init(userDetails);
        // Copy of the order list on entry; finishWithResult restores it or compares against it.
        orderIds = AppPreferences.getInstance(SettingsActivity.this).getString("mag_orderid");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.new_back);
        // setupTabs runs first because setupViewPager attaches listeners to tabLayout.
        setupTabs();
        setupViewPager();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateContinueButtonColor() {
        final String orderId = AppPreferences.getInstance(SettingsActivity.this).getString("mag_orderid");
        // More than three comma-separated ids, i.e. four or more, give the ready colour; either
        // way the button is made visible.
        if (orderId.split(",").length > 3) {
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setBackgroundColor(getResources().getColor(R.color.magazineColor));
        } else {
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setBackgroundColor(getResources().getColor(R.color.my_interest_color));
        }
    }

    private void hideTopLayout() {
        topLayout.setVisibility(View.GONE);
    }

    private void savePurchaseType(String type) {
        AppPreferences.getInstance(this).putString("purchase_type", type);
    }

    @Override
    public void onBackPressed() {
        // While the storage-move dialog is showing, back presses are ignored, so the move cannot
        // be left midway.
        if (progressDialog == null) {
            finishWithResult();
        } else if (progressDialog != null && !progressDialog.isShowing()) {
            finishWithResult();
        }
    }

    @Override
    public void onSettingsClosed(String gaString) {
        // Sets result 121 and finishes directly, skipping the order-list checks in
        // finishWithResult, with the same progress-dialog guard as onBackPressed.
        setResult(121, new Intent());
        if (progressDialog == null) {
            finish();
        } else if (progressDialog != null && !progressDialog.isShowing()) {
            finish();
        }
    }

    /**
     * Picks the caller's result, checked in order. A true hasToStartPreviousActivity extra starts
     * SplashActivity and sets no result. Fewer than four saved ids restore the copy into
     * mag_orderid and mag_temp_selected and return 118. When login is not 1, the result is 115 if
     * the list differs from the copy, else 1. When login is 1, it is 1 if fblogout is 2, else 2.
     */
    private void finishWithResult() {
        if (this.getIntent().hasExtra("hasToStartPreviousActivity")
                && this.getIntent().getBooleanExtra("hasToStartPreviousActivity", false)) {
            startActivity(new Intent(SettingsActivity.this, SplashActivity.class));
        } else if (AppPreferences.getInstance(SettingsActivity.this)
                .getString("mag_orderid").split(",").length < 4) {
            // Example: a copy of "1,2,3,4" and a current list of "1,2" gives 2 parts, so "1,2,3,4"
            // is written back and 118 returned.
            AppPreferences.getInstance(SettingsActivity.this).remove("mag_orderid");
            AppPreferences.getInstance(SettingsActivity.this).putString("mag_orderid", orderIds);
            AppPreferences.getInstance(SettingsActivity.this).putString("mag_temp_selected", orderIds);
            setResult(118, new Intent());
        } else if (!(AppPreferences.getInstance(SettingsActivity.this).getInt("login") == 1)) {
            if (!orderIds.equals(AppPreferences.getInstance(SettingsActivity.this).getString("mag_orderid"))) {
                setResult(115, new Intent());
            } else {
                setResult(1, new Intent());
            }
        } else {
            if (AppPreferences.getInstance(SettingsActivity.this).getInt("fblogout") == 2) {
                setResult(1, new Intent());
            } else {
                setResult(2, new Intent());
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // clearPendingState runs only for a Google login type with a Google login active, and
        // always before super.onDestroy.
        if (AppConfig.getLoginType().equals("Google") && AppUtils.isGoogleLogin(SettingsActivity.this)) {
            clearPendingState();
        }
        super.onDestroy();
    }

    /**
     * Sends the purchase to the server on the thread pool, so it does not wait behind other
     * AsyncTasks on the default serial executor. onPreExecute shows loading on the subscription
     * page.
     */
    private void upgradeAccount(final String userId, String productId, String purchaseData, String inrCurrencyValue, String priceValue, String roundedPrize, String country) {

        AsyncTask upgradeAsyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                ApiServices service = ApiServiceFactory.servicesRootService();
                // The service takes the price before the currency
                Call<Flag> call = service.upgradeAccount(userId, productId, purchaseData, priceValue, inrCurrencyValue, roundedPrize, country);
                String flag = null;
                try {
                    // A failed request or empty body leads to one more attempt with a new Call,
                    // because a Retrofit Call cannot be executed twice. If that also fails, the
                    // flag becomes empty.
                    flag = call.execute().body().getFlag();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        flag = service.upgradeAccount(userId, productId, purchaseData, priceValue, inrCurrencyValue, roundedPrize, country).execute().body().getFlag();
                    } catch (Exception e1) {
                        flag = "";
                        e1.printStackTrace();
                    }
                }
                return flag;

            }

            @Override
            protected void onPostExecute(String flag) {
                super.onPostExecute(flag);
                // Only a flag equal to "1", ignoring case, counts as success; null, empty, "0" and
                // any other value report failure.
                if (flag != null && !flag.equalsIgnoreCase("") && !flag.equalsIgnoreCase("0") && !flag.equalsIgnoreCase("0.0")
                        && flag.equalsIgnoreCase("1")) {
                    // On success with the subscription page attached, that page is told the
                    // purchase is complete. If it is not attached, a try-again message is shown
                    // first, and the success snackbar follows in both cases.
                    if (subscriptionFragment != null && subscriptionFragment.isAdded()) {
                        subscriptionFragment.onPurchaseComplete();
                        if (subscriptionFragment != null && subscriptionFragment.isAdded()) {
                            subscriptionFragment.hideLoading();
                        }
                    } else {
                        showSnackbar("Try Again Later");
                        if (subscriptionFragment != null && subscriptionFragment.isAdded()) {
                            subscriptionFragment.hideLoading();
                        }
                    }
                    showSnackbar("Purchase Successful! Now You Can Share With Your Family And Friends");
                    if (subscriptionFragment != null && subscriptionFragment.isAdded()) {
                        subscriptionFragment.hideLoading();
                    }
                } else {
                    showSnackbar("Purchase Failure Try Again");
                    if (subscriptionFragment != null && subscriptionFragment.isAdded()) {
                        subscriptionFragment.hideLoading();
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (subscriptionFragment != null && subscriptionFragment.isAdded()) {
                    subscriptionFragment.showLoading();
                }
            }
        };
        upgradeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void clearPendingState() {
    }
}
