/*
 * Hosts the app's main screen: a navigation drawer with five entries, each of which swaps one
 * fragment into the frame container. onCreate builds the drawer, its footer and the custom action
 * bar, then opens the starting position. onResume registers this activity with the user, device
 * and session managers, and their results come back through onSuccess and onFailure. The current
 * position, title and several UI references are kept in static fields that outlive one instance.
 * Back presses and NavigationHandler messages both end in navigateTo, and sign-out either clears
 * the local session at once or first logs out on the server.
 */
package com.ixrovik.presencepro;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixrovik.presencepro.devices.DevicesFragment;
import com.ixrovik.presencepro.devices.FriendsFragment;
import com.ixrovik.presencepro.devices.RemoteControlFragment;
import com.ixrovik.presencepro.devices.RuleGroupListFragment;
import com.ixrovik.presencepro.devices.SettingsFragment;
import com.ixrovik.presencepro.adapter.DrawerAdapter;
import com.ixrovik.presencepro.drawer.DrawerItem;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.WeakHandler;
import com.ixrovik.presencepro.gcm.PPRegistrationIntentService;
import com.ixrovik.presencepro.views.PPNewUserContactInformationActivity;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsFirstTimeActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.NetworkUtils;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.UserManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;

import java.util.ArrayList;

/**
 * Implements ResponseListener so the ResponseHandler built below, which receives this activity,
 * can deliver manager results to onSuccess and onFailure.
 */
public class PresenceActivity extends Activity implements ResponseListener {

	public static final String TAG = "PresenceActivity";
	/**
	 * The handler reaches the activity through WeakHandler's reference, and onBackPressed posts
	 * message 0 to it.
	 */
	public final NavigationHandler handler = new NavigationHandler(this);
	private Button signOutButton = null;
	private TextView userEmailView = null;
	private TextView proIconView = null;
	/**
	 * Index of the radio item picked in the sign-out dialog: 0 is this device, 1 is all devices;
	 * showSignOutDialog resets it to 0 on every show.
	 */
	private int signOutChoice = 0;
	private ResponseHandler messageHandler = new ResponseHandler(this);
	private UserManager userManager = UserManager.getInstance();
	private DeviceManager deviceManager = DeviceManager.getInstance();
	private UserSessionManager userSessionManager = UserSessionManager.getInstance();
	private Bundle intentExtras = null;
	/**
	 * These public statics are set in onCreate and, except the result fields, cleared in
	 * onDestroy, so they can be null between instances.
	 */
	public static Context activityContext;
	public static FragmentManager fragmentManager;
	public static Intent lastResultData;
	public static int lastRequestCode, lastResultCode;
	public static Fragment currentFragment;
	public static int currentPosition;
	private boolean resumed;
	private static ActionBar actionBar;
	private CharSequence title;
	private CharSequence initialTitle;
	private static TextView titleView;
	private static ImageView titleLogo;
	/**
	 * Static so the last drawer title survives recreation of the activity; onCreate restores it
	 * unless it equals "Presence".
	 */
	private static String savedTitle;
	private String[] navItemTitles;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	private ArrayList<DrawerItem> menuItems;
	private DrawerAdapter drawerAdapter;
	/**
	 * Static time of the last back press on the dashboard, used for the two-second exit window.
	 */
	private static long lastBackPressTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		activityContext = this;
		fragmentManager = getFragmentManager();

		// initialTitle keeps the activity title so updateTitleVisibility can tell when to show the
		// logo instead of text.
		title = initialTitle = getTitle();

		navItemTitles = getResources().getStringArray(R.array.nav_drawer_items);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.list_slidermenu);

		// Inflate the footer layout
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.layout_drawer_footer, null, false);
		// The footer is added before setAdapter below, the order older ListView versions require
		// for header and footer views.
		drawerList.addFooterView(view);

		signOutButton = (Button) view.findViewById(R.id.btn_sign_out);
		userEmailView = (TextView) view.findViewById(R.id.tv_user_email);

		proIconView = (TextView) view.findViewById(R.id.iv_pro_icon);
		proIconView.setTypeface(PPApp.iconTypeface);
		proIconView.setText("\uea2f");
		signOutButton.setOnClickListener(signOutListener);

		// Icon font glyphs for the drawer entries
		menuItems = new ArrayList<DrawerItem>();
		// The order here must match nav_drawer_items and the switch cases 0 to 4 in navigateTo;
		// the array needs at least five entries or this throws ArrayIndexOutOfBoundsException.
		menuItems.add(new DrawerItem(navItemTitles[0], "\uea4d"));
		menuItems.add(new DrawerItem(navItemTitles[1], "\uea6a"));
		menuItems.add(new DrawerItem(navItemTitles[2], "\uea55"));
		menuItems.add(new DrawerItem(navItemTitles[3], "\uea2c"));
		menuItems.add(new DrawerItem(navItemTitles[4], "\uea58"));
		// Setting the nav drawer list item click listener
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		// Setting the nav drawer list adapter
		drawerAdapter = new DrawerAdapter(getApplicationContext(), menuItems);
		drawerList.setAdapter(drawerAdapter);

		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.ic_drawer);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark_blue)));
			actionBar.setHomeButtonEnabled(true);
			// The default title is hidden and the custom action_bar layout shown, so ab_title and
			// title_logo are looked up only after setCustomView.
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(R.layout.action_bar);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		titleView = (TextView) findViewById(R.id.ab_title);

		titleLogo = (ImageView) findViewById(R.id.title_logo);

		// After recreation with a non-default saved title, show that text and hide the logo.
		if (savedTitle != null && !savedTitle.equals("Presence")) {
			titleLogo = (ImageView) findViewById(R.id.title_logo);
			titleLogo.setVisibility(View.GONE);
			titleView.setText(savedTitle);
			titleView.setVisibility(View.VISIBLE);
		}
		// When the drawer closes, the current title is pushed to both title views and stored in
		// savedTitle.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
			@Override
			public void onDrawerClosed(View view) {
				actionBar.setTitle(title);
				titleView.setText(title);
				invalidateOptionsMenu();
				savedTitle = title.toString();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};

		// Setting DrawerToggle on DrawerLayout
		drawerLayout.addDrawerListener(drawerToggle);

		// A "position" extra wins; otherwise the dashboard is opened only on a first create,
		// because on recreation the FragmentManager restores the shown fragment.
		intentExtras = this.getIntent().getExtras();
		if (intentExtras != null && intentExtras.containsKey("position")) {
			currentPosition = intentExtras.getInt("position");
			navigateTo(currentPosition);
		} else if (savedInstanceState == null) {
			// On first create, display the dashboard fragment
			currentPosition = 0;
			navigateTo(0);
		}

		// The registration service is started only when Play Services report SUCCESS.
		if (checkPlayServices()) {
			startService(new Intent(this, PPRegistrationIntentService.class));
		}

	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If user info is not loaded yet, the session handler waits for the user info response
		// (121), which fills the footer and unregisters; otherwise the footer is filled now.
		if (!userSessionManager.isUserInfoLoaded()) {
			userSessionManager.registerHandler(messageHandler, TAG);
		} else {
			updateUserInfo();
		}
		userManager.registerHandler(messageHandler, TAG);
		deviceManager.registerHandler(messageHandler, TAG);

		// Keeps asking to register the device on each resume until a 500 success sets the
		// default-parameter flag.
		if (!PPApp.session.isDefaultParameterSet()) {
			deviceManager.registerEspDevice(TAG, PPApp.session.getEspDeviceId(), PPApp.session.getEspDeviceType());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters by TAG every handler that onResume registered.
		userSessionManager.unregisterHandler(TAG);
		userManager.unregisterHandler(TAG);
		deviceManager.unregisterHandler(TAG);
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the statics only if this instance still owns them, so a newer instance that
		// already replaced them keeps its references.
		if (activityContext == this) {
			activityContext = null;
			fragmentManager = null;
			actionBar = null;
			titleView = null;
			titleLogo = null;
		}
	}

	/**
	 * The logo shows only while the title equals the activity's initial title; any other drawer
	 * title shows as text.
	 */
	private void updateTitleVisibility() {
		if (title.equals(initialTitle)) {
			titleLogo.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
		} else {
			titleLogo.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		// REQ_NAME comes from the friends first-time screen: on RESULT_OK the Friends entry (3) is
		// opened, otherwise the drawer is re-checked at currentPosition and closed. Other results
		// are only stored in the static fields.
		if (requestCode == REQ_NAME) {
			if (resultCode == RESULT_OK) {
				navigateTo(3);
			} else {
				drawerList.setItemChecked(currentPosition, true);
				drawerList.setSelection(currentPosition);
				drawerLayout.closeDrawer(drawerList);
			}
		} else {
			lastRequestCode = requestCode;
			lastResultCode = resultCode;
			lastResultData = returnIntent;
		}
	}

	/**
	 * True only when both first and last name are non-null and non-empty.
	 */
	private boolean isUserNameSet() {
		if (userSessionManager.getUserInfo().sUserFirstName != null && userSessionManager.getUserInfo().sUserLastName != null && !userSessionManager.getUserInfo().sUserFirstName.isEmpty()
				&& !userSessionManager.getUserInfo().sUserLastName.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.action_settings).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home icon tap first and consumes it.
		if (drawerToggle.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
		case R.id.action_settings:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Maps a drawer position to a new fragment and shows it. Position 0 also starts the new-user
	 * contact screen when the session marks the user as new, with the dashboard created beneath
	 * it. For example, position 2 shows RuleGroupListFragment with title navItemTitles[2]. A
	 * position outside 0 to 4 leaves the fragment null and only logs, though currentPosition is
	 * still updated.
	 */
	private void navigateTo(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			if (PPApp.session.isNewUser(PPApp.session.getUserId())) {
				Intent intent = new Intent(activityContext, PPNewUserContactInformationActivity.class);
				startActivity(intent);
			}
			fragment = new RemoteControlFragment();
			break;
		case 1:
			fragment = new DevicesFragment();
			break;
		case 2:
			fragment = new RuleGroupListFragment();
			break;
		case 3:
			fragment = new FriendsFragment();
			break;
		case 4:
			fragment = new SettingsFragment();
			break;
		default:
			break;
		}

		currentPosition = position;

		if (fragment != null) {
			currentFragment = fragment;
			// The session flag picks commitAllowingStateLoss, which does not throw when the
			// transaction runs after the state has been saved.
			if (PPApp.session.isAllowStateLoss()) {
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();
			} else {
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
			}
			drawerList.setItemChecked(currentPosition, true);
			drawerList.setSelection(currentPosition);
			// The title must be set before updateTitleVisibility, which compares the new title
			// with initialTitle.
			setTitle(navItemTitles[currentPosition]);
			updateTitleVisibility();

			drawerLayout.closeDrawer(drawerList);
		} else {
			Log.e(TAG, "Error in creating fragment");
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		// Refreshes the static actionBar, which onDestroy may have set to null.
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(this.title);
		}
		if (titleView != null) {
			titleView.setText(this.title);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the restored open or closed state.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			currentPosition = position;
			navigateTo(currentPosition);
			// The Friends fragment is shown first; on a first visit without a full name the name
			// screen opens over it, and onActivityResult handles its result.
			if (position == 3 && PPApp.session.isFriendsFirstTime() && !isUserNameSet()) {
				Intent intent = new Intent(PresenceActivity.activityContext, PPFriendsFirstTimeActivity.class);
				PresenceActivity.this.startActivityForResult(intent, REQ_NAME);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// On the dashboard two presses within 2000 ms exit: a press at t shows a toast, a press at
		// t+1500 calls super, while a press at t+2500 shows the toast again. Anywhere else message
		// 0 returns to the dashboard.
		if (currentPosition == 0) {
			if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
				Toast.makeText(this, R.string.backkey_to_quit, Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				super.onBackPressed();
			}
		} else {
			Message msg = handler.obtainMessage();
			msg.what = 0;
			msg.sendToTarget();
		}
	}

	/**
	 * Turns message codes 0 to 4 into navigateTo on the referenced activity and logs any other
	 * code.
	 */
	private static class NavigationHandler extends WeakHandler<PresenceActivity> {
		public NavigationHandler(PresenceActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PresenceActivity theActivity = getReference();
			switch (msg.what) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				theActivity.navigateTo(msg.what);
				break;
			default:
				Logger.error(TAG, "Unknown message in NAVIGATION handler.");
				break;
			}
		}
	}

	View.OnClickListener signOutListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			if (view.getId() == R.id.btn_sign_out) {
				showSignOutDialog();
			}
		}
	};

	/**
	 * Builds a single-choice dialog whose first item is preselected; the OK button acts on
	 * signOutChoice as it was last set by the list.
	 */
	private void showSignOutDialog() {
		String[] chooseItems = { getString(R.string.this_device), getString(R.string.all_device) };
		signOutChoice = 0;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PresenceActivity.this);
		dialogBuilder.setTitle(R.string.sign_out);
		dialogBuilder.setSingleChoiceItems(chooseItems, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				signOutChoice = whichButton;
				Logger.debug(TAG, "whichButton = " + signOutChoice);
			}
		}).setPositiveButton(R.string.alert_common_okay, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Logger.debug(TAG, "ok whichButton = " + signOutChoice);
				// Both choices unregister the push token before confirmSignOut branches on the
				// choice.
				if (signOutChoice == 0 || signOutChoice == 1) {
					userManager.unregisterPushToken(TAG);
					confirmSignOut();
				}
			}
		}).setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		dialogBuilder.show();
	}

	/**
	 * The footer shows sUserInfoName, or the email if the name is null; the pro icon is visible
	 * only with the pro video service.
	 */
	private void updateUserInfo() {
		if (userSessionManager.getUserInfo() != null) {
			if (userSessionManager.getUserInfo().sUserInfoName != null) {
				userEmailView.setText(userSessionManager.getUserInfo().sUserInfoName);
			} else if (userSessionManager.getUserInfo().sUserEmail != null) {
				userEmailView.setText(userSessionManager.getUserInfo().sUserEmail);
			}
			if (userSessionManager.hasProVideoService()) {
				proIconView.setVisibility(View.VISIBLE);
			} else {
				proIconView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSuccess(int requestCode, int arg1, int arg2, Object object, String debugInfo) {
		switch (requestCode) {
		case 121: // user info
			updateUserInfo();
			userSessionManager.unregisterHandler(PresenceActivity.TAG);
			break;
		case 179: // delete GCM registration
			Logger.debug(TAG, "REQ_DELETE_GCM RES_SUCCESS");
			break;
		case 112: // logout
			userSessionManager.unregisterHandler(TAG);
			LoadingIndicator.dismissLoading();
			Logger.debug(TAG, "REQ_LOGOUT RES_SUCCESS");
			signOut();
			break;
		case 500: // set device default parameter
			PPApp.session.setDefaultParameterSet(true);
			Logger.debug(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER SUCCESS ");
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the login, auto sign-in, registration, API key and default-parameter state and the
	 * cached user info, marks the session signed out, restarts services and clears the network
	 * session before returning to the sign-in screen.
	 */
	private void signOut() {
		PPApp.session.setLoggedIn(false);
		PPApp.session.setAutoSignIn(false);
		PPApp.session.setRegistered(false);
		PPApp.session.setApiKey(null);
		PPApp.session.setDefaultParameterSet(false);
		userSessionManager.clearUserInfoLists();
		PPApp.session.setSignedOut(true);
		PPApp.startServices();
		NetworkUtils.clearSession();
		startActivity(new Intent(this, PPRegisterOrSigninActivity.class));
		finish();
	}

	private void confirmSignOut() {
		if (signOutChoice == 0) {
			signOut();
		}
		if (signOutChoice == 1) {
			// For all devices the current fragment is removed and the session handler registered
			// so the logout response (112) reaches onSuccess or onFailure.
			fragmentManager.beginTransaction().remove(currentFragment).commit();
			userSessionManager.registerHandler(messageHandler, TAG);
			userSessionManager.logout(TAG);
		}
	}

	@Override
	public void onFailure(int requestCode, int arg1, int arg2, Object object, String debugInfo) {
		// Wraps the failure in a Message so LoadingIndicator can show it; it is recycled at the
		// end to return it to the pool.
		Message msg = messageHandler.obtainMessage(requestCode, arg1, arg2, object);

		switch (requestCode) {
		case 112: // logout
			userSessionManager.unregisterHandler(TAG);
			LoadingIndicator.dismissLoading();
			// On a logout failure with a null reply an alert is shown; a wrong API key sends the
			// user to sign in; any other reply re-opens the current position, bringing back the
			// fragment confirmSignOut removed.
			if (msg.obj == null) {
				LoadingIndicator.showAlert(this, 4);
			} else if (msg.obj.equals(getResources().getString(R.string.wrong_api_key))) {
				startActivity(new Intent(this, PPRegisterOrSigninActivity.class));
				finish();
			} else {
				navigateTo(currentPosition);
			}
			LoadingIndicator.showResponseError(this, msg);
			Logger.error("PresenceActivity", "REQ_REGISTER ERROR");
			break;
		case 179: // delete GCM registration
			// Any failure deleting the registration other than a wrong API key still clears the
			// login flags and opens the sign-in screen.
			if (msg.obj != null && msg.obj.equals(getResources().getString(R.string.wrong_api_key))) {
				startActivity(new Intent(this, PPRegisterOrSigninActivity.class));
				finish();
			} else {
				if (msg.arg2 == -5) {
					Logger.error(TAG, "REQ_DELETE_GCM ERROR");
				}
				PPApp.session.setLoggedIn(false);
				PPApp.session.setAutoSignIn(false);
				PPApp.session.setRegistered(false);
				PPApp.session.setApiKey(null);
				startActivity(new Intent(this, PPRegisterOrSigninActivity.class));
				finish();
			}
			break;
		case 121: // user info
			// A user info failure still refreshes the footer with what the session holds and stops
			// listening.
			updateUserInfo();
			userSessionManager.unregisterHandler(PresenceActivity.TAG);
			break;
		case 500: // set device default parameter
			Logger.error(TAG, "REQ_SET_DEVICE_DEFAULT_PARAMETER FAIL");
		default:
			break;
		}
		msg.recycle();
	}
	


	/**
	 * Request code for the friends first-time screen, checked in onActivityResult.
	 */
	private static final int REQ_NAME = 3;

	/**
	 * Returns true only on SUCCESS; otherwise it logs whether the error is user-resolvable and
	 * shows no dialog.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				Logger.debug(TAG, "Google Play Services APK not found");
			} else {
				Logger.debug(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

}
