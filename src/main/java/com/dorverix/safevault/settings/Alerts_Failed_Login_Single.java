/*
 * Shows failed-login alerts one per page, opening at the index passed as POSITION, with a caption
 * giving the current alert's time, and lets the user delete the alert shown. setupPager builds the
 * list from database rows whose image lies in the alerts folder and still exists, hands it to the
 * pager adapter and writes the caption, so it must run after the views are bound and the extra is
 * read. The position field is updated by the callback registered on the pager and is the index the
 * delete button acts on. A delete removes the database row and the list entry, then keeps the
 * screen only while entries remain.
 */
package com.dorverix.safevault.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorverix.safevault.R;
import com.dorverix.safevault.model.AlertRecord;
import com.dorverix.safevault.utils.ImageVaultDatabase;

import java.io.File;
import java.util.ArrayList;

public class Alerts_Failed_Login_Single extends android.support.v7.app.AppCompatActivity {
	ImageVaultDatabase database;
	ArrayList<AlertRecord> alerts = new ArrayList<AlertRecord>();
	ViewPager viewPager;
	/**
	 * Index into alerts of the alert on screen; it starts from the extra, then follows the pager
	 * callback, and is what the delete button passes on.
	 */
	int position = 0;
	ThemeViewPagerAdapter adapter;
	TextView descriptionText;
	LinearLayout deleteLayout;
	ViewPager.OnPageChangeListener pageListener;

	/****************************************************************************************
	 * Will be called when user clicks on delete a selfie
	 ***************************************************************************************/
	private void confirmDelete(final int position) {
		// Alert to confirm before deleting for user safety
		new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_the_alert))
				.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							// Only the database record, found by the alert's id, and the list
							// entry at the same index are removed here.
							public void onClick(DialogInterface dialog, int i) {
								// deleting alert record from database
								database.deleteFailedLogin(alerts.get(position)
										.getId());
								// Removing alert from arrayList

								alerts.remove(position);

								// With no alerts left the screen finishes, and the list screen
								// then reloads on resume and shows its empty text.
								if (alerts.size() > 0) {
									adapter.notifyDataSetChanged();
									// The pager may stay on its index, where onPageSelected does
									// not run: it is run for the alert now shown.
									pageListener.onPageSelected(viewPager.getCurrentItem());
								} else {
									finish();
								}
							}

						})
				.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/****************************************************************************************
	 * This method is used to setup images in pager
	 ***************************************************************************************/
	private void setupPager() {
		// Getting cursor of failed login records from database
		alerts = new ArrayList<AlertRecord>();
		// Columns are looked up by name here; like the list screen, only images in the alerts folder
		// that still exist are kept, so the passed index names the same alert.
		Cursor cursor = database.getFailedLogins();
		// Moving cursor to first position
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Getting column values
				String id = cursor.getString(cursor
						.getColumnIndex("Alerts_ID"));
				String pin = cursor.getString(cursor
						.getColumnIndex("Alerts_PIN"));
				// Dashes become slashes now and underscores become colons when shown, so a stored
				// a-b_c is displayed as a/b:c.
				String time = cursor.getString(
						cursor.getColumnIndex("Alerts_Time")).replace("-", "/");
				String path = cursor.getString(cursor
						.getColumnIndex("Alerts_Image"));
				// Checking failed login alert is still exists or not
				File file = new File(path);
				// Rows whose image file is elsewhere or no longer exists are left out, so indexes
				// count only alerts that the list shows.
				if (path.contains("Safe Vault/.Alerts") && file.exists()) {
					alerts.add(new AlertRecord(id, path, time, pin));
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		// Setting up adapter for viewPager
		adapter = new ThemeViewPagerAdapter(Alerts_Failed_Login_Single.this,
				alerts);
		// Setting adapter to viewpager
		viewPager.setAdapter(adapter);
		// Setting position
		viewPager.setCurrentItem(position);

		// Showing description of the current alert
		descriptionText.setText(getResources().getString(
				R.string.this_person_snopped_on_your)
				+ " "
				+ getResources().getString(R.string.app_name)
				+ "\n"
				+ alerts.get(position).getTime().replace("_", ":"));
	}

	/****************************************************************************************
	 * Actinity life cycle starts from here
	 ***************************************************************************************/
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts_failed_login_activity_single);
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		database = new ImageVaultDatabase(this);
		// Accessing view components
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		descriptionText = (TextView) findViewById(R.id.textViewText);
		deleteLayout = (LinearLayout) findViewById(R.id.layDeleteImage);

		/****************************************************************************************
		 * Delete layout will delete a alert
		 ***************************************************************************************/
		deleteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// This function will delete selfie
				confirmDelete(position);
			}
		});

		// Getting intent contents
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// position of the alert clicked in the list
			position = extras.getInt("POSITION");
		}
		// Seting up viewPager
		setupPager();
		// The callback below stores pos in position and rebuilds the same caption as setupPager
		// for that alert; the other two overrides do nothing.
		viewPager.addOnPageChangeListener(pageListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				position = pos;
				// Changing description text
				descriptionText.setText(getResources().getString(
						R.string.this_person_snopped_on_your)
						+ " "
						+ getResources().getString(R.string.app_name)
						+ "\n"
						+ alerts.get(pos).getTime().replace("_", ":"));
			}

			@Override
			public void onPageScrolled(int pos, float offset, int offsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int scrollState) {
			}
		});
	}
}
