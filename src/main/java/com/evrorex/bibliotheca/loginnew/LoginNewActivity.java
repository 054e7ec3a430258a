/*
 * Signs a library user in. The button handler checks the trimmed card number and PIN, then
 * LoginTask posts them to the login service on a background thread. When the answer's status is
 * "1", saveLogin stores the user row, the library user, several preferences, the favourites and
 * the subscription before the UI thread sees the result. onPostExecute then sets the result,
 * possibly opens Home and finishes; otherwise it shows a failure or the server's message and
 * leaves the form open for another try.
 */
package com.evrorex.bibliotheca.loginnew;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evrorex.bibliotheca.HomeActivity;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.LibUser;
import com.evrorex.bibliotheca.models.LoginResponse;
import com.evrorex.bibliotheca.task.MagazineUpdateTask;
import com.evrorex.bibliotheca.utils.AccountSyncer;
import com.evrorex.bibliotheca.utils.AppPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in with a library card number and PIN. A successful sign-in returns 111; started without
 * a result request (from the splash screen), or with no screen left under it (Home finishes on
 * logout), it goes on to HomeActivity.
 */
public class LoginNewActivity extends AppCompatActivity {

    private EditText cardNumberText, pinText;
    private Button loginButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        cardNumberText = findViewById(R.id.login_card_number);
        pinText = findViewById(R.id.login_pin);
        loginButton = findViewById(R.id.login_button);
        progressBar = findViewById(R.id.login_progress);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that input made only of spaces counts as empty.
                String cardNumber = cardNumberText.getText().toString().trim();
                String pin = pinText.getText().toString().trim();
                // The card is checked first, so at most one field shows an error per tap.
                if (cardNumber.isEmpty()) {
                    cardNumberText.setError(getString(R.string.login_new_card_empty));
                } else if (pin.isEmpty()) {
                    pinText.setError(getString(R.string.login_new_pin_empty));
                } else {
                    // The thread pool executor lets the task start at once instead of waiting
                    // behind other tasks on the default serial executor. Card then PIN is the
                    // order doInBackground reads.
                    new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardNumber, pin);
                }
            }
        });
    }

    /**
     * Runs inside doInBackground, so all these database and preference writes happen off the UI
     * thread and finish before onPostExecute runs.
     */
    private void saveLogin(LoginResponse login) {
        DatabaseHelper database = new DatabaseHelper(this);
        database.open();

        ContentValues values = new ContentValues();
        values.put("uuid", login.getUuid());
        values.put("user_id", login.getUser_id());
        values.put("lib_usr_id", login.getLib_usr_id());
        values.put("usr_f_name", login.getName());
        values.put("usr_email", login.getEmail());
        values.put("age_rating", login.getAge_rating());
        values.put("store_id", login.getStore_id());
        values.put("country_code", login.getCountry_code());
        database.updateUser(values);

        LibUser libUser = new LibUser();
        libUser.userId = login.getLib_usr_id();
        libUser.libId = login.getLib_id();
        libUser.libName = login.getLib_name();
        libUser.barCode = login.getBar_code();
        database.saveLibUser(libUser);

        AppPreferences prefs = AppPreferences.getInstance(this);
        prefs.setLibraryUserId(login.getLib_usr_id());
        prefs.setLibraryId(login.getLib_id());
        prefs.setLibraryName(login.getLib_name());
        // UserSyncTask sends this token with each sync.
        prefs.setLibraryAccessToken(login.getToken());
        // Read back as a string ("1" = new user) by the issue screens.
        prefs.putString("isNewUser", login.getIs_new_user());

        // My Collections shows the stored favourites; the splash refreshes them only on later starts.
        MagazineUpdateTask.refreshFavourites(database);

        // The gold subscription that the campaign pop-up and SubscriptionFragment read.
        try {
            // A failure here is caught, so a problem storing the subscription does not turn a good
            // sign-in into the failure toast. Any other exception in saveLogin reaches the catch
            // in doInBackground, which returns null.
            AccountSyncer.storeSubscription(database, login.getUser_id(), login.getUuid(), login.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class LoginTask extends AsyncTask<String, Void, LoginResponse> {

        @Override
        protected void onPreExecute() {
            // Disabled while the request runs, so a second tap cannot start another sign-in.
            loginButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected LoginResponse doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("card", params[0]);
            map.put("pin", params[1]);
            try {
                // The call blocks until the server answers, which is why it runs here. A null body
                // falls through to the failure toast.
                LoginResponse login = ApiServiceFactory.biblimetaService().bibliLogin(map).execute().body();
                if (login != null && "1".equals(login.getStatus())) {
                    saveLogin(login);
                }
                return login;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Network or parsing errors end up here, and null shows the generic failure message.
            return null;
        }

        @Override
        protected void onPostExecute(LoginResponse login) {
            loginButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            if (login == null) {
                Toast.makeText(LoginNewActivity.this, R.string.login_new_failed, Toast.LENGTH_LONG).show();
            } else if ("1".equals(login.getStatus())) {
                // The result is set before any redirect, so a caller waiting for 111 receives it
                // whether or not Home opens.
                setResult(111, new Intent());
                // Both cases leave no screen to come back to, so Home is started before finishing.
                if (getCallingActivity() == null || isTaskRoot()) {
                    startActivity(new Intent(LoginNewActivity.this, HomeActivity.class));
                }
                finish();
            } else {
                // Any status other than "1" shows the server's own message and keeps the form
                // open.
                Toast.makeText(LoginNewActivity.this, login.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
