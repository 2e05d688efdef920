/*
 * Collects label/value pairs once in onCreate and shows them in a two-line ListView; nothing
 * refreshes while the screen stays open. The note counts come from DataAdapter's database, which
 * is opened and closed around the two queries. The other figures come from XMPPTransfer,
 * preferences, the job pool and the files in the adapter's data folder.
 */
package com.misatix.android.billionairapp;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app at a glance, opened from MoreSettingsActivity: stored and unseen notes, registered
 * contacts, configured clouds, queued file transfers, the space the notes take, and the days left
 * of the subscription.
 */
public class DashboardActivity extends AppCompatActivity {

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.dashboard);

		List<Map<String, String>> rows = new ArrayList<>();

		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		Cursor notes = dataAdapter.fetchAllBotherMeNotes();
		addRow(rows, R.string.dashboardNotes, "" + notes.getCount());
		// Each cursor is needed only for its count, so it is closed at once.
		notes.close();
		Cursor unseen = dataAdapter.fetchAllBotherMeNotesWhere("sendState = 6");
		addRow(rows, R.string.dashboardUnseenNotes, "" + unseen.getCount());
		unseen.close();
		dataAdapter.close();

		addRow(rows, R.string.dashboardContacts, "" + XMPPTransfer.getNumberOfRegisteredContacts());
		// A negative stored count shows as 0.
		addRow(rows, R.string.dashboardClouds, "" + Math.max(0, FileTransferActivity.getSharedPreferencesInt("cloudCount")));
		addRow(rows, R.string.dashboardTransfers, "" + App.mJobPool.getJobsSize());

		long bytes = 0;
		// Only files directly in the data folder are summed. listFiles gives null when the folder
		// cannot be listed, which leaves 0 bytes.
		File[] files = new File(dataAdapter.getDataPath()).listFiles();
		if (files != null)
			for (File file : files)
				bytes += file.length();
		addRow(rows, R.string.dashboardStorage, ToastActivity.humanReadableByteCount(bytes));

		// Days left as in MoreSettingsActivity's subscription row.
		long runoutTime = FunctionChoiceActivity.getRunoutTime();
		// The server offset is in seconds, so it is scaled to milliseconds before it is added.
		long nowTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
		// Integer division rounds down, so 36 hours left shows 1 day. A run-out time in the past
		// shows 0.
		long daysLeft = runoutTime > nowTime ? (runoutTime - nowTime) / 1000 / 3600 / 24 : 0;
		// Java's formatter does not accept the l in %ld, so it is turned into %d before
		// formatting.
		addRow(rows, R.string.subscription, String.format(getString(R.string.daysLeft).replace("%ld", "%d"), daysLeft));

		ListView list = new ListView(this);
		// The "label" and "value" keys written by addRow go to text1 and text2 of the built-in
		// two-line row.
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "label", "value" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		setContentView(list);
	}

	private void addRow(List<Map<String, String>> rows, int labelId, String value) {
		Map<String, String> row = new HashMap<>();
		row.put("label", getString(labelId));
		row.put("value", value);
		rows.add(row);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this screen and returns to whichever screen opened it. Other items are left
		// unhandled.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
}
