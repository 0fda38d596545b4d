/*
 * Shows the screen titles in a plain list and starts the matching screen activity when a row is
 * tapped.
 */
package com.norvovex.kumpulanlaguultraman;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one tapped. It is the
 * parent the screens go Up to (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity {
    /**
     * SCREENS and TITLES are parallel arrays: row i shows TITLES[i] and opens SCREENS[i], so both
     * must keep the same length and order, or a tap opens the wrong screen or runs past the end.
     */
    private static final Class<?>[] SCREENS = {
            Audio620745.class, Audio620768.class, Audio620770.class
    };
    private static final int[] TITLES = {
            R.string.Audio620745_activity_title,
            R.string.Audio620768_activity_title,
            R.string.Audio620770_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        String[] titles = new String[TITLES.length];
        // The titles are read once, and the adapter keeps plain strings rather than resource ids.
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }

        ListView list = findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the adapter row, and it equals the array index because the adapter
                // was built from the titles in array order.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
    }
}
