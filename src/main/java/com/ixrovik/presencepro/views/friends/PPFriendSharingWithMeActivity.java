/*
 * Shows the friend that FriendManager currently holds, the devices that friend shares (in a list
 * with a header and a footer), and either a horizontal carousel or a "nothing shared" text, chosen
 * from DeviceFileManager's file count. While resumed, the screen registers one ResponseHandler
 * with three manager singletons under its log tag and asks for files. Replies come back through
 * onSuccess and onFailure, keyed by numeric request codes. The Done buttons send each device's
 * mute flag as an update when the public hasChanges flag is true. The block and delete buttons
 * confirm through a dialog whose answer is routed by pendingAction. Successful block and delete
 * replies close the screen at once, and a successful update closes it after 1500 ms.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.adapters.FriendSharingAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.widget.carousel.CarouselHelper;
import com.ixrovik.presencepro.widget.carousel.PPLinearLayoutManager;
import com.ixrovik.presencepro.widget.dialog.DialogHelper;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceFileManager;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.manager.UserPropertyManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;

/**
 * The Class PPFriendSharingWithMeActivity.
 */
public class PPFriendSharingWithMeActivity extends Activity implements ResponseListener {
	/**
	 * The same string tags every request and keys the handler registrations, so registering in
	 * onResume and unregistering in onPause must use this exact value to pair up.
	 */
	private static final String logTag = PPFriendSharingWithMeActivity.class.getSimpleName();
	public DialogHelper dialogHelper;

	private final static int sdkLevel = Build.VERSION.SDK_INT;

	private FriendSharingAdapter sharedDevicesAdapter;

	private Context context;
	private ListView sharedDevicesList;
	private TextView friendNameView;
	private TextView friendEmailView;
	private TextView nothingSharedView;
	private Button doneButton;
	private Button doneButton2;
	private Button blockFriendButton;
	private Button deleteFriendButton;
	private int apiLevel;

	private RelativeLayout carouselContainer = null;

	public int pageSize = 50;
	public int offset = 0;
	private int scrollOffset = 0;
	private boolean hasMuteSetting = false;
	private String statusMessage = null;
	private ImageView snapshotView = null;
	private ProgressBar progressBar = null;
	private GestureDetector gestureDetector = null;

	private RecyclerView carouselList = null;
	private RecyclerView secondaryList = null;
	private TextView centerIndicatorView = null;
	private PPLinearLayoutManager carouselLayoutManager = null;
	private LinearLayoutManager listLayoutManager = null;
	private int imageHeight = 0;
	private Handler uiHandler = new Handler();
	private CarouselHelper carouselHelper = null;
	private FrameLayout frameContainer = null;
	private ImageView iconView = null;
	/**
	 * Passed to onFileRemoved when a 216 reply succeeds. Because it is static, its value is shared
	 * by every instance of this activity.
	 */
	private static int pendingFileId;
	private boolean pendingFlag = false;
	private int lastPosition = 0;
	/**
	 * Set by the block (1) and delete (2) buttons just before their dialog is shown, and read by
	 * dialogClickListener when the positive button is pressed; any other value does nothing.
	 */
	private int pendingAction = 0;

	AlertDialog.Builder dialogBuilder;
	PPFriendsInfoModel friendInfo = null;
	private MessageHandler messageHandler = null;
	/**
	 * Built with this activity as listener and registered with all three managers. onFailure also
	 * uses it to obtain the Message it hands to the error display, and the 292 success posts the
	 * delayed finish on it.
	 */
	private final ResponseHandler responseHandler = new ResponseHandler(this);
	private final FriendManager friendManager = FriendManager.getInstance();
	private final UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();
	private final DeviceFileManager deviceFileManager = DeviceFileManager.getInstance();
	/**
	 * Stays null until saveSharingUpdate builds it; finishOrSave chooses between sending an update
	 * and just closing by checking whether it is null.
	 */
	private JSONObject requestBody = null;
	/**
	 * In this class it is only read, by saveSharingUpdate; when it is false, Done closes the
	 * screen without sending anything.
	 */
	public boolean hasChanges = false;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content;
		// otherwise it throws an AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_sharing_with_me);
		context = this;
		initViews();
	}

	/**
	 * Inits the views.
	 */
	public void initViews() {
		sharedDevicesList = (ListView) findViewById(R.id.lv_share_devices_sharing);

		// Inflate header view
		View headerView = getLayoutInflater().inflate(R.layout.friends_sharing_header, null);

		// Inflate footer view
		View footerView = getLayoutInflater().inflate(R.layout.friends_sharing_footer, null);

		// Add header view
		if (sharedDevicesList.getHeaderViewsCount() == 0) {
			// The count checks keep a repeated initViews call from stacking a second header or
			// footer. Both views are added before setAdapter further down, which older ListView
			// versions require.
			sharedDevicesList.addHeaderView(headerView);
		}

		// Add footer view
		if (sharedDevicesList.getFooterViewsCount() == 0) {
			sharedDevicesList.addFooterView(footerView);
		}

		snapshotView = (ImageView) findViewById(R.id.iv_snapshot);
		// Tapping the snapshot hides it and brings the device list back.
		snapshotView.setOnClickListener(new View.OnClickListener() {
			/*
			 * (non-Javadoc)
			 *
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				snapshotView.setVisibility(View.GONE);
				sharedDevicesList.setVisibility(View.VISIBLE);
			}
		});

		friendNameView = (TextView) findViewById(R.id.tv_friend_name);
		friendEmailView = (TextView) findViewById(R.id.tv_friend_email);
		nothingSharedView = (TextView) findViewById(R.id.tv_nothing_shared);
		doneButton = (Button) findViewById(R.id.btn_done);
		doneButton.setOnClickListener(clickListener);
		doneButton2 = (Button) findViewById(R.id.btn_done2);
		doneButton2.setOnClickListener(clickListener);

		// Set block friend button
		blockFriendButton = (Button) findViewById(R.id.btn_block_friend);
		blockFriendButton.setOnClickListener(clickListener);

		// Set delete friend button
		deleteFriendButton = (Button) findViewById(R.id.btn_delete_friend);
		deleteFriendButton.setOnClickListener(clickListener);
		// May be null. In that case the name and email fields keep their layout text and no
		// adapter is created, so the list is given a null adapter.
		friendInfo = friendManager.getFriendInfo();
		if (friendInfo != null) {
			friendNameView.setText(friendInfo.getFullName());
			friendEmailView.setText(friendInfo.getEmail());
		}

		dialogHelper = new DialogHelper(this);
		messageHandler = new MessageHandler();

		if (friendInfo != null) {
			// The adapter receives the friend's own device list, which is the same list
			// saveSharingUpdate later reads the mute flags from.
			sharedDevicesAdapter = new FriendSharingAdapter(context, R.layout.friends_sharing_row, friendInfo.m_FriendDevices, friendInfo);
		}

		sharedDevicesList.setAdapter(sharedDevicesAdapter);
		carouselContainer = (RelativeLayout) findViewById(R.id.sharing_carouselView);

		apiLevel = Build.VERSION.SDK_INT;
		// Sets up the horizontal carousel list.
		carouselList = (RecyclerView) findViewById(R.id.list);
		carouselLayoutManager = new PPLinearLayoutManager(context);
		carouselLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		// A reversed horizontal layout places the first item at the right end and lays later items
		// out leftward.
		carouselLayoutManager.setReverseLayout(true);

		carouselList.setLayoutManager(carouselLayoutManager);
		// This must come after the layout manager is set, because each CarouselHelper it creates
		// takes both carouselLayoutManager and carouselList.
		setupCarousel();

		centerIndicatorView = (TextView) findViewById(R.id.centerIndicator);
		// gestureListener is an instance field initializer, so it has already run during
		// construction and is not null here.
		gestureDetector = new GestureDetector(this, gestureListener);
		hasMuteSetting = PPApp.session.hasMuteSetting();

	}

	/**
	 * Used to set up the carousel.
	 */
	private void setupCarousel() {
		centerIndicatorView = (TextView) findViewById(R.id.centerIndicator);
		// The dimension is returned in pixels and truncated by the int cast; the carousel padding
		// is derived from it.
		imageHeight = (int) getResources().getDimension(R.dimen.flexible_space_image_height);

		// This runs after each layout pass of the indicator, so a new CarouselHelper is created
		// and attached every time it fires, replacing the previous one.
		centerIndicatorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			/*
			 * (non-Javadoc)
			 *
			 * @see android.view.ViewTreeObserver.OnGlobalLayoutListener#onGlobalLayout()
			 */
			@Override
			public void onGlobalLayout() {
				// The indicator's horizontal centre in its parent's coordinates. For example, with
				// left 300, right 420 and imageHeight 200, centerPos is 360 and padding is 360 −
				// 100 = 260 on each side.
				int centerPos = (centerIndicatorView.getLeft() + centerIndicatorView.getRight()) / 2;
				int padding = centerPos - (imageHeight / 2);

				// The old helper is removed before the new one is added, so only one scroll
				// listener reacts to carousel scrolling.
				if (carouselHelper != null) {
					carouselList.removeOnScrollListener(carouselHelper);
				}
				carouselHelper = new CarouselHelper(context, centerPos, carouselLayoutManager, carouselList);
				carouselList.setPadding(padding, 0, padding, 0);
				carouselList.addOnScrollListener(carouselHelper);
			}
		});
	}

	/**
	 * Used to set the carousel scrollable/not
	 *
	 * @param isScrollable
	 */
	public void setCarouselScrollable(boolean isScrollable) {
		// PPLinearLayoutManager gates scrolling by this flag; a 215 failure calls this with true
		// to turn scrolling back on.
		carouselLayoutManager.setScrollEnabled(isScrollable);
	}

	/** Shows the shared-files view when there are files, the "nothing shared" text when there are none. */
	private void showFilesOrNothingShared() {
		// A total above zero shows the carousel and hides the text; zero or less does the reverse.
		if (deviceFileManager.getFileTotalSize() > 0) {
			nothingSharedView.setVisibility(View.GONE);
			carouselContainer.setVisibility(View.VISIBLE);
		}
		else {
			nothingSharedView.setVisibility(View.VISIBLE);
			carouselContainer.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Each registration pairs with the unregistration in onPause under the same tag.
		friendManager.registerHandler(responseHandler, logTag);
		userPropertyManager.registerHandler(responseHandler, logTag);
		deviceFileManager.registerHandler(responseHandler, logTag);

		// Runs on every resume, so coming back to the screen refetches files. A 226 reply, or a
		// 211 failure, then picks between the carousel and the text.
		deviceFileManager.requestOldDeviceFiles(logTag, "files", "creationTime");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The indicator shown by saveSharingUpdate is not dismissed on update success, so this is
		// where it goes away when the delayed finish pauses the activity.
		if (LoadingIndicator.isShowing()) {
			LoadingIndicator.dismiss();
		}

		friendManager.unregisterHandler(logTag);
		userPropertyManager.unregisterHandler(logTag);
		deviceFileManager.unregisterHandler(logTag);
	}

	/**
	 * Handles result from activity.
	 *
	 * @param reqCode    request code
	 * @param resultCode result code
	 * @param data       data
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	}

	/**
	 * Communication handler.
	 */
	@Override
	public void onSuccess(int requestCode, int arg1, int arg2, Object obj, String messageId) {
		// Codes are matched against literal numbers; the log strings next to each case are the
		// only labels given for them.
		switch (requestCode) {
			case 200:
				LoadingIndicator.dismiss();
				Logger.debug(logTag, "REQ_GET_SYSTEM_PROPERTY RES_SUCCESS", statusMessage);
				break;
			case 216:
				LoadingIndicator.dismiss();
				// pendingFileId is static, so the id passed here is whatever value it last held
				// for any instance.
				onFileRemoved(pendingFileId);

				Logger.debug(logTag, "REQ_DELETE_DEVICE_FILE RES_SUCCESS");
				break;
			case 215:
				Logger.debug(logTag, "REQ_PUT_UPDATE_FILE_ATTRIBUTES SUCCESS");
				break;
			// Block (296) and delete (293) successes close the screen immediately, with no delay.
			case 293:
				finish();
				break;
			case 296:
				finish();
				break;
			// Success of 211 needs no action; a failure of 211 is handled in onFailure.
			case 211:
				break;
			// The files reply.
			case 226:
				showFilesOrNothingShared();
				break;
			case 292:
				// Delay leaving the current activity.
				Runnable runnable = new Runnable() {
					/*
					 * (non-Javadoc)
					 *
					 * @see java.lang.Runnable#run()
					 */
					@Override
					public void run() {
						// Finish current activity
						finish();
					}
				};

				// Set a delay to close activity
				responseHandler.postDelayed(runnable, 1500);
				// The loading indicator is left up during the 1500 ms wait and is dismissed by
				// onPause once finish runs.
				break;
			default:
				Logger.error(logTag, "Unknown message in FRIENDS SHARING WITH ME server communications handler.");
				break;
		}
	}

	/**
	 * Failure handler.
	 */
	@Override
	public void onFailure(int requestCode, int arg1, int arg2, Object obj, String messageId) {
		// The Message comes from the shared pool, with requestCode as what and the two args copied
		// over. It is recycled after the switch, so nothing here may keep it past this method.
		Message msg = responseHandler.obtainMessage(requestCode, arg1, arg2, obj);
		switch (requestCode) {
			case 211:
				// The shared-files view or the "nothing shared" text is chosen from the count
				// deviceFileManager already holds. A count of zero shows the text.
				showFilesOrNothingShared();

				// A null payload shows a generic error of type 4 rather than a server message.
				if (obj == null) {
					LoadingIndicator.showErrorType(context, 4);
				}
				else if (obj.equals("Wrong API key")) {
					Intent intent = new Intent(context, PPRegisterOrSigninActivity.class);
					startActivity(intent);
				}
				else {
					LoadingIndicator.showErrorMessage(context, msg);
					if (arg2 == -5) {
						Logger.error(logTag, "REQ_GET_DEVICE ERROR");
					}
				}
				break;
			case 216:
				LoadingIndicator.dismiss();
				if (obj == null) {
					LoadingIndicator.showErrorType(context, 4);
				}
				else if (obj.equals("Wrong API key")) {
					Intent intent = new Intent(context, PPRegisterOrSigninActivity.class);
					startActivity(intent);
				}
				else {
					// Error code 6 swaps the message text for the localized "video not exist"
					// string before showing it; any other code shows the server text.
					if (arg2 == 6) {
						// File doesn't exist
						msg.obj = this.getString(R.string.video_not_exist);
						LoadingIndicator.showErrorMessage(context, msg);
					}
					else {
						LoadingIndicator.showErrorMessage(context, msg);
					}
					if (arg2 == -5) {
						Logger.error(logTag, "REQ_DELETE_DEVICE_FILE ERROR");
					}
				}
				break;
			case 200:
				LoadingIndicator.dismiss();
				if (obj == null) {
					LoadingIndicator.showErrorType(context, 4);
				}
				else if (obj.equals("Wrong API key")) {
					Intent intent = new Intent(context, PPRegisterOrSigninActivity.class);
					startActivity(intent);
				}
				else {
					LoadingIndicator.showErrorMessage(context, msg);
					if (arg2 == -5) {
						Logger.error(logTag, "REQ_DELETE_DEVICE_FILE ERROR");
					}
				}
				break;
			case 215:
				LoadingIndicator.dismiss();
				if (obj == null) {
					LoadingIndicator.showErrorType(context, 4);
				}
				else if (obj.equals("Wrong API key")) {
					Intent intent = new Intent(context, PPRegisterOrSigninActivity.class);
					startActivity(intent);
				}
				else {
					// Every non-null failure, other than the API-key text, shows the generic
					// localized video error instead of the server text.
					msg.obj = this.getString(R.string.video_error);
					LoadingIndicator.showErrorMessage(context, msg);
					if (arg2 == -5) {
						Logger.error(logTag, "REQ_PUT_DEVICE_FILE_UPDATE_ATTRIBUTE ERROR");
					}
				}
				// Runs after every 215 failure branch, including the null and API-key cases, so
				// the carousel never stays locked after a failed attribute update.
				setCarouselScrollable(true);
				break;
			// Friend delete and block failures are only logged; an update failure also dismisses
			// the loading indicator and shows an error. The screen stays open.
			case 292:
				LoadingIndicator.dismiss();
				if (obj == null) {
					LoadingIndicator.showErrorType(context, 4);
				}
				else {
					LoadingIndicator.showErrorMessage(context, msg);
				}
				// requestBody is kept, and the next Done tap rebuilds it from the device list
				// before resending.
				Logger.error(logTag, "REQ_PUT_UPDATE_FRIEND ERROR");
				break;
			case 293:
				Logger.error(logTag, "REQ_DELETE_FRIEND ERROR");
				break;
			case 296:
				Logger.error(logTag, "REQ_BLOCK_FRIEND ERROR");
				break;
			default:
				Logger.error(logTag, "Unknown message in FRIENDS SHARING WITH ME server communications handler.");
				break;
		}
		msg.recycle();
	}

	/**
	 * Private inner class for handling thread specific messages.
	 */
	private class MessageHandler extends Handler {
		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
		}
	}

	/**
	 * Called when a device file was removed from the list.
	 *
	 * @param id - The file id.
	 */
	public void onFileRemoved(int id) {
	}

	/**
	 * Gesture listener for carousel.
	 */
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onScroll(android
		 * .view.MotionEvent, android.view.MotionEvent, float, float)
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (e1 == null || e2 == null) {
				return false;
			}

			// Compares the x of the starting down event with the current event. For example, 50
			// and 200 differ by 150, which is over 120, so it returns true. A null event returns
			// false.
			double difference = Math.abs(e1.getX() - e2.getX());
			boolean result = (difference > 120);

			return result;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onFling(android
		 * .view.MotionEvent, android.view.MotionEvent, float, float)
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null || e2 == null) {
				return false;
			}

			// The same horizontal test as onScroll, with a 100-pixel threshold: x values of 40 and
			// 150 differ by 110 and count as a fling.
			double difference = Math.abs(e1.getX() - e2.getX());
			boolean result = (difference > 100);

			return result;
		}
	};

	/** Click listener. */
	View.OnClickListener clickListener = new View.OnClickListener() {
		/*
		 * (non-Javadoc)
		 *
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_block_friend:
					pendingAction = 1;
					// Both confirmation dialogs share dialogClickListener; which action runs
					// depends on the pendingAction set on the line before.
					dialogBuilder = new AlertDialog.Builder(context);
					dialogBuilder.setIcon(R.drawable.ic_friends);
					dialogBuilder.setTitle(getString(R.string.friends_block_friend) + "?");
					dialogBuilder.setMessage(getString(R.string.friends_block_confirmation_message));
					dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
					dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);
					dialogBuilder.create().show();
					Logger.debug(logTag, "block friend dialogue");
					break;
				case R.id.btn_delete_friend:
					pendingAction = 2;
					dialogBuilder = new AlertDialog.Builder(context);
					dialogBuilder.setIcon(R.drawable.ic_friends);
					dialogBuilder.setTitle(getString(R.string.friends_delete_friend) + "?");
					dialogBuilder.setMessage(getString(R.string.friends_delete_confirmation_message));
					dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
					dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);
					dialogBuilder.create().show();
					Logger.debug(logTag, "delete friend dialogue");
					break;
				case R.id.btn_done:
				case R.id.btn_done2:
					// Both Done buttons go through the same save-or-leave path.
					saveSharingUpdate();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Save sharing update.
	 */
	public void saveSharingUpdate() {
		if (hasChanges == true) {
			// The indicator stays up until a 292 failure dismisses it or onPause does so after the
			// screen closes.
			LoadingIndicator.show(this, false);
			requestBody = new JSONObject();
			JSONObject friendObj = new JSONObject();
			try {
				requestBody.put("UserKey", PPApp.session.getUserKey());
				// The body nests as UserKey, friendshipId and friendObj.friend.friendDevices, an
				// array of {id, mute} objects. The array is attached before it is filled, which
				// works because fastjson stores the reference, not a copy.
				requestBody.put("friendshipId", friendInfo.getFriendshipID());
				requestBody.put("friendObj", friendObj);

				JSONObject friendSubObj = new JSONObject();
				JSONArray friendDevices = new JSONArray();

				friendSubObj.put("friendDevices", friendDevices);
				friendObj.put("friend", friendSubObj);

				JSONObject friendDevice;
				for (PPSharedDeviceModel device : friendInfo.m_FriendDevices) {
					friendDevice = new JSONObject();
					friendDevice.put("id", device.getDeviceID());
					friendDevice.put("mute", device.isMute());
					friendDevices.add(friendDevice);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			// requestBody was assigned above, so this call always sends an update rather than just
			// closing.
			finishOrSave();
		}
		else {
			finish();
		}
	}

	/**
	 * Save and leave or just leave.
	 */
	public void finishOrSave() {
		// Null only when no body has been built, in which case any indicator is cleared and the
		// screen closes.
		if (requestBody != null) {
			friendManager.updateFriend(logTag, requestBody);
		}
		else {
			if (LoadingIndicator.isShowing()) {
				LoadingIndicator.dismiss();
			}
			finish();
		}
	}

	/** Listener for the block/delete friend confirmation dialog. */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts; the negative button just lets the dialog close. The
			// replies come back as 296 for block and 293 for delete.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				switch (pendingAction) {
					case 1:
						friendManager.blockFriend(logTag, friendInfo.getFriendshipID(), true);
						break;
					case 2:
						friendManager.deleteFriend(logTag, friendInfo.getFriendshipID());
						break;
					default:
						break;
				}
			}
		}
	};
}
