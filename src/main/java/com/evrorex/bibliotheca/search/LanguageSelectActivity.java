/*
 * Loads the languages string array and lists each entry's name part in a simple list. On a tap it
 * stores the full tapped entry through AppPreferences, returns result code 100 and finishes.
 */
package com.evrorex.bibliotheca.search;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.utils.AppPreferences;

/**
 * Lists the search languages. The choice is stored as "code,name", the form SearchBibliActivity
 * reads back when this screen returns 100.
 */
public class LanguageSelectActivity extends AppCompatActivity {

    private String[] languages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_select);

        // Each entry is "code,name"; only the name is listed.
        languages = getResources().getStringArray(R.array.languages);
        String[] names = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            // Splitting "fr,French" gives ["fr", "French"], so "French" is shown. An entry with no
            // comma gives one part, and its whole text is shown. Text after a second comma is left
            // out of the label.
            String[] parts = languages[i].split(",");
            names[i] = parts.length > 1 ? parts[1] : parts[0];
        }

        ListView languageList = findViewById(R.id.language_list);
        languageList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexing languages rather than names works because both arrays share positions.
                // The stored value is the raw "code,name" entry, not the label.
                AppPreferences.getInstance(LanguageSelectActivity.this).setLanguagePref(languages[position]);
                setResult(100);
                finish();
            }
        });
    }
}
