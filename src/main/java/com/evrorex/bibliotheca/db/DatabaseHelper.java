/*
 * Keeps the app's local data in SQLite through one shared writable connection. getDatabase opens
 * that connection on first use, so callers need not call open first. Lists such as categories,
 * forex rates, notification settings and favourites are saved by wiping the table and inserting
 * the new rows in one transaction. Keyed records such as library cards, magazines, subscriptions
 * and downloads are upserted with CONFLICT_REPLACE on their primary key. Reads map each cursor row
 * onto a model through text, and single-record reads return an object filled with "" instead of
 * null when no row matches. Download rows stay in the table and are hidden through a deleted flag.
 */
package com.evrorex.bibliotheca.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrorex.bibliotheca.models.Category;
import com.evrorex.bibliotheca.models.Forex;
import com.evrorex.bibliotheca.models.GetLiveNotification;
import com.evrorex.bibliotheca.models.GetMagazineData;
import com.evrorex.bibliotheca.models.LibUser;
import com.evrorex.bibliotheca.models.LibraryDownload;
import com.evrorex.bibliotheca.models.Purchases;
import com.evrorex.bibliotheca.models.UserDetails;

import java.util.ArrayList;

/**
 * The app's local store in evrorex.db: the signed-in user, library cards, categories, forex rates,
 * live notification settings, favourites, magazine details, subscriptions, ad interactives and
 * library downloads, one table each. Every text column reads back as "" when empty.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "evrorex.db";
    /**
     * This is the schema version onCreate builds; raising it makes onUpgrade drop and rebuild
     * every table, which discards all stored data.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String USER_TABLE = "user_details";
    private static final String LIB_USER_TABLE = "lib_users";
    private static final String CATEGORY_TABLE = "categories";
    private static final String FOREX_TABLE = "forex";
    private static final String NOTIFICATION_TABLE = "live_notifications";
    private static final String FAVOURITE_TABLE = "favourites";
    private static final String MAGAZINE_TABLE = "magazines";
    private static final String SUBSCRIPTION_TABLE = "subscriptions";
    private static final String INTERACTIVE_TABLE = "interactives";
    private static final String DOWNLOAD_TABLE = "library_downloads";

    /**
     * onCreate creates each name as a TEXT DEFAULT '' column of the user table; adding a name
     * reaches only new installs, because onCreate does not run again on an existing database of
     * the same version.
     */
    private static final String[] USER_COLUMNS = {"uuid", "user_id", "lib_usr_id", "usr_f_name",
            "usr_email", "usr_img", "age_rating", "age_block", "mag_lst_ad_dt", "update_mag_banner_cat",
            "update_magazines_for_category", "store_id", "country_code", "is_fb_user"};

    /**
     * Holds the shared connection once open sets it; it stays null until the first open or
     * getDatabase call.
     */
    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the statement from USER_COLUMNS, e.g. "CREATE TABLE user_details (_id INTEGER
        // PRIMARY KEY AUTOINCREMENT, uuid TEXT DEFAULT '', user_id TEXT DEFAULT '', ...)"; the
        // defaults make any column left out of an insert hold "" instead of NULL.
        StringBuilder userTable = new StringBuilder("CREATE TABLE " + USER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : USER_COLUMNS) {
            userTable.append(", ").append(column).append(" TEXT DEFAULT ''");
        }
        userTable.append(")");
        db.execSQL(userTable.toString());
        // lib_users is keyed by user_id, so saveLibUser's replace keeps at most one card per user.
        db.execSQL("CREATE TABLE " + LIB_USER_TABLE + " (user_id TEXT PRIMARY KEY, lib_id TEXT, lib_name TEXT, bar_code TEXT)");
        // categories, forex, live_notifications and favourites have no key; in this class they are
        // written only through replaceRows, which rewrites the whole table.
        db.execSQL("CREATE TABLE " + CATEGORY_TABLE + " (category_id TEXT, name TEXT, status TEXT)");
        db.execSQL("CREATE TABLE " + FOREX_TABLE + " (country_code TEXT, currency_code TEXT, dcr TEXT, rate TEXT)");
        db.execSQL("CREATE TABLE " + NOTIFICATION_TABLE + " (bn TEXT, notification_limit TEXT, sel TEXT, time TEXT)");
        db.execSQL("CREATE TABLE " + FAVOURITE_TABLE + " (mag_id TEXT, mag_name TEXT, mag_lang TEXT, age_rating TEXT)");
        // mid is the key, so saving a stored magazine again overwrites its row and getMagazineData
        // finds at most one row.
        db.execSQL("CREATE TABLE " + MAGAZINE_TABLE + " (mid TEXT PRIMARY KEY, mag_name TEXT, mag_gold TEXT, is_adsupported TEXT,"
                + " pcat TEXT, scat TEXT, pub_id TEXT, origin_code TEXT, mag_language TEXT, and_first_issue_date TEXT)");
        // Keyed by uuid, so each uuid holds one subscription value and a second save replaces the
        // first.
        db.execSQL("CREATE TABLE " + SUBSCRIPTION_TABLE + " (uuid TEXT PRIMARY KEY, subscription TEXT)");
        // Has no key, so a magazine's rows pile up on each insertInteractives call until
        // deleteInteractives removes them.
        db.execSQL("CREATE TABLE " + INTERACTIVE_TABLE + " (mag_id TEXT, interactive TEXT)");
        // status: "1" while downloading, else "0"; deleted: "1" once the files are gone
        db.execSQL("CREATE TABLE " + DOWNLOAD_TABLE + " (mag_id TEXT, edition_id TEXT, status TEXT, deleted TEXT,"
                + " current_milli_time TEXT, PRIMARY KEY (mag_id, edition_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Covers all ten tables, including the user and download tables, so any version change
        // loses all local data instead of migrating it.
        String[] tables = {USER_TABLE, LIB_USER_TABLE, CATEGORY_TABLE, FOREX_TABLE, NOTIFICATION_TABLE,
                FAVOURITE_TABLE, MAGAZINE_TABLE, SUBSCRIPTION_TABLE, INTERACTIVE_TABLE, DOWNLOAD_TABLE};
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    public void open() {
        // getWritableDatabase creates the file and runs onCreate on first use, or onUpgrade when
        // the stored version differs from DATABASE_VERSION.
        database = getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        // The first caller opens the connection and later callers share the same object.
        if (database == null) {
            open();
        }
        return database;
    }

    // Reopens the connection if it was closed, so the next reads see the stored data.
    public void refreshData() {
        // getDatabase opens the connection when the field is still null; the isOpen check then
        // covers a connection that was closed after it was opened.
        if (!getDatabase().isOpen()) {
            open();
        }
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column,
        // so each query must project every column it later reads through this helper.
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    // ---- user ----

    /**
     * The stored user, or an empty one (every field "") when there is no row.
     */
    public UserDetails getUserDetails() {
        UserDetails userDetails = new UserDetails();
        // Ordered by _id with limit "1", so if several rows exist, the oldest one is read.
        Cursor cursor = getDatabase().query(USER_TABLE, null, null, null, null, null, "_id", "1");
        try {
            boolean found = cursor.moveToFirst();
            userDetails.setUserID(found ? text(cursor, "user_id") : "");
            userDetails.setUuID(found ? text(cursor, "uuid") : "");
            userDetails.setUsrFName(found ? text(cursor, "usr_f_name") : "");
            userDetails.setUsrEmail(found ? text(cursor, "usr_email") : "");
            userDetails.setAgeRating(found ? text(cursor, "age_rating") : "");
            userDetails.setStoreID(found ? text(cursor, "store_id") : "");
            userDetails.setCountry_Code(found ? text(cursor, "country_code") : "");
            userDetails.setIsFBUser(found ? text(cursor, "is_fb_user") : "");
        } finally {
            // The cursor is closed in finally, so it is released even when a column lookup throws.
            cursor.close();
        }
        return userDetails;
    }

    /**
     * Replaces the user row with the given values.
     */
    public void saveUserDetails(ContentValues values) {
        SQLiteDatabase db = getDatabase();
        // If anything throws before setTransactionSuccessful, endTransaction rolls back the delete
        // and the previous user row stays in place.
        db.beginTransaction();
        try {
            db.delete(USER_TABLE, null, null);
            db.insert(USER_TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Changes the given columns of the user row, creating the row when there is none.
     */
    public void updateUser(ContentValues values) {
        SQLiteDatabase db = getDatabase();
        // With no where clause the update changes every row. A result of 0 means the table is
        // empty, so the values are inserted as a new row, and the columns they omit take the ''
        // defaults.
        if (db.update(USER_TABLE, values, null, null) == 0) {
            db.insert(USER_TABLE, null, values);
        }
    }

    // ---- library users ----

    public void saveLibUser(LibUser user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.userId);
        values.put("lib_id", user.libId);
        values.put("lib_name", user.libName);
        values.put("bar_code", user.barCode);
        // CONFLICT_REPLACE on the user_id key overwrites any card already stored for the same
        // user.
        getDatabase().insertWithOnConflict(LIB_USER_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The library card stored for that user, or one with every field "" when there is none.
     */
    public LibUser getLibUser(String userId) {
        LibUser libUser = new LibUser();
        // user_id is the primary key, so at most one row can match.
        Cursor cursor = getDatabase().query(LIB_USER_TABLE, null, "user_id = ?", new String[]{userId}, null, null, null);
        try {
            boolean found = cursor.moveToFirst();
            libUser.userId = found ? text(cursor, "user_id") : "";
            libUser.libId = found ? text(cursor, "lib_id") : "";
            libUser.libName = found ? text(cursor, "lib_name") : "";
            libUser.barCode = found ? text(cursor, "bar_code") : "";
        } finally {
            cursor.close();
        }
        return libUser;
    }

    /**
     * Replaces every row of the table with these, in one transaction.
     */
    private void replaceRows(String table, ArrayList<ContentValues> rows) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // All old rows go first, then the new ones are inserted in list order. For example,
            // saving 3 categories leaves exactly those 3 rows, and an empty list leaves the table
            // empty. Because this runs in one transaction, an exception part way through restores
            // the old contents.
            db.delete(table, null, null);
            for (ContentValues values : rows) {
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- categories ----

    public void saveCategories(ArrayList<Category> list) {
        // Each Category becomes one row of three text values; replaceRows then discards everything
        // stored before.
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (Category category : list) {
            ContentValues values = new ContentValues();
            values.put("category_id", category.getCategory_id());
            values.put("name", category.getName());
            values.put("status", category.getStatus());
            rows.add(values);
        }
        replaceRows(CATEGORY_TABLE, rows);
    }

    /**
     * The categories whose status equals the flag, in stored order.
     */
    public ArrayList<Category> getCategories(String status) {
        ArrayList<Category> categories = new ArrayList<>();
        // rowid order follows the list order of the last save. Only rows whose status text equals
        // the argument exactly are returned, e.g. "1" does not match " 1".
        Cursor cursor = getDatabase().query(CATEGORY_TABLE, null, "status = ?", new String[]{status}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                Category category = new Category();
                category.setCategory_id(text(cursor, "category_id"));
                category.setName(text(cursor, "name"));
                category.setStatus(text(cursor, "status"));
                categories.add(category);
            }
        } finally {
            cursor.close();
        }
        return categories;
    }

    // ---- forex rates ----

    public void saveForexRates(ArrayList<Forex> list) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (Forex forex : list) {
            ContentValues values = new ContentValues();
            values.put("country_code", forex.getCountryCode());
            values.put("currency_code", forex.getCurrencyCode());
            values.put("dcr", forex.getDcr());
            values.put("rate", forex.getRate());
            rows.add(values);
        }
        replaceRows(FOREX_TABLE, rows);
    }

    /**
     * The rates stored for a country; empty when there is none.
     */
    public ArrayList<Forex> getForexRates(String countryCode) {
        ArrayList<Forex> rates = new ArrayList<>();
        // Matches the country code text exactly and keeps the saved order.
        Cursor cursor = getDatabase().query(FOREX_TABLE, null, "country_code = ?", new String[]{countryCode}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                Forex forex = new Forex();
                forex.setCountryCode(text(cursor, "country_code"));
                forex.setCurrencyCode(text(cursor, "currency_code"));
                forex.setDcr(text(cursor, "dcr"));
                forex.setRate(text(cursor, "rate"));
                rates.add(forex);
            }
        } finally {
            cursor.close();
        }
        return rates;
    }

    /**
     * Returns the same list as getForexRates for the same country code.
     */
    public ArrayList<Forex> getForexList(String countryCode) {
        return getForexRates(countryCode);
    }

    // ---- live notifications ----

    public void saveLiveNotifications(ArrayList<GetLiveNotification> list) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (GetLiveNotification notification : list) {
            ContentValues values = new ContentValues();
            values.put("bn", notification.getBn());
            // The model's limit value is stored in the notification_limit column, and
            // getLiveNotifications maps it back to the same setter.
            values.put("notification_limit", notification.getLimit());
            values.put("sel", notification.getSel());
            values.put("time", notification.getTime());
            rows.add(values);
        }
        replaceRows(NOTIFICATION_TABLE, rows);
    }

    public ArrayList<GetLiveNotification> getLiveNotifications() {
        ArrayList<GetLiveNotification> notifications = new ArrayList<>();
        // There is no filter, so every stored setting comes back in saved order.
        Cursor cursor = getDatabase().query(NOTIFICATION_TABLE, null, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                GetLiveNotification notification = new GetLiveNotification();
                notification.setBn(text(cursor, "bn"));
                notification.setLimit(text(cursor, "notification_limit"));
                notification.setSel(text(cursor, "sel"));
                notification.setTime(text(cursor, "time"));
                notifications.add(notification);
            }
        } finally {
            cursor.close();
        }
        return notifications;
    }

    // ---- favourites ----

    public void saveFavourites(ArrayList<Purchases> list) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (Purchases purchase : list) {
            ContentValues values = new ContentValues();
            values.put("mag_id", purchase.getMagId());
            values.put("mag_name", purchase.getMagName());
            values.put("mag_lang", purchase.getMagLang());
            values.put("age_rating", purchase.getAgeRating());
            rows.add(values);
        }
        replaceRows(FAVOURITE_TABLE, rows);
    }

    /**
     * The favourites that match the where fragment (SQL on the favourites columns, e.g.
     * mag_lang='All') and whose age rating is blank or not above the user's; a blank user rating
     * allows all.
     */
    public ArrayList<Purchases> getFavourites(String ageRating, String where) {
        ArrayList<Purchases> purchases = new ArrayList<>();
        // Example: with ageRating "12" and where "mag_lang='All'", the selection becomes
        // (mag_lang='All') AND ('12' = '' OR ... OR CAST(age_rating AS INTEGER) <= 12). A
        // favourite rated 16 drops out, while one rated 7 or blank stays. An empty ageRating makes
        // the first test true and keeps every row that matches where. SQLite casts non-numeric
        // text to 0. where is pasted in as it stands, so it must be a complete condition; an empty
        // string yields "()" and the query fails.
        String selection = "(" + where + ") AND (? = '' OR IFNULL(age_rating, '') = ''"
                + " OR CAST(age_rating AS INTEGER) <= CAST(? AS INTEGER))";
        // The same rating is bound twice, once for each placeholder. Android rejects null bind
        // arguments, so ageRating must not be null.
        Cursor cursor = getDatabase().query(FAVOURITE_TABLE, null, selection, new String[]{ageRating, ageRating}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                Purchases purchase = new Purchases();
                purchase.setMagId(text(cursor, "mag_id"));
                purchase.setMagName(text(cursor, "mag_name"));
                purchase.setMagLang(text(cursor, "mag_lang"));
                purchase.setAgeRating(text(cursor, "age_rating"));
                purchases.add(purchase);
            }
        } finally {
            cursor.close();
        }
        return purchases;
    }

    // ---- magazines ----

    public void saveMagazineData(GetMagazineData data) {
        ContentValues values = new ContentValues();
        values.put("mid", data.getMid());
        values.put("mag_name", data.getMag_Name());
        values.put("mag_gold", data.getMag_gold());
        values.put("is_adsupported", data.getIsAdsupported());
        values.put("pcat", data.getPcat());
        values.put("scat", data.getScat());
        values.put("pub_id", data.getPubId());
        values.put("origin_code", data.getOriginCode());
        values.put("mag_language", data.getMagLanguage());
        values.put("and_first_issue_date", data.getAnd_first_issue_date());
        // A row with the same mid is replaced, so the latest details win.
        getDatabase().insertWithOnConflict(MAGAZINE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<GetMagazineData> getMagazineData(String magId) {
        ArrayList<GetMagazineData> magazines = new ArrayList<>();
        // Returns a list, but mid is the key, so the list holds zero or one entry.
        Cursor cursor = getDatabase().query(MAGAZINE_TABLE, null, "mid = ?", new String[]{magId}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                GetMagazineData data = new GetMagazineData();
                data.setMid(text(cursor, "mid"));
                data.setMag_Name(text(cursor, "mag_name"));
                data.setMag_gold(text(cursor, "mag_gold"));
                data.setIsAdsupported(text(cursor, "is_adsupported"));
                data.setPcat(text(cursor, "pcat"));
                data.setScat(text(cursor, "scat"));
                data.setPubId(text(cursor, "pub_id"));
                data.setOriginCode(text(cursor, "origin_code"));
                data.setMagLanguage(text(cursor, "mag_language"));
                data.setAnd_first_issue_date(text(cursor, "and_first_issue_date"));
                magazines.add(data);
            }
        } finally {
            cursor.close();
        }
        return magazines;
    }

    /**
     * The stored name of a magazine, "" when it is not stored.
     */
    public String getMagazineName(String magId) {
        // Only mag_name is projected, which is all that text needs here.
        Cursor cursor = getDatabase().query(MAGAZINE_TABLE, new String[]{"mag_name"}, "mid = ?", new String[]{magId}, null, null, null);
        try {
            return cursor.moveToFirst() ? text(cursor, "mag_name") : "";
        } finally {
            cursor.close();
        }
    }

    // ---- subscriptions ----

    public void saveSubscription(String uuid, String subscription) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("subscription", subscription);
        // Because uuid is the key, a new value for a uuid replaces the old one, and isSubscribed
        // then matches only the newest value.
        getDatabase().insertWithOnConflict(SUBSCRIPTION_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isSubscribed(String uuid, String subscription) {
        Cursor cursor = getDatabase().query(SUBSCRIPTION_TABLE, null, "uuid = ? AND subscription = ?",
                new String[]{uuid, subscription}, null, null, null);
        try {
            // True when a row holds both values. For example, after saveSubscription(u, "a"),
            // isSubscribed(u, "a") is true and isSubscribed(u, "b") is false.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    // ---- ad interactives ----

    public void deleteInteractives(String magId) {
        // insertInteractives only appends, so calling this first is what turns an insert into a
        // replacement of a magazine's list.
        getDatabase().delete(INTERACTIVE_TABLE, "mag_id = ?", new String[]{magId});
    }

    public void insertInteractives(String magId, ArrayList<String> interactives) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        // The batch runs in one transaction, so the inserts commit together and an exception rolls
        // them all back.
        try {
            for (String interactive : interactives) {
                ContentValues values = new ContentValues();
                values.put("mag_id", magId);
                values.put("interactive", interactive);
                db.insert(INTERACTIVE_TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- library downloads ----

    /**
     * Records a download of an edition, stamped with the current time; a new download of the same
     * edition replaces the old record.
     */
    public void insertLibraryDownload(String magId, String editionId, String status) {
        ContentValues values = new ContentValues();
        values.put("mag_id", magId);
        values.put("edition_id", editionId);
        values.put("status", status);
        values.put("deleted", "0");
        // Stored as the decimal text of System.currentTimeMillis, and getLibraryDownloads reads it
        // back unchanged.
        values.put("current_milli_time", String.valueOf(System.currentTimeMillis()));
        // Replacing on the (mag_id, edition_id) key resets deleted to "0" and stamps a new time
        // when an edition is downloaded again.
        getDatabase().insertWithOnConflict(DOWNLOAD_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The downloads whose files have not been deleted.
     */
    public ArrayList<LibraryDownload> getLibraryDownloads() {
        ArrayList<LibraryDownload> downloads = new ArrayList<>();
        // Filters on the text "0", so a row drops out once updateDeletedStatus sets any other
        // value. The status column is not copied into the model.
        Cursor cursor = getDatabase().query(DOWNLOAD_TABLE, null, "deleted = ?", new String[]{"0"}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                LibraryDownload download = new LibraryDownload();
                download.setMagazineId(text(cursor, "mag_id"));
                download.setEditionId(text(cursor, "edition_id"));
                download.setCurrentMilliTime(text(cursor, "current_milli_time"));
                downloads.add(download);
            }
        } finally {
            cursor.close();
        }
        return downloads;
    }

    public void updateDownloadStatus(String magId, String editionId, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Matches on the full composite key, so at most one row changes; an unknown pair changes
        // nothing and creates no row.
        getDatabase().update(DOWNLOAD_TABLE, values, "mag_id = ? AND edition_id = ?", new String[]{magId, editionId});
    }

    public void updateDeletedStatus(String magId, String editionId, String deleted) {
        ContentValues values = new ContentValues();
        values.put("deleted", deleted);
        // Only the flag changes and the row stays, so getLibraryDownloads hides it while a later
        // insertLibraryDownload resets it to "0".
        getDatabase().update(DOWNLOAD_TABLE, values, "mag_id = ? AND edition_id = ?", new String[]{magId, editionId});
    }

    /**
     * The edition ids of a magazine whose downloads have that status ("1" = downloading).
     */
    public ArrayList<String> getEditionIds(String magId, String status) {
        ArrayList<String> editionIds = new ArrayList<>();
        // For example, status "1" lists the editions of that magazine that are still marked as
        // downloading.
        Cursor cursor = getDatabase().query(DOWNLOAD_TABLE, new String[]{"edition_id"}, "mag_id = ? AND status = ?",
                new String[]{magId, status}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                editionIds.add(text(cursor, "edition_id"));
            }
        } finally {
            cursor.close();
        }
        return editionIds;
    }
}
