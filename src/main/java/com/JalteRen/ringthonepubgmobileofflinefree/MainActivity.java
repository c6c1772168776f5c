/*
 * Builds its list in code, with no layout. It resolves each title resource to a string, shows the
 * strings in a plain ListView, and when a row is tapped starts the activity at the same position
 * in SCREENS.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's main screen (activity 000): lists the screens by their titles and opens the one tapped. */
public class MainActivity extends Activity {
    /**
     * Must keep the same order and length as TITLES, because a row's position indexes both arrays.
     */
    static final Class<?>[] SCREENS = {Audio490033.class, Audio490034.class, Audio490035.class, Audio490036.class,
            Audio490037.class, Audio490038.class, Audio490041.class, Audio490043.class, Audio490044.class,
            Audio490047.class, Audio490050.class, Audio490054.class};
    private static final int[] TITLES = {R.string.Audio490033_activity_title, R.string.Audio490034_activity_title,
            R.string.Audio490035_activity_title, R.string.Audio490036_activity_title,
            R.string.Audio490037_activity_title, R.string.Audio490038_activity_title,
            R.string.Audio490041_activity_title, R.string.Audio490043_activity_title,
            R.string.Audio490044_activity_title, R.string.Audio490047_activity_title,
            R.string.Audio490050_activity_title, R.string.Audio490054_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        // The strings are resolved here because ArrayAdapter displays text, not resource ids.
        for (int i = 0; i < titles.length; i++) titles[i] = getString(TITLES[i]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index. It equals the array index because the adapter
                // received the titles in TITLES order.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
