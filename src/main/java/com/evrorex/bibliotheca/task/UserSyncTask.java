/*
 * Checks the signed-in user's session with a sync endpoint and updates stored tokens and library
 * login data from the reply. doInBackground gathers the device id, app version code, user and
 * store ids, push registration id, analytics id and app-open count into a BibliSync, and posts it
 * with the stored auth token. The reply status then decides what changes: "Refresh" stores a new
 * user token, "Logout" clears it, and "Failure" clears the saved library login. onPostExecute
 * hands the reply, or null, to the listener with the auth token read again from preferences. Any
 * exception in the work is caught and gives a null result.
 */
package com.evrorex.bibliotheca.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.clevertap.android.sdk.CleverTapAPI;
import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.api.ApiServices;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.BibliSync;
import com.evrorex.bibliotheca.models.CheckSyncResponse;
import com.evrorex.bibliotheca.models.GetLiveNotification;
import com.evrorex.bibliotheca.models.UserDetails;
import android.os.AsyncTask;
import com.evrorex.bibliotheca.utils.AppPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

public class UserSyncTask extends AsyncTask<Void, Void, CheckSyncResponse> {

    public interface SyncResultListener {
        void onSyncResult(CheckSyncResponse data, String normalToken);
    }

    private Context context;
    private SyncResultListener listener;
    private String token;

    /**
     * The constructor opens a DatabaseHelper on the caller's thread; doInBackground uses it as a
     * fallback source of user details and for the live notification rows.
     */
    public UserSyncTask(Context context, SyncResultListener listener) {
        this.context = context;
        this.listener = listener;
        database = new DatabaseHelper(context);
        if (!database.getDatabase().isOpen()) {
            database.open();
        }
    }

    DatabaseHelper database;

    // do background work
    @Override
    protected CheckSyncResponse doInBackground(Void... params) {
        ApiServices apiServices = ApiServiceFactory.biblimetaService();
        try {
            // A second helper is opened on the worker thread and is the first source of user
            // details.
            DatabaseHelper databaseHelper = new DatabaseHelper(context);

            if (!databaseHelper.getDatabase().isOpen()) {
                databaseHelper.open();
            }
            UserDetails userDetails= databaseHelper.getUserDetails();

            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            String manufacturername = Build.MANUFACTURER;
            String modelname = Build.MODEL;
            String deviceID = manufacturername + " " + modelname;

            if(userDetails!=null) {
                if (userDetails.getUuID() != null && !userDetails.getUuID().isEmpty()) {
                    userDetails.getUuID();
                    userDetails.getUserID();
                }
            }

            List<String> purchased = new ArrayList<>();

            CheckSyncResponse checkSyncResponse = null;

            // The push registration id defaults to "0" when none is stored.
            String adid = AppPreferences.getInstance(context).getString("reg_id", "0");


            TimeZone tz = TimeZone.getTimeZone(TimeZone.getDefault().getDisplayName());
            String timezone = tz.getID();

            UserDetails ud = userDetails;
            // If both helpers return no user, the getUserID call below throws and the task returns
            // null.
            if (ud == null)
                ud = database.getUserDetails();

            String userid = "0";
            String uuid = "0";
            // A missing, empty or "0" user id sends both the user id and the uuid as "0";
            // otherwise both come from the stored user.
            if (ud.getUserID() != null && !ud.getUserID().equals("") && !ud.getUserID().equals("0")) {
                userid = ud.getUserID();
                uuid = ud.getUuID();
            }

            String countryCode = ud.getCountry_Code();


            String language = Locale.getDefault().getLanguage();
            if (language != null && !language.equals("")) {
                language = "en";
            }

            String timeStamp = "" + System.currentTimeMillis() / 1000;

            Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            long currentUnixTimestamp = cl.getTimeInMillis() / 1000; // returns UTC time

            // Only the first notification row is read; each field keeps its empty default when the
            // list is empty or the value is blank.
            ArrayList<GetLiveNotification> notificationList = database.getLiveNotifications();
            String bn = "";
            String limit = "";
            String sel = "";
            String hr = "";
            if (notificationList.size() > 0) {
                if (notificationList.get(0).getBn() != null && !notificationList.get(0).getBn().equals(""))
                    bn = notificationList.get(0).getBn();
            }
            if (notificationList.size() > 0) {
                if (notificationList.get(0).getLimit() != null && !notificationList.get(0).getLimit().equals(""))
                    limit = notificationList.get(0).getLimit();
            }
            if (notificationList.size() > 0) {
                if (notificationList.get(0).getSel() != null && !notificationList.get(0).getSel().equals(""))
                    sel = notificationList.get(0).getSel();
            }
            if (notificationList.size() > 0 && notificationList.get(0).getTime() != null && !notificationList.get(0).getTime().equals("")) {
                hr = notificationList.get(0).getTime();
            } else {
                // With no stored time, each local hour is converted to its GMT hour and quoted.
                // For example, in a zone two hours ahead of GMT, "03" becomes "01"; the items are
                // joined with commas and the trailing comma is removed.
                hr = "01,02,03,04,05,06,07,08,09,10,11,12,13,14,15,16,17,18,19,20,21,22,23,00";
                String[] items = hr.split(",");
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < items.length; i++) {
                    String hour = items[i];
                    Date d = new Date();
                    d.setHours(Integer.parseInt(hour));
                    DateFormat df = new SimpleDateFormat("HH");
                    TimeZone gmt = TimeZone.getTimeZone("GMT");
                    df.setTimeZone(gmt);
                    String timeValue = df.format(d);
                    result.append("\"" + timeValue + "\"");
                    result.append(",");
                }
                hr = result.toString();
                hr = hr.substring(0, hr.length() - 1);
            }

            CleverTapAPI clevertapDefaultInstance;
            try {
                // The analytics id is saved to preferences and read back below, so if getting the
                // instance fails, the last saved id, if any, is sent.
                clevertapDefaultInstance = CleverTapAPI.getDefaultInstance(context.getApplicationContext());
                AppPreferences.getInstance(context).putString("clevertapID", clevertapDefaultInstance.getCleverTapID());
            } catch (Exception e) {
                e.printStackTrace();
            }

            String appVersionName = "";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String clevertapId = AppPreferences.getInstance(context).getString("clevertapID");

            // The app-open counter, default 0, is sent as the last BibliSync value.
            String notificationCount = String.valueOf(AppPreferences.getInstance(context).getInt("AppOpenCount", 0));

            // This second getPackageInfo call is not inside the inner try, so
            // NameNotFoundException here goes to the outer catch and the task returns null.
            BibliSync item = new BibliSync(android_id, String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode), countryCode, "android", "en", String.valueOf(adid), userid, uuid, "android", "cloudLibrary NewsStand",
                    clevertapId, ud.getStoreID(), notificationCount);
            String bibliToken = AppPreferences.getInstance(context).getAuthToken(context);
            Call<CheckSyncResponse> checkSync = apiServices.checkSync(bibliToken, item);
            Response<CheckSyncResponse> response = checkSync.execute();
            checkSyncResponse = response.body();
            if (checkSyncResponse != null) {
                // && binds tighter than ||, so this reads (non-null and "Success") or "Refresh"; a
                // null status throws and is caught, giving a null result.
                if(checkSyncResponse!=null && checkSyncResponse.getStatus().equalsIgnoreCase("Success") || checkSyncResponse.getStatus().equalsIgnoreCase("Refresh")) {
                    if (checkSyncResponse.getStatus().equalsIgnoreCase("Refresh")) {
                        // The new token is kept in the field and saved under MGZ_TKN in the
                        // "usersync" preferences only when it is non-empty; commit writes
                        // synchronously on this worker thread.
                        token = checkSyncResponse.getUser_token();
                        if (token != null && !token.equalsIgnoreCase("")) {
                            SharedPreferences prefs = context.getSharedPreferences("usersync", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("MGZ_TKN", token);
                            editor.commit();
                        }
                    }
                } else if(checkSyncResponse.getStatus().equals("Logout")){
                    SharedPreferences prefs = context.getSharedPreferences("usersync", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("MGZ_TKN", "");
                    editor.commit();
                } else if(checkSyncResponse.getStatus().equals("Failure")){
                    // "Failure" clears seven library login values; any status other than the four
                    // handled here changes nothing but is still returned.
                    AppPreferences.getInstance(context).setLibraryUserId("");
                    AppPreferences.getInstance(context).setLibraryCardNumber("");
                    AppPreferences.getInstance(context).setLibraryPin("");
                    AppPreferences.getInstance(context).setLibraryName("");
                    AppPreferences.getInstance(context).setLibraryEmail("");
                    AppPreferences.getInstance(context).setLibraryAccessToken("");
                    AppPreferences.getInstance(context).setLibraryLoginType("");

                }
                return checkSyncResponse;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    //on post execute
    @Override
    protected void onPostExecute(CheckSyncResponse result) {
        super.onPostExecute(result);
        if (listener != null) {
            // The token passed on is read from AppPreferences at this point, not taken from the
            // token field set during a refresh.
            String bibliToken = AppPreferences.getInstance(context).getAuthToken(context);
            listener.onSyncResult(result,bibliToken);
        }

    }
}
