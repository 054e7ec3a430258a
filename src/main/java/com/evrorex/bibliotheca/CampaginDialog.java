/*
 * Shows a campaign pop-up, sizes its banner and panel to the screen, and sends the accept tap into
 * one of several payment paths. onCreate reads the intent extras and picks the layout, init loads
 * the user, exchange rate and views, and setupClickListeners wires the accept and cancel taps.
 * Purchases start in startGoldPurchase or startFortumoPayment and come back through
 * onActivityResult, keyed by request codes 10001 (in-app billing), 120 (web checkout), 111 (login)
 * and 310. mPurchasePending links a logged purchase start to at most one logged end, and the
 * success paths finish with result 101.
 */
package com.evrorex.bibliotheca;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.dci.evrorex.utils.Values;
import com.flurry.android.FlurryAgent;
import com.googleinappbilling.util.BillingHelper;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.Forex;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.task.PurchaseUploadTask;
import com.evrorex.bibliotheca.utils.AccountSyncer;
import com.evrorex.bibliotheca.utils.AnalyticsLogger;
import com.evrorex.bibliotheca.utils.AppConfig;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;
import com.evrorex.bibliotheca.utils.BillingConstants;
import com.evrorex.bibliotheca.utils.CampaignCallback;
import com.evrorex.bibliotheca.utils.ErrorLogger;
import com.evrorex.bibliotheca.utils.IndiaGoldDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives callbacks from AccountSyncer, PurchaseUploadTask and CampaignCallback. Only
 * onGoldPaymentSelected, onPurchaseUploaded and onSyncCompleted do any work; the other
 * payment-selection callbacks are empty.
 */
public class CampaginDialog extends AppCompatActivity implements AccountSyncer.PaymentView, PurchaseUploadTask.PurchaseUploadListener,
		CampaignCallback{
	/**
	 * Current user record, first read from the database in init. The device-id lookups and
	 * refreshUserDetails replace it later. Every purchase path reads the user id, email and
	 * country code from it, so init must run before any click handler fires.
	 */
	private UserDetails userDetails;
	private com.evrorex.bibliotheca.db.DatabaseHelper dbHelper;
	/**
	 * In-app billing helper, used only on Google Play builds. It is null-checked before a purchase
	 * launches, and onDestroy releases it through releaseBilling.
	 */
	private BillingHelper billingHelper;
	private AccountSyncer presenter;
	/**
	 * SKU of the billing flow now in progress. It is set just before launchPurchaseFlow and read
	 * back for request 10001 in onActivityResult, both as the uploaded product id and to choose
	 * the logged user type.
	 */
	private String pendingSku;

	/**
	 * USD price as the text of a two-decimal double, written by computePrices.
	 */
	private String priceUsd;

	/**
	 * Screen size in pixels, filled in init and used only to size the banner and the panel.
	 */
	private DisplayMetrics displayMetrics;
	/**
	 * Analytics key for the campaign-action logs. The purchase logs call AppConfig.getFlurryKey()
	 * directly instead.
	 */
	private String flurryKey;
	private BillingHelper.PurchaseListener billingListener;
	/**
	 * Non-cancelable spinner created in onCreate. It shows while a device-id lookup runs and is
	 * cancelled when the lookup finds no user or when billing is about to launch. It is also
	 * handed to AccountSyncer.
	 */
	private ProgressDialog progressDialog;

	/**
	 * campaginType comes from the "campagin" extra. "Gold" starts a purchase on accept, and any
	 * other value opens the category screen. The three texts are raw intent extras; description is
	 * parsed as HTML.
	 */
	private String campaginType, description, acceptText, cancelText;
	private ImageView bannerImage, titleImage;
	private ImageView vodafoneBannerImage;
	private TextView descriptionText, acceptButton, cancelButton, oneYearButton, limitedOfferText;
	private LinearLayout goldParentLayout, cancelLayout, offerLayout;
	/**
	 * Value of the screen_type resource. "1", "2" and any other value each select a different
	 * sizing rule in init.
	 */
	private String screenType;
	/**
	 * Both default to empty, so MagazineCategoryDetailActivity receives non-null strings when the
	 * category extras are absent.
	 */
	private String categoryName = "", categoryId = "";

	/**
	 * Local price written by computePrices, using the same two-decimal rounding as priceUsd.
	 */
	private String priceLocal;
	/**
	 * Currency of the first forex row for the user's country, or "USD" when there are no rows.
	 */
	private String currencyCode;
	/**
	 * Rate kept as text and parsed with Float.parseFloat in computePrices. A value that is not
	 * numeric makes the parse throw NumberFormatException.
	 */
	private String exchangeRate;
	private ArrayList<Forex> forexList = new ArrayList<>();

	/**
	 * True between markPurchaseStarted and the next logPurchaseResult, so one purchase start gets
	 * at most one logged end.
	 */
	private boolean mPurchasePending = false;

	/**
	 * Asks the user to switch from Wi-Fi to mobile data. The positive button opens the system
	 * Settings screen and the negative button only dismisses. If building or showing the dialog
	 * throws, a toast with the enable_mobile string is shown instead.
	 */
	private void showMobileDataDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light));
			builder.setTitle("Enable Vodafone mobile data");
			builder.setMessage("We see that your device is connected to a Wi-Fi connection. Please enable Vodafone mobile data on your device to claim this offer and proceed with the payment process.");
			builder.setPositiveButton("Ok" ,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(CampaginDialog.this, getResources().getString(R.string.enable_mobile), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the field to null after disposing, so a second call does nothing.
	 */
	private void releaseBilling() {
		if (billingHelper != null) billingHelper.dispose();
		billingHelper = null;
	}

	/**
	 * Opens an analytics session, records one payment, and closes the session again. It is called
	 * after an in-app purchase result has been passed to the upload task.
	 */
	private void logPaymentEvent(String paymentType, String transactionId, String paymentMode) {
		FlurryAgent.onStartSession(this, AppConfig.getFlurryKey());
		AnalyticsLogger analyticsLogger = new AnalyticsLogger(this);
		analyticsLogger.logPayment("CampaignDialog", paymentType, transactionId, paymentMode);
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Logs the end of a purchase only if a start was marked, and clears the flag before logging,
	 * so a later failure callback for the same purchase adds nothing. A missing user id is
	 * reported as "0". When the purchase_type preference is empty, nothing is logged, but the flag
	 * is still cleared. A logging exception is printed and swallowed.
	 */
	private void logPurchaseResult(String endStatus, String logMsg) {
		if (mPurchasePending) {
			mPurchasePending = false;
			AppPreferences mPrefs =AppPreferences.getInstance(this);
			String userId = userDetails.getUserID();
			if (null == userId) userId = "0";
			String flurrykey = mPrefs.getString("purchase_type", "");
			if (flurrykey!=null && !flurrykey.isEmpty()) {
				try {
					FlurryAgent.onStartSession(CampaginDialog.this, AppConfig.getFlurryKey());
					AnalyticsLogger analyticsLogger = new AnalyticsLogger(CampaginDialog.this);
					analyticsLogger.logPurchaseEnd(flurrykey, endStatus, userId, logMsg);
					FlurryAgent.onEndSession(CampaginDialog.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sets the pending flag even when no purchase_type is stored. startGoldPurchase calls it right
	 * after savePurchaseType("Gold_Ad_Popup"), so on that path the key is non-empty and the start
	 * is logged.
	 */
	private void markPurchaseStarted() {
		mPurchasePending = true;
		String flurrykey = AppPreferences.getInstance(this).getString("purchase_type", "");
		if (flurrykey!=null && !flurrykey.isEmpty())
		{
			try {
				FlurryAgent.onStartSession(CampaginDialog.this, AppConfig.getFlurryKey());
				AnalyticsLogger analyticsLogger = new AnalyticsLogger(CampaginDialog.this);
				analyticsLogger.logPurchaseStart(flurrykey);
				FlurryAgent.onEndSession(CampaginDialog.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logs a successful purchase under the stored purchase_type. Unlike logPurchaseResult, it
	 * leaves mPurchasePending unchanged.
	 */
	private void logPurchaseStatus(String logMsg) {
		String flurrykey = AppPreferences.getInstance(this).getString("purchase_type", "");
		if (flurrykey!=null && !flurrykey.isEmpty()) {
			try {
				FlurryAgent.onStartSession(CampaginDialog.this, AppConfig.getFlurryKey());
				AnalyticsLogger analyticsLogger = new AnalyticsLogger(CampaginDialog.this);
				analyticsLogger.logPurchaseSuccess(flurrykey, logMsg);
				FlurryAgent.onEndSession(CampaginDialog.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Converts fixed base prices into USD and local amounts, choosing the bases by currency and by
	 * the trial flag. Each converted value is rate × base, rounded to two decimals. Example for
	 * INR with rate "0.012": 0.012 × 399.00 = 4.788, round(478.8) = 479, 479 / 100 = 4.79, so
	 * priceUsd is "4.79". With the trial on, 0.012 × 999 = 11.988 gives priceLocal "11.99". It
	 * must run after init has set currencyCode and exchangeRate.
	 */
	private void computePrices() {
		if (this.currencyCode.equals("INR")) {

			String priceUsd = "USD " + String.format("%.2f", Float.parseFloat(exchangeRate) * Float.parseFloat("399.00"));

			// The trial flag picks the lower local base price.
			String priceLocalValue = AppUtils.isTrialOfferEnabled(this) ? "999" : "3999.00";

			double doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat("399.00"));
			// Casting the rounded long to double before dividing by 100 keeps the two decimals;
			// integer division would drop them.
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceUsd = String.valueOf(doubleValue);

			doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat(priceLocalValue));
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceLocal = String.valueOf(doubleValue);
		} else if (this.currencyCode.equals("ZAR")) {
			String priceUsd =   "USD " + String.format("%.2f", Float.parseFloat(exchangeRate) * Float.parseFloat("79.99"));
			String priceLocalValue = AppUtils.isTrialOfferEnabled(this) ? "449" : "699";

			double doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat("79.99"));
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceUsd = String.valueOf(doubleValue);

			doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat(priceLocalValue));
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceLocal = String.valueOf(doubleValue);
		} else if (this.currencyCode.equals("AUD")) {
			String priceUsd = "USD " + String.format("%.2f", Float.parseFloat(exchangeRate) * Float.parseFloat("9.99"));

			String priceLocalValue = AppUtils.isTrialOfferEnabled(this) ? "49.99" : "99.99";

			double doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat("9.99"));
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceUsd = String.valueOf(doubleValue);

			doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat(priceLocalValue));
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceLocal = String.valueOf(doubleValue);
		} else if (this.currencyCode.equals("SGD")) {
			String priceUsd =  "USD " + String.format("%.2f", Float.parseFloat(exchangeRate) * Float.parseFloat("9.99"));

			String priceLocalValue = AppUtils.isTrialOfferEnabled(this) ? "49.99" : "99.99";

			double doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat("9.99"));
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceUsd = String.valueOf(doubleValue);

			doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat(priceLocalValue));
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceLocal = String.valueOf(doubleValue);
		} else if (this.currencyCode.equals("GBP")) {
			String priceUsd =  "USD " + String.format("%.2f", Float.parseFloat(exchangeRate) * Float.parseFloat("9.99"));

			String priceLocalValue = AppUtils.isTrialOfferEnabled(this) ? "49.99" : "99.99";

			double doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat("9.99"));
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceUsd = String.valueOf(doubleValue);

			doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat(priceLocalValue));
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceLocal = String.valueOf(doubleValue);
		} else if (this.currencyCode.equals("USD")) {
			String priceUsd =  "USD " + "9.99";

			if (AppUtils.isTrialOfferEnabled(this)) {
				this.priceLocal = "49.99";
			} else {
				this.priceLocal = "99.99";
			}

			this.priceUsd = "9.99";
		} else if (this.currencyCode.equals("EUR")) {
			String priceUsd=  "USD " + String.format("%.2f", Float.parseFloat(exchangeRate) * Float.parseFloat("9.99"));

			String priceLocalValue = AppUtils.isTrialOfferEnabled(this) ? "49.99" : "99.99";

			double doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat("9.99"));
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceUsd = String.valueOf(doubleValue);

			doubleValue = (Float.parseFloat(exchangeRate) * Float.parseFloat(priceLocalValue));
			doubleValue = (double) Math.round(doubleValue * 100) / 100;
			this.priceLocal = String.valueOf(doubleValue);
		} else {
			String priceUsd=  "USD " + "9.99";

			if (AppUtils.isTrialOfferEnabled(this)) {
				this.priceLocal = "49.99";
			} else {
				this.priceLocal = "99.99";
			}

			this.priceUsd = "9.99";
		}
	}

	/**
	 * Stores "Brain Tree" as the PAYMENT_MODE preference, then opens the web payment screen. The
	 * flurry argument goes in as magId, with fixed subscription "2", itemId "3" and isNewstand
	 * "0". subsType becomes paymentType.
	 */
	private void openBraintreeCheckout(String userId, String priceId, String userEmail, String subsType, String flurry) {
		AppPreferences.getInstance(this).putString("PAYMENT_MODE", "Brain Tree");
		Intent webViewIntent = new Intent(CampaginDialog.this, PaymentWebViewActivity.class);
		webViewIntent.putExtra("userId", userId);
		webViewIntent.putExtra("magId", flurry);

		webViewIntent.putExtra("issueId", "0");
		webViewIntent.putExtra("subscDuration", "");
		webViewIntent.putExtra("editionPrice", "");
		webViewIntent.putExtra("subscription", "2");
		webViewIntent.putExtra("itemId", "3");
		webViewIntent.putExtra("isNewstand", "0");
		webViewIntent.putExtra("priceIdentifier", priceId);
		webViewIntent.putExtra("cc_code", userDetails.getCountry_Code());
		webViewIntent.putExtra("email", userEmail);
		webViewIntent.putExtra("flurry", "MD_SubsPop_Gold");
		webViewIntent.putExtra("paymentType", subsType);
		// Request code 120 is shared with the web path of startGoldPurchase, so both results land
		// in the same onActivityResult branches.
		startActivityForResult(webViewIntent, 120);
	}

	/**
	 * Wires the accept button and the cancel layout. It needs the views found in init, so onCreate
	 * calls it after init.
	 */
	private void setupClickListeners() {
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logs the trial click only when the button shows the exact label init sets for
				// the trial. Changing that label in init means changing this string too.
				if(acceptButton.getText().toString().equals("Try FREE for 30 Days now!")){
					HashMap<String, Object> params = new HashMap<>();
					params.put("OS","Android");
					params.put("Type","Gold Subscription Page");
					params.put("Action","MG Pop Up - Try Free");
					params.put("Page","MG Pop Up");
					AppUtils.logClickEvent(CampaginDialog.this,params);
				}

				// A true vodafone extra takes priority over the campaign type: a lite user starts
				// payment type "3", any other user type "2".
				if (getIntent().hasExtra("vodafone") && getIntent().getBooleanExtra("vodafone", false)) {
					if(AppUtils.isVodafoneLiteUser(CampaginDialog.this)){
						startFortumoPayment("3");
					} else {
						startFortumoPayment("2");
					}
				} else {
					if (campaginType.equals("Gold")) {

						// A user id is already known, so the purchase starts right away after the
						// subscribe event is logged.
						if(userDetails.getUserID()!=null && !userDetails.getUserID().equals("")){
							try {
								FlurryAgent.onStartSession(CampaginDialog.this, flurryKey);
								AnalyticsLogger analyticsLogger = new AnalyticsLogger(CampaginDialog.this);
								analyticsLogger.logCampaignAction("Subscribe");
								FlurryAgent.onEndSession(CampaginDialog.this);

								HashMap<String, Object> params = new HashMap<>();
								params.put("OS", "Android");
								params.put("Page", "Auto");
								params.put("Event", "Subscribe now");
								params.put("Button", "1 month");

								AppUtils.logSubscriptionEvent(CampaginDialog.this, params);

							} catch (Exception e) {
								e.printStackTrace();
							}

							// With isTapjoyEnabled on, users with country code "IN" get
							// IndiaGoldDialog for a one-month plan, and everyone else buys the
							// Tapjoy SKU. Otherwise the monthly SKU is used.
							if(AppUtils.isTapjoyEnabled(CampaginDialog.this)){
								if(userDetails.getCountry_Code().equals("IN")) {
									new IndiaGoldDialog(CampaginDialog.this, "", "", "gold1month").show();
								} else {
									startGoldPurchase("gold", userDetails.getUserID(), userDetails.getUsrEmail(), BillingConstants.GOLD_TAPJOY_SKU, 1, "");
								}

                            }else {
								startGoldPurchase("gold", userDetails.getUserID(), userDetails.getUsrEmail(), BillingConstants.GOLD_MONTHLY_SKU, 1, "");
							}

						} else{
							// No user id is stored. On Google Play builds the user is looked up by
							// device id off the main thread; on other builds the login screen
							// opens with request 111.
							if(AppConfig.getStoreName().equals("Google")&&AppUtils.isGooglePlayEnabled(CampaginDialog.this)){
								new AsyncTask<Void, Void, UserDetails>() {
									@Override
									protected UserDetails doInBackground(Void... params) {
										// Reads the country code from the current userDetails,
										// then replaces the field with whatever the lookup
										// returns. For that reason onPostExecute checks result
										// before using it.
										userDetails = AppUtils.getUserByDeviceId(CampaginDialog.this, AppPreferences.getInstance(CampaginDialog.this).getString("androidid"),userDetails.getCountry_Code());
										return userDetails;
									}

									@Override
									protected void onPostExecute(UserDetails result) {
										super.onPostExecute(result);
										// Drops the result if the pop-up is already closing, so no
										// purchase starts on a finishing activity.
										if (!isFinishing()){
											if (result!=null && result.getUserID()!=null && !result.getUserID().equalsIgnoreCase("")) {

												try {
													FlurryAgent.onStartSession(CampaginDialog.this, flurryKey);
													AnalyticsLogger analyticsLogger = new AnalyticsLogger(CampaginDialog.this);
													analyticsLogger.logCampaignAction("Subscribe");
													FlurryAgent.onEndSession(CampaginDialog.this);

													HashMap<String, Object> params = new HashMap<>();
													params.put("OS", "Android");
													params.put("Page", "Auto");
													params.put("Event", "Subscribe now");
													params.put("Button", "1 month");

													AppUtils.logSubscriptionEvent(CampaginDialog.this, params);

												} catch (Exception e) {
													e.printStackTrace();
													ErrorLogger.log(e);
                                                }

												if(AppUtils.isTapjoyEnabled(CampaginDialog.this)) {

													if (result.getCountry_Code().equals("IN")) {

														new IndiaGoldDialog(CampaginDialog.this, "", "", "gold1month").show();

													} else {
														startGoldPurchase("gold", result.getUserID(), result.getUsrEmail(), BillingConstants.GOLD_TAPJOY_SKU, 1, "");
													}
												} else {
													startGoldPurchase("gold", result.getUserID(), result.getUsrEmail(), BillingConstants.GOLD_MONTHLY_SKU, 1, "");
												}

											} else {
												// The lookup found no user: the spinner closes and
												// no message is shown.
												if (progressDialog != null) progressDialog.cancel();
											}
										}
									}

									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										// Runs on the main thread before the lookup, so the
										// spinner is visible while it runs.
										if (progressDialog!=null) progressDialog.show();
									}
								}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								startActivityForResult(new Intent(CampaginDialog.this,
										LoginNewActivity.class), 111);
							}

						}

					} else {
						// A non-Gold campaign closes the pop-up and opens the category screen with
						// flag 4, passing the category extras read in onCreate.
						finish();
						Intent intent = new Intent(CampaginDialog.this,
								MagazineCategoryDetailActivity.class);
						intent.putExtra("categoryname", categoryName);
						intent.putExtra("categoryid", categoryId);
						intent.putExtra("flag", 4);
						startActivity(intent);
					}
				}
			}
		});

		// The listener is on the whole cancel layout, not on cancelButton. finish() runs after the
		// try block, so the pop-up closes even if logging throws.
		cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					FlurryAgent.onStartSession(CampaginDialog.this, flurryKey);
					AnalyticsLogger analyticsLogger = new AnalyticsLogger(CampaginDialog.this);
					analyticsLogger.logCampaignAction("Not Now");
					FlurryAgent.onEndSession(CampaginDialog.this);

					HashMap<String, Object> params = new HashMap<>();
					params.put("OS", "Android");
					params.put("Type", "Home Page");
					params.put("Action", "MG Pop Up - Not Now");
					params.put("Page", "MG Pop Up");

					AppUtils.logClickEvent(CampaginDialog.this, params);

					HashMap<String, Object> autopassparams = new HashMap<>();
					autopassparams.put("OS", "Android");
					autopassparams.put("Page", "Auto");
					autopassparams.put("Event", "Not Now");
					autopassparams.put("Button", "1 month");

					AppUtils.logSubscriptionEvent(CampaginDialog.this, autopassparams);
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.log(e);
				}

				finish();
			}
		});
	}

	/**
	 * Starts a purchase for a user with a known id; an empty id or "0" only shows an error toast.
	 * On Google Play builds, payment type 1 launches in-app billing for sku, and any other type
	 * goes to openBraintreeCheckout. Other builds open the web checkout with priceIdentifier. The
	 * early returns skip savePurchaseType and markPurchaseStarted, so failed launches log no
	 * start.
	 */
	private void startGoldPurchase(final String priceIdentifier, final String userId, final String userEmail, String sku, int payemntType, String flurry) {
		if (userId == null || userId.isEmpty() || userId.equals("0")) {
			Toast.makeText(CampaginDialog.this, getResources().getString(R.string.some_thing_went_wrong), Toast.LENGTH_LONG).show();
			return;
		}

		if (AppConfig.getStoreName().equals("Google")&&AppUtils.isGooglePlayEnabled(this)) {
			// Google Play build: pay through in-app billing
			if (billingHelper != null) {
				// The click handlers pass 1; other types arrive only through
				// onGoldPaymentSelected.
				if (payemntType != 1) {
					openBraintreeCheckout(userId, "", userEmail, String.valueOf(payemntType), flurry);
				} else {
					if(sku==null||sku.isEmpty()){
						Toast.makeText(CampaginDialog.this, getResources().getString(R.string.some_thing_went_wrong), Toast.LENGTH_LONG).show();
						return;
					}
					// Stored before launch so onActivityResult can read it when request 10001
					// returns.
					pendingSku = sku;
					// The billing flow is tagged with the id in the userDetails field, not with
					// the userId parameter.
					String userIdAndroid = userDetails.getUserID();
					try {
						// Closes any lookup spinner before the billing screen appears.
						if (progressDialog != null) progressDialog.cancel();
						// Request code 10001 and item type "subs" must match the 10001 handling in
						// onActivityResult.
						billingHelper.launchPurchaseFlow(this, pendingSku, 10001, "subs", billingListener, userIdAndroid);
					} catch (Exception e) {
						e.printStackTrace();
						// flagEndAsync clears the helper's in-progress state so one retry can
						// start. If the retry also fails, a toast asks the user to retry and the
						// method returns before logging a start.
						billingHelper.flagEndAsync();
						try {
							billingHelper.launchPurchaseFlow(this, pendingSku, 10001, "subs", billingListener, userIdAndroid);
						} catch (Exception ex) {
							Toast.makeText(CampaginDialog.this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
							billingHelper.flagEndAsync();
							ex.printStackTrace();
							return;
						}
					}
				}

			} else {
				// Without billing the purchase ends here, so the lookup progress dialog closes too.
				if (progressDialog != null) progressDialog.cancel();
				Toast.makeText(CampaginDialog.this,
						getResources().getString(R.string.some_thing_went_wrong), Toast.LENGTH_SHORT)
						.show();
				return;
			}
		} else {
			// Other builds: pay in the web checkout
			Intent webViewIntent = new Intent(CampaginDialog.this, PaymentWebViewActivity.class);
			webViewIntent.putExtra("userId", userId);
			webViewIntent.putExtra("magId", "");
			webViewIntent.putExtra("issueId", "");
			webViewIntent.putExtra("subscDuration", "");
			webViewIntent.putExtra("editionPrice", "");
			webViewIntent.putExtra("subscription", "2");
			webViewIntent.putExtra("itemId", "3");
			webViewIntent.putExtra("isNewstand", "0");
			webViewIntent.putExtra("priceIdentifier", priceIdentifier);
			webViewIntent.putExtra("cc_code", userDetails.getCountry_Code());
			webViewIntent.putExtra("email", userEmail);
			// The "dration" key is passed as it stands.
			webViewIntent.putExtra("dration", "1");
			webViewIntent.putExtra("flurry", "Gold_Ad_Popup");
			startActivityForResult(webViewIntent, 120);
		}

		// Must come before markPurchaseStarted, which reads purchase_type to decide whether to log
		// the start.
		savePurchaseType("Gold_Ad_Popup");
		markPurchaseStarted();
	}

	/**
	 * Stores the key that the purchase start, success and end logs are filed under.
	 */
	private void savePurchaseType(String saveType) {
		AppPreferences.getInstance(CampaginDialog.this).putString("purchase_type", saveType);
	}

	/**
	 * Loads the user and the exchange rate, binds the views, and sizes the layout by screen type,
	 * orientation and the vodafone extra. It then fills the texts, wires the one-year button,
	 * creates the account syncer, and computes prices on Google Play builds. It relies on onCreate
	 * having set the content view and screenType first.
	 */
	private void init() {

		// Creates the helper and opens the database only if it is not already open.
		if (!(dbHelper = new com.evrorex.bibliotheca.db.DatabaseHelper(this)).getDatabase().isOpen()) {
			dbHelper.open();
		}
		userDetails = dbHelper.getUserDetails();

		forexList = dbHelper.getForexList(userDetails.getCountry_Code());

		// With no forex rows the rate is 1 and the currency is USD, so computePrices takes its
		// fixed USD branch.
		if(forexList.size()==0){
			currencyCode = "USD";
			exchangeRate = "1";
		}else{
			// Only the first forex row is used.
			currencyCode = forexList.get(0).getCurrencyCode();
			exchangeRate = forexList.get(0).getDcr();
		}

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		vodafoneBannerImage = findViewById(R.id.mImgBannerVoda);
		bannerImage = findViewById(R.id.mImgBanner);
		titleImage = findViewById(R.id.mTxtTitle);
		descriptionText = findViewById(R.id.mTxtDescription);
		acceptButton = findViewById(R.id.mBtnAccpet);
		cancelButton = findViewById(R.id.mBtnCancel);
		goldParentLayout = findViewById(R.id.mLinearGoldParent);
		cancelLayout = findViewById(R.id.mLinearCancel);
		offerLayout = findViewById(R.id.offer_layout);
		oneYearButton = findViewById(R.id.mbtn_oneyear);
		limitedOfferText = findViewById(R.id.limitedoffer);
		TextView vodafoneofferlitedesc = findViewById(R.id.vodafone_offer_lite_desc);
		// A true vodafone extra swaps the plain banner for the vodafone banner and shows the title
		// and spacer views.
		if (getIntent().hasExtra("vodafone") && getIntent().getBooleanExtra("vodafone", false)) {
			bannerImage.setVisibility(View.GONE);
			vodafoneBannerImage.setVisibility(View.VISIBLE);
			titleImage.setVisibility(View.VISIBLE);
			findViewById(R.id.mImgVodaDummyView).setVisibility(View.VISIBLE);
		}
		// Screen type "1" with vodafone: banner height width/1.3 and panel width width/1.2; at
		// 1080 px that gives 830 and 900. Without vodafone, only the plain banner is resized to
		// width/1.5 (720).
		if (screenType.equals("1")) {
			if (getIntent().hasExtra("vodafone") && getIntent().getBooleanExtra("vodafone", false)) {
				LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						(int) (displayMetrics.widthPixels / 1.3));
				vodafoneBannerImage.setLayoutParams(bannerParams);
				FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams((int) (displayMetrics.widthPixels / 1.2), ViewGroup.LayoutParams.WRAP_CONTENT);
				goldParentLayout.setLayoutParams(parentParams);
			} else {
				LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						(int) (displayMetrics.widthPixels / 1.5));
				bannerImage.setLayoutParams(bannerParams);
			}
		} else if (screenType.equals("2")) {
			// The int casts truncate.
			// Example at widthPixels 1080: a banner of 1080 / 2.5 = 432 and a panel of 1080 / 1.7
			// = 635.
			if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
				LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) (displayMetrics.widthPixels / 2.5));
				bannerImage.setLayoutParams(bannerParams);
				FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams((int) (displayMetrics.widthPixels / 1.7), ViewGroup.LayoutParams.WRAP_CONTENT);
				goldParentLayout.setLayoutParams(parentParams);
			} else {
				// Landscape uses integer division: at a width of 1920, the banner is 480 high and
				// the panel is 640 wide.
				LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, displayMetrics.widthPixels / 4);
				bannerImage.setLayoutParams(bannerParams);
				FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(displayMetrics.widthPixels / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
				goldParentLayout.setLayoutParams(parentParams);
			}
		} else {
			// Other screen types follow the type "2" rule, but the portrait panel is width/1.8
			// (600 at 1080), and the vodafone extra decides which banner gets the height.
			if (getIntent().hasExtra("vodafone") && getIntent().getBooleanExtra("vodafone", false)) {
				if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
					LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (displayMetrics.widthPixels / 2.5));
					vodafoneBannerImage.setLayoutParams(bannerParams);
					FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams((int) (displayMetrics.widthPixels / 1.8), ViewGroup.LayoutParams.WRAP_CONTENT);
					goldParentLayout.setLayoutParams(parentParams);
				} else {
					LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, displayMetrics.widthPixels / 4);
					vodafoneBannerImage.setLayoutParams(bannerParams);
					FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(displayMetrics.widthPixels / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
					goldParentLayout.setLayoutParams(parentParams);
				}
			} else {
				if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
					LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (displayMetrics.widthPixels / 2.5));
					bannerImage.setLayoutParams(bannerParams);
					FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams((int) (displayMetrics.widthPixels / 1.8), ViewGroup.LayoutParams.WRAP_CONTENT);
					goldParentLayout.setLayoutParams(parentParams);
				} else {
					LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, displayMetrics.widthPixels / 4);
					bannerImage.setLayoutParams(bannerParams);
					FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(displayMetrics.widthPixels / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
					goldParentLayout.setLayoutParams(parentParams);
				}
			}
		}

		// The description is followed by a red, struck-through "₹ 249.00" (spans 0 to 8 cover all
		// 8 characters) and then a red "₹ 49.00/month!".
		if (getIntent().hasExtra("vodafone") && getIntent().getBooleanExtra("vodafone", false)) {
			try {
				SpannableString striked = new SpannableString("₹ 249.00");
				striked.setSpan(new ForegroundColorSpan(android.graphics.Color.RED), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				striked.setSpan(new StrikethroughSpan(), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				descriptionText.setText(TextUtils.concat(Html.fromHtml(description), striked, " ", Html.fromHtml("<font color='red'> ₹ 49.00</font>"), "/month!"));
			} catch (Exception e) {
				e.printStackTrace();
				// Fallback: the same price text as plain HTML, without the strikethrough.
				descriptionText.setText(Html.fromHtml(description + "<font color='red'> ₹ 49.00</font>/month!"));
			}
		} else {
			descriptionText.setText(Html.fromHtml(description));
		}

		// True only when the vodafone extra is absent. An extra that is present but false still
		// takes the else branch and shows acceptText.
		if(!getIntent().hasExtra("vodafone")&&!getIntent().getBooleanExtra("vodafone",false)){
			if(!AppUtils.isTapjoyEnabled(this)){
				// The trial label, the one-year offer and the limited-offer note appear only when
				// Tapjoy is off and the trial is on.
				if(AppUtils.isTrialOfferEnabled(this)){
					acceptButton.setText("Try FREE for 30 Days now!");
					offerLayout.setVisibility(View.VISIBLE);
					oneYearButton.setText("GET 1 YEAR ACCESS FOR ₹ 999.00");
					limitedOfferText.setVisibility(View.VISIBLE);
				}else{
					offerLayout.setVisibility(View.GONE);
					acceptButton.setText(acceptText);
				}
			}else{
				offerLayout.setVisibility(View.GONE);
				acceptButton.setText(acceptText);
			}

		}else{
			offerLayout.setVisibility(View.GONE);
			acceptButton.setText(acceptText);
		}

		// Buys the yearly SKU. A user with a known id other than "0" purchases directly; otherwise
		// it uses the same device-id lookup or login fallback as the accept button.
		oneYearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(userDetails.getUserID()!=null &&!userDetails.getUserID().isEmpty()&&!userDetails.getUserID().equals("0")){
					startGoldPurchase("gold", userDetails.getUserID(), userDetails.getUsrEmail(), BillingConstants.GOLD_YEARLY_SKU, 1, "");
				}else {
					if(AppConfig.getStoreName().equals("Google")&&AppUtils.isGooglePlayEnabled(CampaginDialog.this)){
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								// Replaces the field with the lookup result, which onPostExecute
								// then checks.
								userDetails = AppUtils.getUserByDeviceId(CampaginDialog.this, AppPreferences.getInstance(CampaginDialog.this).getString("androidid"),userDetails.getCountry_Code());
								return null;
							}
							@Override
							protected void onPostExecute(Void v) {
								super.onPostExecute(v);

								if(userDetails!=null && userDetails.getUserID()!=null && !userDetails.getUserID().equalsIgnoreCase("")) {
									startGoldPurchase("gold", userDetails.getUserID(), userDetails.getUsrEmail(), BillingConstants.GOLD_YEARLY_SKU, 1, "");
								}else{
									if (progressDialog != null) progressDialog.cancel();
								}

							}
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								if (progressDialog != null) {
									progressDialog.show();
								}
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else {
						startActivityForResult(new Intent(CampaginDialog.this, LoginNewActivity.class), 111);
					}
				}

			}
		});


		cancelButton.setText(cancelText);


		// The syncer gets this activity as its view, the shared spinner, the opened helper and a
		// second new helper.
		presenter = new AccountSyncer(CampaginDialog.this, progressDialog, dbHelper, new com.evrorex.bibliotheca.db.DatabaseHelper(CampaginDialog.this));
		presenter.setUserDetails(userDetails);

		goldParentLayout.setVisibility(View.VISIBLE);

		// Prices and Values are prepared only on Google Play builds, after currencyCode and
		// exchangeRate were set above.
		if (AppConfig.getStoreName().equals("Google")&&AppUtils.isGooglePlayEnabled(this)) {
			computePrices();
			Values.initialize();
		}
	}

	@Override
	public void onMagazinePaymentSelected(int i, String s, String s1, String s2) {
	}

	/**
	 * s is the upload status. "1" logs success and starts an account sync; "-2" logs a no-internet
	 * end; any other value logs a server-validation failure. Both failure paths also refresh
	 * userDetails and show a toast.
	 */
	@Override
	public void onPurchaseUploaded(String s, String s1) {
		if (s.equalsIgnoreCase("1")) {
			logPurchaseStatus(s1);
			// When the sync completes, onSyncCompleted returns result 101 and closes the pop-up.
			presenter.syncAccount(AppPreferences.getInstance(this).getSyncData(this));
		} else if (s.equalsIgnoreCase("-2")) {
			logPurchaseResult(getResources().getString(R.string.flurry_record_no_internet), s1);
			Toast.makeText(CampaginDialog.this, getResources().getString(R.string.please_check_your_internet), Toast.LENGTH_LONG).show();
			userDetails = AppUtils.refreshUserDetails(CampaginDialog.this);
		} else {
			logPurchaseResult(getResources().getString(R.string.flurry_record_server_validation_failed), s1);
			userDetails = AppUtils.refreshUserDetails(CampaginDialog.this);
			Toast.makeText(CampaginDialog.this, getResources().getString(R.string.some_thing_went_wrong), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens FortumoPaymentActivity with request 310 only when the device is not on Wi-Fi. On Wi-Fi
	 * it shows the mobile-data dialog instead.
	 */
	private void startFortumoPayment(String subsType) {
		if(!AppUtils.isOnWifi(CampaginDialog.this)){
			Intent i = new Intent(CampaginDialog.this, FortumoPaymentActivity.class);
			i.putExtra("isGold", subsType);
			startActivityForResult(i, 310);
		} else {
			showMobileDataDialog();
		}
	}

	/**
	 * For a non-zero request code, the billing helper gets the result first on Google Play builds;
	 * whatever it does not consume goes to super. The code then dispatches on the request and
	 * result codes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode != 0) {
			if (AppConfig.getStoreName().equals("Google")&&AppUtils.isGooglePlayEnabled(this)) {
				// results the billing helper does not consume go the normal way
				if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				}
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}

			// Every branch below needs a data intent. A result with null data is only handled by
			// the calls above.
			if (null != data) {
				if (10001 == requestCode && RESULT_OK == resultCode) {
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					// The buyer account is read from this extra and passed to the upload as the
					// email.
					String emailId = data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT");

					String uId = userDetails.getUserID();
					String mId = pendingSku;

					String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

					String userType = getResources().getString(R.string.flurry_payment_type_gold);

					// The Tapjoy SKU is logged with user type "Gold TapJoy"; other SKUs keep the
					// gold payment type string.
					if (pendingSku.equalsIgnoreCase(BillingConstants.GOLD_TAPJOY_SKU)) {
						String tapjoyId = BillingConstants.TAPJOY_ID;
						userType = "Gold TapJoy";
					} else {
						AppUtils.isTrialOfferEnabled(this);
					}

					String countryCode = userDetails.getCountry_Code();
					// Upload purchase data to the server
					new PurchaseUploadTask(CampaginDialog.this, uId, mId, purchaseData, androidId, "1", "", countryCode, emailId, billingHelper);

					// The payment event is logged as soon as the upload task is created, before
					// the upload reports back in onPurchaseUploaded.
					logPaymentEvent(userType, purchaseData, getResources().getString(R.string.flurry_payment_mode_google));
				} else if (requestCode == 310 && resultCode == 311) {
					Intent mIntent = new Intent();
					setResult(101, mIntent);
					finish();
				} else if (requestCode == 310 && resultCode == 312) {
					showPaymentFailedDialog();
				} else if (requestCode == 111 && resultCode == 111) {
					userDetails = dbHelper.getUserDetails();
					if (dbHelper.isSubscribed(
							userDetails.getUuID(), "1")) {
						finish();
					}
				} else if (requestCode == 120 && resultCode == 101) {
					Intent mIntent = new Intent();
					if(data.hasExtra("priceIdentifier")){
						if(data.getStringExtra("priceIdentifier").equalsIgnoreCase("gold")){
							mIntent.putExtra("priceIdentifier", ""+data.getStringExtra("priceIdentifier"));
						}
					}

					setResult(101, mIntent);
					finish();
				} else if (requestCode == 10001 && resultCode == RESULT_CANCELED) {
					String cancelled = getResources().getString(R.string.flurry_record_user_cancelled);
					logPurchaseResult(cancelled, "");
					userDetails = AppUtils.refreshUserDetails(CampaginDialog.this);
				}
			}
		} else {
			if (requestCode == 10001 && resultCode == RESULT_CANCELED) {
				String cancelled = getResources().getString(R.string.flurry_record_user_cancelled);
				logPurchaseResult(cancelled, "");
				userDetails = AppUtils.refreshUserDetails(CampaginDialog.this);
			} else if (requestCode == 120 && resultCode == 102) {
				String cancelled = getResources().getString(R.string.flurry_record_user_cancelled);
				logPurchaseResult(cancelled, "");
				userDetails = AppUtils.refreshUserDetails(CampaginDialog.this);
			}
			}
	}

	@Override
	public void onBookPaymentSelected(int i, String s, String s1, String s2) {
	}

	@Override
	public void onRenewalPaymentSelected(int i, String s, String s1, String s2) {
	}

	@Override
	public void onIssuePaymentSelected(int i, String s, String s1, String s2) {
	}

	/**
	 * Passes the selected payment type and s2 as the flurry value, with the Tapjoy SKU. On Google
	 * Play builds, a type other than 1 goes to the web checkout.
	 */
	@Override
	public void onGoldPaymentSelected(int i, String s, String s1, String s2) {
		startGoldPurchase("gold",userDetails.getUserID(), userDetails.getUsrEmail(), BillingConstants.GOLD_TAPJOY_SKU, i, s2);
	}

	@Override
	public void onOfferSelected(int i, String s, String s1, String s2, String s3, boolean b) {

	}

	@Override
	public void onDialogClosed() {

	}

	/**
	 * Returns result 101, the same code used by the other success paths, and closes the pop-up.
	 */
	@Override
	public void onSyncCompleted(String msg) {
		Intent mIntent = new Intent();
		setResult(101, mIntent);
		finish();
	}

	@Override
	public void onTapjoyAdsLoaded(String moreGoldTapjoyAds, String moreVideosTapjoyAds) {

	}

	/**
	 * super.onBackPressed runs first and closes the pop-up; the "Not Now" events are logged
	 * afterwards, as for the cancel tap. Errors are only printed.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			FlurryAgent.onStartSession(CampaginDialog.this, flurryKey);
			AnalyticsLogger analyticsLogger = new AnalyticsLogger(CampaginDialog.this);
			analyticsLogger.logCampaignAction("Not Now");
			FlurryAgent.onEndSession(CampaginDialog.this);


			HashMap<String, Object> autopassparams = new HashMap<>();
			autopassparams.put("OS", "Android");
			autopassparams.put("Page", "Auto");
			autopassparams.put("Event", "Not Now");
			autopassparams.put("Button", "1 month");

			AppUtils.logSubscriptionEvent(CampaginDialog.this, autopassparams);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a single-button failure dialog. If the dialog cannot be built or shown, a toast is
	 * used instead.
	 */
	private void showPaymentFailedDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light));
			builder.setTitle("Sorry");
			builder.setMessage("Payment Failed!");
			builder.setPositiveButton("Ok" ,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.show();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(CampaginDialog.this, "Payment Failed", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The order matters. The spinner and screenType must exist before init uses them. The layout
	 * is set only when campaginType is "Gold" or "category" (both use campagin_gold); any other
	 * value sets no content view. init runs before setupClickListeners so the views are bound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(CampaginDialog.this, R.style.Theme_PurchaseMessage);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		screenType = this.getResources().getString(R.string.screen_type);

		campaginType = getIntent().getStringExtra("campagin");

		if (campaginType != null && !campaginType.equalsIgnoreCase("")) {
			if (campaginType.equals("Gold")) {
				setContentView(R.layout.campagin_gold);
			} else if (campaginType.equals("category")) {
				setContentView(R.layout.campagin_gold);
			}
		}

		flurryKey = AppConfig.getFlurryKey();

		// Locks portrait for screen type "1" only below Android O.
		if (this.getResources().getString(R.string.screen_type).equals("1") && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		description = getIntent().getStringExtra("description");
		acceptText = getIntent().getStringExtra("accept");
		cancelText = getIntent().getStringExtra("cancel");
		getIntent().getStringExtra("imageURL");

		if (getIntent().hasExtra("categoryname")) {
			categoryName = getIntent().getStringExtra("categoryname");
		}

		if (getIntent().hasExtra("categoryid")) {
			categoryId = getIntent().getStringExtra("categoryid");
		}
		init();
		setupClickListeners();

		HashMap<String, Object> map = new HashMap<>();
		map.put("Page","Mag Subscription popup - Gold");
		map.put("OS","Android");
		AppUtils.logPageView(this,map);
	}

	/**
	 * Billing is released only on Google Play builds, the same condition under which it is used,
	 * and before super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		if (AppConfig.getStoreName().equals("Google")&&AppUtils.isGooglePlayEnabled(this)) {
			releaseBilling();
		}
		super.onDestroy();
	}

}
