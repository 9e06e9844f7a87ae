package com.ixrovik.presencepro.devices;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapters.FriendsListAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsAddActivity;
import com.ixrovik.presencepro.views.friends.PPFriendsBlockedActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * The Class FriendsFragment.
 */
public class FriendsFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener,
		ResponseListener {

	/** The Constant TAG. */
	private static final String TAG = "b";

	/** The root view. */
	private View rootView = null;

	/** The qr code view. */
	private ImageView qrCodeView = null;

	/** The refresh layout. */
	private SwipeRefreshLayout refreshLayout = null;

	/** The friends list. */
	private ListView friendsList = null;

	/** The add friends button. */
	private Button addFriendsButton = null;

	/** The friends adapter. */
	private FriendsListAdapter friendsAdapter = null;

	/** The blocked friends layout. */
	private RelativeLayout blockedFriendsLayout = null;

	/** The handler. */
	private final ResponseHandler handler = new ResponseHandler(this);

	/** The friends manager. */
	private final FriendManager friendManager = FriendManager.getInstance();

	/** The user manager. */
	private final UserSessionManager userSessionManager = UserSessionManager.getInstance();

	/** The layout inflater. */
	private LayoutInflater layoutInflater = null;

	/** The app context. */
	private Context appContext = null;


	/** Pending scan result. */
	public static String pendingScan = null;

	// Timer for silent UI updates.
	/** The silent refresher. */
	private Runnable silentRefresher = null;

	// QR code components.
	/** The qr content. */
	private String qrContent = "";

	/** The qr bitmap. */
	private Bitmap qrBitmap = null;


	/**
	 * The inflater is kept because initViews, run later from onStart, inflates the list header and
	 * footer with it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		layoutInflater = inflater;

		return inflater.inflate(R.layout.friends_fragment, container, false);
	}




	// Public Methods.

	@Override
	public void onStart(){
		super.onStart();

		setHasOptionsMenu(false);

		// getView() is set only once onCreateView has returned. initViews reads every view through
		// rootView, so it must be assigned before initViews runs.
		rootView = this.getView();
		// appContext holds this fragment's current activity. The
		// click listeners, toasts and dialogs below all use it.
		appContext = this.getActivity();

		// Register our handler with the friends manager for UI updates.
		friendManager.registerHandler(handler, TAG);

		// Initialize all views.
		initViews();
	}




	@Override
	public void onStop(){
		// The manager is unregistered under the same TAG used in onStart. Clearing the handler
		// also cancels the delayed QR render and the pending silent refresh, so neither runs while
		// stopped.
		super.onStop();

		// Remove us from the handler.
		friendManager.unregisterHandler(TAG);

		// Remove all pending callbacks.
		handler.removeCallbacksAndMessages(null);
	}





	/**
	 * Initialize all of the components in the view.
	 */
	public void initViews(){

		refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.sr_friends_layout);
		friendsList = (ListView)rootView.findViewById(R.id.lv_friends);

		// Add the header view.
		final View headerView = layoutInflater.inflate(R.layout.friends_fragment_header, null);
		final View footerView = layoutInflater.inflate(R.layout.friends_show_code, null);
		// initViews runs on every onStart against the same ListView. The header and footer are
		// added only when none exist, so a restart does not stack extra copies. The freshly
		// inflated ones are then discarded.
		if (friendsList.getHeaderViewsCount() == 0)
			friendsList.addHeaderView(headerView);
		if (friendsList.getFooterViewsCount() == 0)
			friendsList.addFooterView(footerView);

		// Render out the QR code.
		qrCodeView = (ImageView)rootView.findViewById(R.id.iv_qr_code);

		//  Find other components.
		addFriendsButton = (Button)rootView.findViewById(R.id.btn_add_friends);
		blockedFriendsLayout = (RelativeLayout)rootView.findViewById(R.id.rl_blocked_friends);
		blockedFriendsLayout.setBackgroundResource(R.drawable.list_bg_top_bottom);

		// Setup the button listeners. Just launch another Intent.
		blockedFriendsLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				final Intent i = new Intent(appContext, PPFriendsBlockedActivity.class);
				appContext.startActivity(i);
			}
		});
		addFriendsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				final Intent i = new Intent(appContext, PPFriendsAddActivity.class);
				appContext.startActivity(i);
			}
		});

		// Populate our list view.
		friendsAdapter = new FriendsListAdapter(appContext, R.layout.friends_list_row, friendManager.getFriendsWithSeparators());
		// A new adapter is built on each start from the manager's current friend list.
		friendsList.setAdapter(friendsAdapter);
		refreshLayout.setOnRefreshListener(this);

		// Schedule the first render out.
		qrContent = Uri.parse("presence://").buildUpon()
				.appendQueryParameter("connect", userSessionManager.getUserInfo().sUserEmail).toString();

		handler.postDelayed(new Runnable(){

			@Override
			public void run(){
				generateQrCode();
			}
		}, 1500);

		// The first load goes through onRefresh so that a pending scan is handled on start. The
		// silent poll then begins 10 s later.
		onRefresh();

		// Schedule silent UI updates.
		scheduleRefresh(10000);
	}




	/**
	 * Generate qr code.
	 */
	public void generateQrCode(){

		// Only WriterException is caught. On failure the image is left unchanged and qrBitmap
		// stays null, so the next call tries again.
		try{

			final String qrToken = qrContent;

			// Bitmap is cached out.
			if (qrBitmap == null){

				// The bitmap is built only on the first call and reused after that, even if
				// qrContent has changed. MARGIN 0 removes the quiet zone. The matrix comes back at
				// least 480x480, so its real size is read back from it.
				final QRCodeWriter codeWriter = new QRCodeWriter();
				final EnumMap<EncodeHintType, Integer> hintsMap = new EnumMap<EncodeHintType, Integer>(EncodeHintType.class);
				hintsMap.put(EncodeHintType.MARGIN, 0);
				final BitMatrix byteMatrix = codeWriter.encode(
						qrToken, BarcodeFormat.QR_CODE, 480, 480, hintsMap);
				final int width = byteMatrix.getWidth();
				final int height = byteMatrix.getHeight();
				final int[] pixels = new int[width * height];

				// Pixels are stored row-major as y*width + x. With width 480, module (3, 2) lands
				// at index 963. Set modules become opaque black and the rest opaque white.
				for (int y = 0; y < height; y++){
					int offset = y * width;
					for (int x = 0; x < width; x++){
						pixels[offset + x] = byteMatrix.get(x, y) ?
								0xff000000 : 0xffffffff;
					}
				}

				// ARGB_8888 matches the packed ARGB ints above, and the row stride equals width.
				qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			}

			qrCodeView.setImageBitmap(qrBitmap);
		}catch (WriterException e){
			e.printStackTrace();
		}
	}




	/*
	 * Request the friends list from the server.
	 */
	@Override
	public void onRefresh(){

		// Verify if we have a pending deeplink request.
		if (pendingScan != null){

			// pendingScan is set from outside this class. Everything after the first "t=" is taken
			// as the token and URL-decoded, so "...t=ab%2Bc" becomes "ab+c". The token overwrites
			// pendingScan, and openFriendInfo clears it after the next success result.
			if (pendingScan.contains("t=")){
				// Extract the token.
				pendingScan = pendingScan.substring(pendingScan.indexOf("t=") + 2);
				pendingScan = Uri.decode(pendingScan);
				final List<String> urls = new ArrayList<String>(1);
				urls.add(pendingScan);

				// Request the friend information.
				friendManager.addFriends(TAG, urls);
			}else{

				// Send out a toast.
				Toast.makeText(appContext, getString(R.string.bad_qr_scan_friends), Toast.LENGTH_LONG).show();
			}
		}else{

			// Just regular updates coming through.
			friendManager.requestFriends(TAG, "true");
			// The indicator is shown only on an explicit refresh. Every friends success or failure
			// result dismisses it.
			LoadingIndicator.show(appContext, true);
		}

	}




	/**
	 * Schedule refresh.
	 *
	 * @param fromStart the delay in milliseconds
	 */
	public void scheduleRefresh(int fromStart){

		// Create once.
		if (silentRefresher == null){
			// A single Runnable is reused so that removeCallbacks(this) can find its queued
			// copies. Each run reposts itself 10 s later, polling until onStop clears the handler.
			silentRefresher = new Runnable(){

				@Override
				public void run(){

					// If the request throws, the reschedule is skipped and polling stops until
					// scheduleRefresh is called again.
					try{
						// Get only the friend list.
						friendManager.requestFriends(TAG, "true");
						// Remove pending runs, and reschedule for another 10 seconds.
						handler.removeCallbacks(this);
						// This drops any other queued copy, such as one posted by
						// scheduleRefresh(0), so each run leaves exactly one pending.
						scheduleRefresh(10000);
					}catch (Exception e){
						e.printStackTrace();
						Logger.error(TAG, "ERROR ON SILENT REFRESH!");
					}

				}
			};
		}

		// Schedule.
		handler.postDelayed(silentRefresher, fromStart);
	}




	/**
	 * Open friend info.
	 */
	public void openFriendInfo(){

		// This runs after every friends success result and consumes pendingScan only once.
		if (pendingScan != null){

			// See if the friend is there.
			final PPFriendsInfoModel friend = friendManager.findFriendByEmail(pendingScan);
			final String scanText = pendingScan;
			// pendingScan is cleared before acting so later results do not repeat the action.
			// scanText keeps the value for the comparison below.
			pendingScan = null;

			// If no friend matches, the dialog is shown only when the token equals
			// PPApp.session.getFriendToken(). Any other unmatched token is dropped without notice.
			if (friend != null){

				FriendManager.getInstance().selectFriend(friend.getFriendshipID());

				final Intent infoIntent = new Intent(appContext, PPFriendInfoActivity.class);
				infoIntent.putExtra("name", friend.getFullName());
				infoIntent.putExtra("email", friend.getEmail());
				Logger.debug(TAG, "Friend full name = " + friend.getFullName());
				Logger.debug(TAG, "Friend email = " + friend.getEmail());
				appContext.startActivity(infoIntent);
			}else if (friend == null && scanText.equals(PPApp.session.getFriendToken())){

				// Send out an alert that you are already a friend.
				showExistingFriendDialog();
			}
		}

	}




	/**
	 * Show existing friend dialog.
	 */
	private void showExistingFriendDialog(){

		// The dialog is not cancelable, so only the OK button closes it. That button does nothing
		// else.
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setMessage(R.string.existing_friend).setCancelable(false).setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}




	/**
	 * Update the blocked friends visibility.
	 */
	public void updateBlockedVisibility(){

		if (friendManager.hasBlockedFriends())
			blockedFriendsLayout.setVisibility(View.VISIBLE);
		else
			blockedFriendsLayout.setVisibility(View.GONE);
	}




	@Override
	public void onSuccess(int evt, int strResponse, int nResultCode, Object resObj, String message){

		// Any exception while updating the UI is logged and swallowed here.
		try{
			// Events 291–294 and 296 are all handled as a friends-list result. 290 is the
			// add-friends post, per its log message.
			switch (evt){

			// Server query.
			case 291:
			case 292:
			case 293:
			case 294:
			case 296:{

				if (LoadingIndicator.isShowing())
					LoadingIndicator.dismiss();

				if (refreshLayout.isRefreshing())
					refreshLayout.setRefreshing(false);

				// Refresh the UI.
				friendsAdapter.loadFriends(friendManager.getFriendsWithSeparators());
				friendsAdapter.notifyDataSetChanged();

				// This runs after the list is reloaded, so a scanned token is matched against the
				// latest friend list.
				openFriendInfo();
				// Update any state.
				updateBlockedVisibility();
				Logger.debug(TAG, "RES_SUCCESS");
				break;
			}

			// After an add, the silent refresher is run at once to fetch the updated list. Its
			// result then reaches openFriendInfo through the cases above.
			case 290:
				if (refreshLayout.isRefreshing())
					refreshLayout.setRefreshing(false);
				// Request the friends list.
				scheduleRefresh(0);
				Logger.debug(TAG, "REQ_POST_ADD_FRIENDS RES_SUCCESS");
				break;

			default:
				Logger.error(TAG, "Unknown message in FIRST TIME FRIENDS server communications handler.");
			}

		}catch(Exception e){
			e.printStackTrace();
			Logger.error(TAG, "ERROR ON RESULT SUCCESS HANDLING!");
		}


	}




	@Override
	public void onFailure(int evt, int strResponse, int nResultCode, Object resObj, String message){

		try{
			// The indicator and the pull-to-refresh spinner are stopped for every failure,
			// including unknown events.
			if (LoadingIndicator.isShowing())
				LoadingIndicator.dismiss();

			if (refreshLayout.isRefreshing())
				refreshLayout.setRefreshing(false);

			switch(evt){

			case 291:
			case 292:
			case 293:
			case 294:
			case 296:
				Logger.error(TAG, "FRIENDS UPDATE FAILURE");
				break;

			case 290:
				Logger.error(TAG, "REQ_POST_ADD_FRIENDS FAILURE");
				break;

			default:
				Logger.error(TAG, "Unknown message in FIRST TIME FRIENDS server communications handler.");
			}

		}catch(Exception e){
			e.printStackTrace();
			Logger.error(TAG, "ERROR ON RESULT FAILURE HANDLING!");
		}
	}
}
