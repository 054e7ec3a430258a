/*
 * Shows the account page: onResume reads the user row and the library user from the database,
 * fills four text views made in onCreateView, then reports the name and e-mail to the listener.
 * The listener may be given through setListener before attach, and onAttach takes the host
 * activity only when none was set. onDetach clears it either way, so a fragment reattached after
 * detach falls back to the host.
 */
package com.evrorex.bibliotheca.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.LibUser;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.utils.AppPreferences;

/**
 * The account page of the settings: the signed-in user's name and e-mail, and the library and
 * card number of the stored library user. The listener comes from setListener or, failing that,
 * from the host activity.
 */
public class MyAccountFragment extends Fragment {

    /**
     * Of these four callbacks, only onAccountUpdated is called from this class.
     */
    public interface AccountListener {
        void onAccountUpdated(String name, String email);

        void showDatePickerDialog();

        void onCloseRequested();

        void onSettingsClosed(String gaString);
    }

    private AccountListener listener;
    private TextView nameText;
    private TextView emailText;
    private TextView libraryText;
    private TextView cardText;

    public void setListener(AccountListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The null check gives setListener priority: a listener set before attach is kept, and the
        // host is only the fallback.
        if (listener == null && context instanceof AccountListener) {
            listener = (AccountListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);
        nameText = (TextView) view.findViewById(R.id.my_account_name);
        emailText = (TextView) view.findViewById(R.id.my_account_email);
        libraryText = (TextView) view.findViewById(R.id.my_account_library);
        cardText = (TextView) view.findViewById(R.id.my_account_card);
        return view;
    }

    /**
     * Read on every resume, so a sign-in made on another screen shows when the page comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        showAccount();
    }

    /**
     * Needs the views from onCreateView, which is why it runs from onResume and not from onAttach.
     * The library user is looked up by the id kept in the preferences, not by the user row.
     */
    private void showAccount() {
        DatabaseHelper database = new DatabaseHelper(getActivity());
        if (!database.getDatabase().isOpen()) {
            database.open();
        }
        UserDetails userDetails = database.getUserDetails();
        LibUser libUser = database.getLibUser(AppPreferences.getInstance(getActivity()).getLibUserId());

        String name = userDetails.getUsrFName();
        String email = userDetails.getUsrEmail();
        // Each text comes from a format string resource with the value as its argument, so the
        // label wording lives in the resources.
        nameText.setText(getString(R.string.my_account_name, name));
        emailText.setText(getString(R.string.my_account_email, email));
        libraryText.setText(getString(R.string.my_account_library, libUser.libName));
        cardText.setText(getString(R.string.my_account_card, libUser.barCode));

        if (listener != null) {
            listener.onAccountUpdated(name, email);
        }
    }
}
