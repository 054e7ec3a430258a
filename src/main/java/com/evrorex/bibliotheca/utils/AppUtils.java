/*
 * Static helpers shared across screens: connectivity checks, Flurry event logging, reading and
 * fetching the user record, age-rating filtering, stored feature switches and screen measurements.
 * The year, month and day fields are global state that dateSetListener overwrites on each pick, so
 * every reader sees the latest pick. getUserByDeviceId chains a blocking network call into a write
 * to DatabaseHelper. Feature switches and display sizes go through AppPreferences.
 */
package com.evrorex.bibliotheca.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.DatePicker;

import com.clevertap.android.sdk.CleverTapAPI;
import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.UserDetails;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AppUtils {

    // The date last picked in the date dialog; today until then.
    public static int year = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Calendar.MONTH is zero-based, with January as 0. DatePicker also reports zero-based months,
     * so month keeps the same form before and after a pick.
     */
    public static int month = Calendar.getInstance().get(Calendar.MONTH);
    public static int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    /**
     * One shared listener: any DatePickerDialog given it writes into the three static fields, so a
     * pick made in one screen is seen everywhere.
     */
    public static DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int pickedYear, int pickedMonth, int dayOfMonth) {
            year = pickedYear;
            month = pickedMonth;
            day = dayOfMonth;
        }
    };

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager, or no active network (null NetworkInfo), reads as offline
        // instead of throwing.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isOnWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // A connection over mobile data or ethernet returns false; only
        // ConnectivityManager.TYPE_WIFI passes.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // ---- analytics: every event goes to Flurry ----

    private static HashMap<String, String> toParams(Map<String, ?> values) {
        HashMap<String, String> params = new HashMap<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            // String.valueOf makes every value a string for Flurry: {"Count": 3} becomes {"Count":
            // "3"}, and a null value becomes the text "null".
            params.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return params;
    }

    /**
     * The action itself becomes the Flurry event name here, while the map forms below log under
     * fixed names such as "Track Event" or "Click".
     */
    public static void trackEvent(Context context, String action, String page, String label) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Page", page);
        params.put("Label", label);
        params.put("OS", "Android");
        FlurryAgent.logEvent(action, params);
    }

    public static void trackEvent(Context context, Map<String, ?> values) {
        FlurryAgent.logEvent("Track Event", toParams(values));
    }

    public static void logEvent(Context context, String action, String page, String label) {
        // Same event as the four-argument trackEvent; the map form of logEvent logs under "Event"
        // instead.
        trackEvent(context, action, page, label);
    }

    public static void logEvent(Context context, Map<String, ?> values) {
        FlurryAgent.logEvent("Event", toParams(values));
    }

    public static void sendEvent(Context context, Map<String, ?> values) {
        FlurryAgent.logEvent("Send Event", toParams(values));
    }

    public static void logClickEvent(Context context, Map<String, ?> values) {
        FlurryAgent.logEvent("Click", toParams(values));
    }

    public static void logSubscriptionEvent(Context context, Map<String, ?> values) {
        FlurryAgent.logEvent("Subscription", toParams(values));
    }

    public static void logPageView(Context context, Map<String, ?> values) {
        FlurryAgent.logEvent("Page View", toParams(values));
    }

    // ---- user ----

    public static UserDetails getUserDetails(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // Opens the database on the calling thread before reading, so each call does disk work
        // wherever it runs.
        databaseHelper.open();
        return databaseHelper.getUserDetails();
    }

    public static UserDetails refreshUserDetails(Context context) {
        return getUserDetails(context);
    }

    /**
     * Asks the server for the user registered on this device and stores a found user. Returns
     * null when the server cannot be reached. Runs on a worker thread.
     */
    public static UserDetails getUserByDeviceId(Context context, String androidId, String countryCode) {
        UserDetails userDetails;
        try {
            // execute() blocks until the answer arrives. Any thrown failure returns null, and an
            // unsuccessful HTTP answer also gives a null body and so a null result.
            userDetails = ApiServiceFactory.servicesRootService().getUserByDevice(androidId, countryCode).execute().body();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // An answer with a null or empty user id is returned but not written, so the local user
        // row changes only when the server names a user id.
        if (userDetails != null && userDetails.getUserID() != null && !userDetails.getUserID().isEmpty()) {
            // Eight fields of the answer are copied into the row; any other fields of the answer
            // are not stored.
            ContentValues values = new ContentValues();
            values.put("user_id", userDetails.getUserID());
            values.put("uuid", userDetails.getUuID());
            values.put("usr_f_name", userDetails.getUsrFName());
            values.put("usr_email", userDetails.getUsrEmail());
            values.put("age_rating", userDetails.getAgeRating());
            values.put("store_id", userDetails.getStoreID());
            values.put("country_code", userDetails.getCountry_Code());
            values.put("is_fb_user", userDetails.getIsFBUser());
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            databaseHelper.open();
            databaseHelper.updateUser(values);
        }
        return userDetails;
    }

    public static void saveUserId(Context context, String userId) {
        // Uses the generic key "user_id", which is separate from AppPreferences' library_user_id
        // key.
        AppPreferences.getInstance(context).putString("user_id", userId);
    }

    public static void handleNewUser(Activity activity) {
        // The result comes back to this activity's onActivityResult with request code 111.
        activity.startActivityForResult(new Intent(activity, LoginNewActivity.class), 111);
    }

    public static void updateCleverTapProfile(Context context, String userId) {
        CleverTapAPI cleverTap = CleverTapAPI.getDefaultInstance(context.getApplicationContext());
        // If getDefaultInstance gives null, the profile push is skipped with no error.
        if (cleverTap != null) {
            HashMap<String, Object> profile = new HashMap<>();
            profile.put("Identity", userId);
            cleverTap.pushProfile(profile);
        }
    }

    /**
     * A magazine's rating passes when it is blank or not above the user's; a blank user rating
     * passes all. Ratings that are not numbers pass.
     */
    public static boolean isAgeRatingAllowed(String userAgeRating, String ageRating) {
        if (userAgeRating == null || userAgeRating.isEmpty() || ageRating == null || ageRating.isEmpty()) {
            return true;
        }
        try {
            // Worked cases: user "16" with magazine "18" gives 18 <= 16, which fails; magazine "
            // 12 " trims to 12 and passes; magazine "PG" throws NumberFormatException and passes.
            return Integer.parseInt(ageRating.trim()) <= Integer.parseInt(userAgeRating.trim());
        } catch (NumberFormatException e) {
            return true;
        }
    }

    // ---- feature switches: a stored boolean of the same name, off by default ----

    public static boolean isTrialOfferEnabled(Context context) {
        return AppPreferences.getInstance(context).getBoolean("isTrialOfferEnabled", false);
    }

    public static boolean isTapjoyEnabled(Context context) {
        return AppPreferences.getInstance(context).getBoolean("isTapjoyEnabled", false);
    }

    public static boolean isGooglePlayEnabled(Context context) {
        return AppPreferences.getInstance(context).getBoolean("isGooglePlayEnabled", false);
    }

    public static boolean isVodafoneLiteUser(Context context) {
        return AppPreferences.getInstance(context).getBoolean("isVodafoneLiteUser", false);
    }

    public static boolean shouldShowVodafoneLogo(Context context) {
        return AppPreferences.getInstance(context).getBoolean("shouldShowVodafoneLogo", false);
    }

    public static boolean isGoogleLogin(Context context) {
        return AppPreferences.getInstance(context).getBoolean("isGoogleLogin", false);
    }

    // ---- screen ----

    public static int getOrientation(Context context) {
        // Returns one of the Configuration.ORIENTATION_ constants for the current resources.
        return context.getResources().getConfiguration().orientation;
    }

    public static int getDeviceOrientation(Context context) {
        return getOrientation(context);
    }

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // Display.getSize gives the area available to the app, which can leave out system bars,
        // not the full physical panel.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static void setDisplayMetrics(Context context, int heightPixels, int widthPixels) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        // Stored as the ints screen_height and screen_width; getInt reads them back as 0 before
        // this is called.
        preferences.putInt("screen_height", heightPixels);
        preferences.putInt("screen_width", widthPixels);
    }

    public static float dpToPx(float dp, Context context) {
        // density is 1.0 at 160 dpi. For example, 16dp on a 2.0 (320 dpi) screen gives 32.0 px,
        // returned as an unrounded float.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dpToPx(dp, context);
    }
}
