/*
 * Builds the home list from the package's declared activities, skipping itself. It shows each by
 * its manifest label and starts the tapped one by class name.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the audio screens that the manifest declares, by title, and opens the one tapped.
 * It is the parent that every screen names in R.array.activity_000_classes.
 */
public class HomeActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
        final List<ActivityInfo> screens = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        try {
            // Without GET_ACTIVITIES the activities array is not filled in.
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info);
                    // screens and titles grow together, so a list position indexes both.
                    titles.add(String.valueOf(info.loadLabel(getPackageManager())));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is installed while it runs, so this is not expected; it fails
            // loudly instead of showing an empty list.
            throw new IllegalStateException(e);
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName with this context targets the app's own package.
                startActivity(new Intent().setClassName(HomeActivity.this, screens.get(position).name));
            }
        });
    }
}
