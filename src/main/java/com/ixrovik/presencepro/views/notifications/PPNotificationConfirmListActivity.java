/*
 * Lists the stored notification messages read from the notification table, and lets the user
 * delete them one by one or all at once. onCreate loads every row into messages, which the adapter
 * displays; tapping a row shows it in a dialog whose okay button deletes it from the store by its
 * time value and from the list. The clear button empties both the store and the list and removes
 * all status bar notifications, and which header buttons show depends on the previous extra. The
 * activity finishes itself on pause, so each visit reloads the list from the database.
 */
package com.ixrovik.presencepro.views.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.presencepro.adapters.NotificationAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.NotificationStore;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;
import com.ixrovik.virtuoso.models.PPNotificationMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This activity displays all notifications that have been received and stored over time.
 */
public class PPNotificationConfirmListActivity extends Activity implements Comparator<String>
{
	/**
	 * Backs the adapter and the list view; list positions match indexes here, and the item and
	 * delete handlers rely on that.
	 */
	private ArrayList<PPNotificationMessage> messages = null;
	NotificationManager notificationManager = null;
	private ListView listView = null;
	private Button clearButton = null;
	private Button finishButton = null;
	private Button backButton = null;
	private View headerView = null;
	private Context context = null;
	private NotificationAdapter adapter = null;
	/**
	 * Static, so it is shared with any other instance of this activity; each onCreate reassigns
	 * it.
	 */
	private static NotificationStore notificationStore = null;
	private SQLiteDatabase database = null;

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{	
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id)
		{
			// position is captured as final so that the okay handler deletes the same entry that
			// was shown.
			String message = messages.get(position).getMessage();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(PPNotificationConfirmListActivity.this);
			
			View popupView = getLayoutInflater().inflate(R.layout.gcm_dialog, null);
			((TextView)popupView.findViewById(R.id.tv_message)).setText(message);
			builder.setView(popupView);
			
			builder.setIcon(R.drawable.ic_rules_big);
			builder.setTitle("Notification Alert");
			
			builder.setCancelable(false).setPositiveButton(getString(R.string.alert_common_okay),  new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The store deletes by the message's time string, while the list removes by
					// position; the status bar notifications are cleared once the last entry goes.
					notificationStore.deleteMessage(messages.get(position).getTime());
					messages.remove(position);
					
					if (messages.size() == 0)
					{
						notificationManager.cancelAll();
					}
					
					adapter.notifyDataSetChanged();
					
					dialog.dismiss();
				}
			});
			
			AlertDialog alertDialog = builder.create();
			
			alertDialog.show();
		}
	};
	
	// EVENT LISTENERS
	View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@SuppressLint("NewApi")
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				// Finish button closes this list and opens the intro screen.
				case R.id.btn_finish:
				{					
					finish();
					
					Intent intent = new Intent(PPNotificationConfirmListActivity.this, PPIntroActivity.class);
					startActivity(intent);
					
					break;					
				}
			
				case R.id.btn_clear:
				{
					// Store, list and status bar are all emptied so they stay in step, and
					// notifyDataSetChanged redraws the empty list.
					notificationStore.deleteAllMessages();
					messages.removeAll(messages);
					messages.clear();
					adapter.notifyDataSetChanged();					
					
					notificationManager.cancelAll();
					
					break;
				}
				
				case R.id.btn_back:
				{
					finish();
					break;
				}
			}
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		setContentView(R.layout.notification_list);
		
		context = this;
		String previousView = getIntent().getStringExtra("previous");
				
		headerView = findViewById(R.id.notificationHeader);
		
		finishButton = (Button) headerView.findViewById(R.id.btn_finish);
		clearButton = (Button) headerView.findViewById(R.id.btn_clear);
		backButton = (Button) headerView.findViewById(R.id.btn_back);
		
		clearButton.setOnClickListener(buttonClickListener);
		finishButton.setOnClickListener(buttonClickListener);
		backButton.setOnClickListener(buttonClickListener);
		
		// With any previous extra the back button shows; when the extra is settings, the finish
		// button is also hidden, so the intro screen cannot be opened from here.
		if (previousView != null)
		{			
			if (previousView.equals("settings"))
			{
				finishButton.setVisibility(View.GONE);
			}
			
			backButton.setVisibility(View.VISIBLE);
		}
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		messages = new ArrayList<PPNotificationMessage>();
		notificationStore = NetworkUtils.getNotificationStore(context);
		database = notificationStore.getDatabase();
		
		String query = "SELECT * FROM notification";
		// rawQuery with no selection arguments reads every row, and the cursor is closed after the
		// loop.
		Cursor cursor = database.rawQuery(query, null);
		while (cursor.moveToNext()) 
		{
			// Get info from storage: column 1 message, 2 date, 3 time.
			PPNotificationMessage message = new PPNotificationMessage();
			message.setMessage(cursor.getString(1));
			message.setDate(cursor.getString(2));
			message.setTime(cursor.getString(3));
			
			Logger.debug("NotificationDB", "Message = " + cursor.getString(1));
			Logger.debug("NotificationDB", "Date = " + cursor.getString(2));
			Logger.debug("NotificationDB", "Time = " + cursor.getString(3));
			
			messages.add(message);
		}
		cursor.close();

		// An empty store also clears any status bar notifications left over.
		if (messages.size() == 0)
		{
			notificationManager.cancelAll();
		}
		
		// Sorting by PPNotificationMessage's own ordering and then reversing gives the descending
		// order shown in the list.
		Collections.sort(messages);
		Collections.reverse(messages);
		
		adapter = new NotificationAdapter(this, R.layout.notification_list_row, messages);		
		listView = (ListView) findViewById(R.id.list_notification);		
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Because the activity finishes on pause, a return visit runs onCreate again and rereads
		// the database.
		finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();
				
		// Sets a fresh adapter over the same messages list each time the screen comes to the
		// front.
		adapter = new NotificationAdapter(this, R.layout.notification_list_row, messages);
		listView.setAdapter(adapter);
	}
	
	@Override
	public int compare(String lhs, String rhs)
	{
		return compareReverse(lhs, rhs);
	}
	
	public int compareReverse(String lhs, String rhs)
	{
		return rhs.compareTo(lhs);
	}
}
