/*
 * Shows a grid of launcher disguises (the app's own icon plus seven alternative icons and labels)
 * and switches which launcher entry is active. Tapping a cell first disables all eight
 * Navigation_Activity components. selectIcon then enables the one matching the tapped position,
 * stores its label in the SETTINGS preferences and refreshes the grid. On start the stored label
 * is read back into selectedLabel, and getView compares it with each row's label to draw the
 * selection marker.
 */
package com.dorverix.safevault;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class Activity_Fake_Icon extends AppCompatActivity {
    /**
     * The "SETTINGS" preferences, also written by Activity_Hide_App_Icon through the same
     * fake_icon_number and hide_app keys.
     */
    SharedPreferences prefs;
    GridView gridView;
    /**
     * Label of the active disguise. Rows are matched by label text, not by position, so it must
     * equal one of the strings loaded into iconLabels for any marker to appear.
     */
    String selectedLabel;

    /**
     * Parallel with iconLabels: index i of both lists describes grid cell i, and selectIcon relies
     * on the same index order.
     */
    ArrayList<Integer> iconResIds = new ArrayList<>();
    ArrayList<String> iconLabels = new ArrayList<>();


    /**
     * Adapter backed directly by the two lists. getItem and getItemId carry no data, so clicks are
     * handled by position only.
     */
    BaseAdapter iconAdapter = new BaseAdapter() {

        @Override
        public int getCount() {

            return iconResIds.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // Each call inflates a new row view.
            View view =
                    LayoutInflater.from(Activity_Fake_Icon.this)
                            .inflate(R.layout.activity_fake_cover_list_items, null);

            ImageView imageViewIcon = (ImageView) view
                    .findViewById(R.id.imageViewIcon);

            ImageView imageViewIconSelected =
                    (ImageView) view.findViewById(R.id.imageViewIconSelected);

            TextView textViewIconName =
                    (TextView) view.findViewById(R.id.TextViewIconName);

            imageViewIcon.setImageResource(iconResIds.get(position));

            textViewIconName.setText(iconLabels.get(position));

            // Only a row whose label text equals selectedLabel shows the marker, so at most one
            // row is marked unless two labels hold the same text.
            if (iconLabels.get(position).equals(selectedLabel)) {
                imageViewIconSelected.setVisibility(View.VISIBLE);
            } else {
                imageViewIconSelected.setVisibility(View.GONE);
            }

            return view;
        }

    };

    /**
     * Stores the chosen label, not an index, under fake_icon_number. It also sets hide_app to
     * "false", because choosing a disguise leaves a launcher entry enabled, and this keeps the
     * switch in Activity_Hide_App_Icon consistent. apply() writes asynchronously.
     */
    private void saveIconPreference(String icon) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fake_icon_number", icon);
        editor.putString("hide_app", "false");
        editor.apply();
    }

    /**
     * Takes a suffix beginning with a dot and appends it to the package name, so
     * ".Navigation_Activity_Clock" becomes the package name followed by that text. DONT_KILL_APP
     * keeps this process running while the launcher entry disappears.
     */
    private void disableActivity(String activityName) {
        PackageManager pm = getPackageManager();
        ComponentName name = new ComponentName(getPackageName(), getPackageName() + activityName);
        pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Takes a fully qualified class name, resolved in this app's package through the Context
     * constructor of ComponentName.
     */
    private void enableActivity(String activityName) {
        PackageManager packageManager = getPackageManager();
        ComponentName componentName =
                new ComponentName(this, activityName);
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Maps a grid position to a launcher component and label, with positions 0 to 7 following the
     * order of loadIcons; for example, position 2 enables Navigation_Activity_Calculator and
     * stores label_fake_calculator. It must run after all components are disabled, as the click
     * handler does, or two launcher entries could end up enabled at once.
     */
    private void selectIcon(int pos) {

        if (pos == 0) {
            enableActivity("com.dorverix.safevault.Navigation_Activity");
            saveIconPreference(getResources().getString(R.string.app_name));
            selectedLabel = getResources().getString(R.string.app_name);

        } else if (pos == 1) {
            enableActivity("com.dorverix.safevault.Navigation_Activity_Clock");
            saveIconPreference(getResources().getString(R.string.label_fake_clock));
            selectedLabel = getResources().getString(R.string.label_fake_clock);

        } else if (pos == 2) {
            enableActivity("com.dorverix.safevault.Navigation_Activity_Calculator");
            saveIconPreference(getResources().getString(R.string.label_fake_calculator));
            selectedLabel = getResources().getString(R.string.label_fake_calculator);
        } else if (pos == 3) {
            enableActivity("com.dorverix.safevault.Navigation_Activity_Weather");
            saveIconPreference(getResources().getString(R.string.label_fake_weather));
            selectedLabel = getResources().getString(R.string.label_fake_weather);
        } else if (pos == 4) {
            enableActivity("com.dorverix.safevault.Navigation_Activity_Calendar");
            saveIconPreference(getResources().getString(R.string.label_fake_calendar));
            selectedLabel = getResources().getString(R.string.label_fake_calendar);
        } else if (pos == 5) {
            enableActivity("com.dorverix.safevault.Navigation_Activity_Notes");
            saveIconPreference(getResources().getString(R.string.label_fake_notes));
            selectedLabel = getResources().getString(R.string.label_fake_notes);
        } else if (pos == 6) {
            enableActivity("com.dorverix.safevault.Navigation_Activity_Browser");
            saveIconPreference(getResources().getString(R.string.label_fake_browser));
            selectedLabel = getResources().getString(R.string.label_fake_browser);
        } else if (pos == 7) {
            enableActivity("com.dorverix.safevault.Navigation_Activity_Radio");
            saveIconPreference(getResources().getString(R.string.label_fake_radio));
            selectedLabel = getResources().getString(R.string.label_fake_radio);
        }
        // Redraws the grid so the marker moves to the new selection.
        iconAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the two parallel lists. Both must gain entries in the same order, because getView and
     * selectIcon index them by position.
     */
    private void loadIcons() {
        iconResIds = new ArrayList<>();
        iconLabels = new ArrayList<>();

        iconResIds.add(R.drawable.app_icon);
        iconResIds.add(R.mipmap.ic_fake_clock);
        iconResIds.add(R.mipmap.ic_fake_calculator);
        iconResIds.add(R.mipmap.ic_fake_weather);
        iconResIds.add(R.mipmap.ic_fake_calendar);
        iconResIds.add(R.mipmap.ic_fake_notes);
        iconResIds.add(R.mipmap.ic_fake_browser);
        iconResIds.add(R.mipmap.ic_fake_radio);

        iconLabels.add(getResources().getString(R.string.app_name));
        iconLabels.add(getResources().getString(R.string.label_fake_clock));
        iconLabels.add(getResources().getString(R.string.label_fake_calculator));
        iconLabels.add(getResources().getString(R.string.label_fake_weather));
        iconLabels.add(getResources().getString(R.string.label_fake_calendar));
        iconLabels.add(getResources().getString(R.string.label_fake_notes));
        iconLabels.add(getResources().getString(R.string.label_fake_browser));
        iconLabels.add(getResources().getString(R.string.label_fake_radio));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_cover);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getResources().getString(R.string.fake_cover));
        prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);

        // With no saved value the app's own name is assumed, so the first cell shows as selected.
        selectedLabel = prefs.getString("fake_icon_number",getString(R.string.app_name));

        gridView = (GridView) findViewById(R.id.gridView1);
        // The lists are filled before the adapter is attached, so the first layout pass sees all
        // eight cells.
        loadIcons();
        gridView.setAdapter(iconAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabling every entry first means the later enable in selectIcon leaves exactly
                // one launcher component active. Reversing the order would disable the chosen
                // entry again.
                disableActivity(".Navigation_Activity");
                disableActivity(".Navigation_Activity_Clock");
                disableActivity(".Navigation_Activity_Calculator");
                disableActivity(".Navigation_Activity_Notes");
                disableActivity(".Navigation_Activity_Weather");
                disableActivity(".Navigation_Activity_Calendar");
                disableActivity(".Navigation_Activity_Browser");
                disableActivity(".Navigation_Activity_Radio");

                selectIcon(position);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

}
