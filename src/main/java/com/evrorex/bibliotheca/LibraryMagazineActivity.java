package com.evrorex.bibliotheca;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evrorex.bibliotheca.fragment.LibraryDetailFragment;
import com.evrorex.bibliotheca.utils.AppPreferences;

/**
 * The magazines of the signed-in user's library, shown by LibraryDetailFragment.
 */
public class LibraryMagazineActivity extends AppCompatActivity {

    private String libraryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_magazine);

        AppPreferences prefs = AppPreferences.getInstance(this);
        libraryId = prefs.getLibraryId();
        // After a rotation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.library_container, LibraryDetailFragment.newInstance(libraryId, prefs.getLibraryName()))
                    .commit();
        }
    }

    /**
     * Called by LibraryDetailFragment when a magazine card is tapped.
     */
    public void openMagazine(String magazineId) {
        Intent intent = new Intent(this, IssueActivityNew.class);
        intent.putExtra("magazine_id", magazineId);
        intent.putExtra("libraryId", libraryId);
        startActivity(intent);
    }
}
