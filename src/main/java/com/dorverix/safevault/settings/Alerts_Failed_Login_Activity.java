/*
 * Lists the recorded failed-login attempts, each a captured image with its time and the PIN that
 * was typed, and lets the user open one alert or wipe them all. onResume starts LoadAlertsTask,
 * which reads database rows on a worker thread, keeps only those whose image lies in the alerts
 * folder and still exists, and then attaches the single adapter, which reads the alerts field for
 * every row. Clearing runs from the menu item through a confirmation dialog to DeleteAlertsTask,
 * which empties the folder and the database before reloading the list. Tapping a row passes only
 * its index to the single-alert screen.
 */
package com.dorverix.safevault.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.dorverix.safevault.R;
import com.dorverix.safevault.model.AlertRecord;
import com.dorverix.safevault.utils.ImageVaultDatabase;

import java.io.File;
import java.util.ArrayList;

public class Alerts_Failed_Login_Activity extends android.support.v7.app.AppCompatActivity {
	ImageVaultDatabase database;
	/**
	 * Replaced as a whole on the UI thread by each load rather than edited in place; the adapter
	 * reads this field directly, so the row count and contents follow whichever list was assigned
	 * last.
	 */
	ArrayList<AlertRecord> alerts = new ArrayList<AlertRecord>();
	ListView listView;
	TextView emptyText;
	ProgressBar progressBar;
	/**
	 * One adapter instance is set on the list view again after every load, so the list asks
	 * getCount again and picks up the new alerts list.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		public int getCount() {// Returns total number of alerts
			return alerts.size();
		}

		// The row click handler uses only the position, so item and id lookups return placeholders
		// and nothing depends on them.
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// A new row is inflated on every call instead of reusing convertView; time and PIN come
		// from the alert at the same index, and that alert's image file is then bound to imageView
		// through the chain below.
		public View getView(int position, View convertView, ViewGroup parent) {
			// creating a view which contains the alert image, its date and
			// time and the entered pin and returning it
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.alerts_failed_login_activity_list_items_new, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.imageViewImage);
			TextView dnt = (TextView) view.findViewById(R.id.textViewDnT);

			TextView pin = (TextView) view.findViewById(R.id.textViewPin);
			// Stored times keep underscores where colons belong, so a value like 10_15_30 is shown
			// as 10:15:30.
			dnt.setText(alerts.get(position).getTime().replace("_", ":"));
			pin.setText(alerts.get(position).getPin());
			Picasso.with(Alerts_Failed_Login_Activity.this)
					.load(new File(alerts.get(position).getImagePath())).resize(200, 500).centerCrop()
					.placeholder(R.drawable.progress_animation).into(imageView);
			return view;
		}
	};

	/****************************************************************************************
	 * Will be called when user clicks on clear all alerts button
	 ***************************************************************************************/
	private void showClearConfirmation() {
		// Creating alert to ask confirmation before all alerts are deleted
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources()
				.getString(R.string.are_you_sure));
		builder.setMessage(getResources().getString(R.string.clear_data_description));
		// Only the positive button does any work; deletion runs in DeleteAlertsTask so file and
		// database removal stay off the UI thread, while No just lets the dialog close.
		builder.setPositiveButton("yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DeleteAlertsTask().execute();// This will delete
															// alerts
					}
				}).setNegativeButton("No",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		// Displaying alert
		builder.create().show();
	}

	/****************************************************************************************
	 * Getting all alerts
	 ***************************************************************************************/
	public ArrayList<AlertRecord> loadAlerts() {
		// Builds a new list without touching the alerts field, so the background load can call it
		// and the caller chooses when to swap the result in.
		ArrayList<AlertRecord> list = new ArrayList<AlertRecord>();
		Cursor cursor = database.getFailedLogins();
		// loading all images one by one to list
		if (cursor.moveToFirst()) {
			do {
				// Columns are read by position as id, time, image path and PIN, so this order must
				// match what getFailedLogins returns.
				String id = cursor.getString(0);
				String time = cursor.getString(1);
				String path = cursor.getString(2);
				String pin = cursor.getString(3);
				// checking is file was deleted or not if deleted then it shall
				// not be showen
				if (path.contains("Safe Vault/.Alerts")) {
					File fileToCheck = new File(path);
					if (fileToCheck.exists()) {
						// The constructor takes id, path, time, pin, which is not the order the
						// columns were read in.
						list.add(new AlertRecord(id, path, time, pin));
					}
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/****************************************************************************************
	 * Actinity life cycle start from here
	 ***************************************************************************************/
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts_failed_login_activity);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(getResources().getString(R.string.false_attempt_selfie_name));
		}
		// Initializing database
		database = new ImageVaultDatabase(this);
		emptyText = (TextView) findViewById(R.id.textView2);
		// Accessing View components
		listView = (ListView) findViewById(R.id.listView1);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		/****************************************************************************************
		 * Displaying single alert when a item is clicked in the list
		 ***************************************************************************************/
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Intent to open single view activity
				Intent intent = new Intent(Alerts_Failed_Login_Activity.this,
						Alerts_Failed_Login_Single.class);
				// Only the index is passed; the single screen rebuilds its own list from the
				// database and opens at this index.
				intent.putExtra("POSITION", position);
				// Starting the activity
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_alert, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { // Taking action according to pressed
		// MenuItem
		case R.id.deleteAll:// On delete all alerts button Pressed
			// checking directory and displaying message if there is no alert
			File alertsDir = new File(Environment.getExternalStorageDirectory()
					+ "/Safe Vault/.Alerts");
			// The choice is made from the folder on disk, not from the database or the loaded
			// list: a missing or empty folder only shows a toast and never asks for confirmation.
			if (alertsDir.exists()) {
				/*
				 * If there are no alerts in directory no confirmation message
				 * shall be shown.
				 */
				if (alertsDir.listFiles().length > 0) {
					showClearConfirmation();// Asking cconfirmation to delete
											// alerts
				} else {
					Toast.makeText(
							Alerts_Failed_Login_Activity.this,
							getResources().getString(
									R.string.no_false_attempts_found),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				/*
				 * If directory does not exist there is no alerts to be deleted.
				 */
				Toast.makeText(Alerts_Failed_Login_Activity.this,
						getResources().getString(R.string.no_false_attempts_found),
						Toast.LENGTH_SHORT).show();
			}

			// Returning true marks the item as handled, so the superclass is not consulted for it.
			return true;

		// Up button pressed
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loading on every resume, not just in onCreate, picks up alerts deleted on the single-alert
	 * screen once the user comes back.
	 */
	public void onResume() {
		super.onResume();
		// Starting async task to load all alerts and initialize listView
		new LoadAlertsTask().execute();
	}

	/****************************************************************************************
	 * This class is used to load all alerts
	 ***************************************************************************************/
	private class LoadAlertsTask extends AsyncTask<String, Integer, String> {
		ArrayList<AlertRecord> loaded;

		// Do the long-running work in here
		protected String doLoad(String... urls) {
			// Runs on the worker thread and only builds the new list here; the swap and every view
			// change wait for onPostExecute on the UI thread.
			loaded = loadAlerts();
			return "Executed";
		}

		protected void showAlerts(String result) {
			// The adapter is set right after the new list is swapped in; zero alerts shows the empty
			// text, any other count hides it.
			alerts = loaded;
			listView.setAdapter(adapter);
			progressBar.setVisibility(View.GONE);
			// When all alerts are deleted then this message shall be shown
			if (alerts.size() == 0)
				emptyText.setVisibility(View.VISIBLE);
			else
				emptyText.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			return doLoad(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showAlerts(result);
		}

		@Override
		protected void onPreExecute() {
			// The spinner shows before the worker starts and showAlerts hides it once loading
			// ends.
			progressBar.setVisibility(View.VISIBLE);
		}

	}

	/****************************************************************************************
	 * This class is used to delete all alerts
	 ***************************************************************************************/
	private class DeleteAlertsTask extends AsyncTask<String, Integer, String> {
		// Progress dialog to show in background during deletion
		ProgressDialog progressDialog;

		// Do the long-running work in here
		protected String deleteAllFiles(String... urls) {
			// Removes every file in the folder, whatever it is, then clears all failed-login rows,
			// so disk and database are emptied together; this task only starts after the menu
			// check found files in the folder.
			File fileDirectory = new File(
					Environment.getExternalStorageDirectory()
							+ "/Safe Vault/.Alerts");

			// Getting all alerts
			File[] files = fileDirectory.listFiles();
			// Deleting alerts one by one from directory
			for (File file : files) {
				file.delete();
			}
			// Deleting alerts records from database
			database.clearFailedLogins();
			return "Done";
		}

		/**************************************************************************************
		 * This method is called when Async task is done deleting
		 *************************************************************************************/
		protected void onDeleteFinished(String result) {
			// Loading alerts again, which shall now be empty
			alerts = loadAlerts();
			// Adding list of images to list-view
			listView.setAdapter(adapter);
			// when all alerts are deleted emplty text view shall be displayed
			emptyText.setVisibility(View.VISIBLE);
			// Deleting of all alerts are complete hence progress dialog is
			// dismissed
			progressDialog.dismiss();

		}

		@Override
		protected String doInBackground(String... params) {
			return deleteAllFiles(params);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread: reloads from the database, sets the adapter again, forces the
			// empty text on and closes the dialog opened in onPreExecute.
			onDeleteFinished(result);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created before the worker starts, so it already exists when
			// onDeleteFinished dismisses it.
			progressDialog = new ProgressDialog(Alerts_Failed_Login_Activity.this);
			progressDialog.setMessage(getResources().getString(
					R.string.please_wait));
			progressDialog.show();
		}
	}
}
