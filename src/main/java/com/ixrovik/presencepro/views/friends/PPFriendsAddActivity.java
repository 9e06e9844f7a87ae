/*
 * Offers three ways to add a friend (from contacts, by search, or by camera scan), each of which
 * opens its own screen and closes this one. A back button also closes it. Each row's icon is a
 * glyph drawn in the app's icon typeface. While resumed, the screen listens to UserSessionManager.
 * A 121 reply, success or failure, shows the loading indicator and moves on to the presence
 * screen.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.devices.PPCameraScanActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.ContactManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;

/**
 * The Class PPFriendsAddActivity.
 */
public class PPFriendsAddActivity extends Activity implements ResponseListener {
	/**
	 * The tag used for registering and unregistering with UserSessionManager, so the two calls
	 * must use the same value.
	 */
	private static final String logTag = PPFriendsAddActivity.class.getSimpleName();
	/**
	 * Also used as a plain Handler to post the delayed opening of the contacts screen.
	 */
	private final ResponseHandler requestCallback = new ResponseHandler(this);
	private UserSessionManager userSessionManager = UserSessionManager.getInstance();

	private Context context;
	private RelativeLayout contactsRow = null;
	private RelativeLayout searchRow = null;
	private RelativeLayout scanRow = null;
	private TextView loadingContactsView = null;
	private Button backButton = null;
	private TextView contactsIcon = null;
	private TextView searchIcon = null;
	private TextView scanIcon = null;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_add);
		context = this;

		initViews();
	}

	/**
	 * Inits the views.
	 */
	public void initViews() {
		contactsRow = (RelativeLayout) findViewById(R.id.rl_contacts);
		contactsRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
		searchRow = (RelativeLayout) findViewById(R.id.rl_search);
		searchRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
		scanRow = (RelativeLayout) findViewById(R.id.rl_scan);
		scanRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
		backButton = (Button) findViewById(R.id.btn_back);
		loadingContactsView = (TextView) findViewById(R.id.tv_loading_contacts);

		contactsIcon = (TextView) findViewById(R.id.iv_contacts);
		contactsIcon.setTypeface(PPApp.iconTypeface);
		// Only the icon font set on the line before gives this character its shape, which is why
		// each glyph follows a setTypeface call.
		contactsIcon.setText("\uea1b");

		searchIcon = (TextView) findViewById(R.id.iv_search);
		searchIcon.setTypeface(PPApp.iconTypeface);
		searchIcon.setText("\uea56");

		scanIcon = (TextView) findViewById(R.id.iv_scan);
		scanIcon.setTypeface(PPApp.iconTypeface);
		scanIcon.setText("\uea4e");

		backButton.setOnClickListener(clickListener);
		contactsRow.setOnClickListener(clickListener);
		searchRow.setOnClickListener(clickListener);
		scanRow.setOnClickListener(clickListener);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        finish();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		userSessionManager.registerHandler(requestCallback, logTag);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		userSessionManager.unregisterHandler(logTag);
	}

	/**
	 * Go to presence.
	 */
	private void goToPresence() {
		// Unregistering first stops further replies from reaching this screen while it navigates
		// away.
		userSessionManager.unregisterHandler(logTag);
		// If the main screen is already open, finishing this one returns to it. Otherwise
		// PresenceActivity is started with "position" set to 3, and this screen is left open
		// beneath it.
		if (PPApp.session.isMainActivityOpen()) {
			finish();
		}
		else {
			Intent intent = new Intent(this, PresenceActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("position", 3);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Communication handler.
	 */
	@Override
	public void onSuccess(final int requestCode, int arg1, int arg2, Object obj, String messageId) {
		switch (requestCode) {
			case 121:
				// The indicator is shown here and is not dismissed in this class before
				// navigating.
				LoadingIndicator.show(this, false);
				Logger.debug(logTag, "REQ_USER_INFO SUCCESS");
				goToPresence();
				break;
			default:
				Logger.error(logTag, "Unknown message in FIRST TIME FRIENDS server communications handler.");
				break;
		}
	}

	/**
	 * Failure handler.
	 */
	@Override
	public void onFailure(int requestCode, int arg1, int arg2, Object obj, String messageId) {
		switch (requestCode) {
			case 121:
				LoadingIndicator.show(this, false);
				// A failure still navigates to presence after showing the error text, so both
				// outcomes end on the same screen.
				LoadingIndicator.showErrorText(this, "REQ_USER_INFO ERROR");
				Logger.error(logTag, "REQ_USER_INFO ERROR");
				goToPresence();
				break;
			default:
				Logger.error(logTag, "Unknown message in FIRST TIME FRIENDS server communications handler.");
				break;
		}
	}

	/** Runnable for opening contacts. */
	private Runnable openContactsRunnable = new Runnable() {
		@Override
		public void run() {
			// The reload flag is set before the contacts screen starts, and this screen is
			// finished right after starting it.
			ContactManager.getInstance().setReloadContacts(true);
			Intent intent = new Intent(context, PPFriendsAddContactsActivity.class);
			startActivity(intent);
            finish();
		}
	};

	/** On click listener. */
	View.OnClickListener clickListener = new View.OnClickListener() {
		/*
		 * (non-Javadoc)
		 *
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
					finish();
					break;
				case R.id.rl_contacts:
					// The loading text is made visible first, and the contacts screen opens 500 ms
					// later through the runnable.
					loadingContactsView.setVisibility(View.VISIBLE);
					requestCallback.postDelayed(openContactsRunnable, 500);
					break;

				case R.id.rl_scan:
					Intent i = new Intent(context, PPCameraScanActivity.class);
					// The "Friends" extra set to true tells the scan screen it was opened from the
					// friends flow.
					i.putExtra("Friends", true);
					startActivity(i);
					finish();
					break;

				case R.id.rl_search:
					Intent intent = new Intent(context, PPFriendsAddSearchActivity.class);
					startActivity(intent);
                    finish();
					break;

				default:
					break;
			}
		}
	};
}
