package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;

/**
 * 
 * @ClassName: PPRegisterOrSigninActivity
 * @Description: This class takes us to other activities where we can do sign in
 * and new user registration. It also sets the URL of the sign-in/registration
 * server and plays a background video. Tapping the screen five times shows the
 * URL setting icon; a pinch toggles the developer mode.
 *
 */
public class PPRegisterOrSigninActivity extends Activity { 
	private static final String TAG = "PPRegisterOrSigninActivity";

	// Touch modes.
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private RelativeLayout signInLayout;
	private Button newUserButton;
	private RelativeLayout urlSettingLayout;
	private ImageView developerLogoView;
	private ImageView presenceLogoView;
	private boolean zoomTriggered = false;
	int originX = 0;
	int originY = 0;
	int lastTouchEvent = 0;
	int touchMode = NONE;
	
	private VideoView launchVideoView = null;

	int downX = 0;
	int moveX = 0;
	int downY = 0;
	int moveY = 0;

	private int videoPosition = 0;

	float startSpread = 1.0f;
	float currentSpread = 1.0f;

	private int videoWidth = 0;
	private int videoHeight = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private float videoAspectRatio = 0.0f;
	private int orientation = 1;

	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		// Hide the application title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Hide the status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.rl_register_signin);

		signInLayout = (RelativeLayout) this.findViewById(R.id.rl_sign_in);
		newUserButton = (Button) this.findViewById(R.id.btn_new_user);
		urlSettingLayout = (RelativeLayout) this.findViewById(R.id.rl_url_setting);
		TextView iconView = (TextView) this.findViewById(R.id.iv_url_setting);
		iconView.setTypeface(PPApp.iconTypeface);
		iconView.setText("\uea58");

		// Initialize the video view.
		launchVideoView = (VideoView) findViewById(R.id.vv_launch_video);	
		// Initialize the development logo image view.
		developerLogoView = (ImageView) findViewById(R.id.iv_presence_developer_logo);
		// Initialize the final Presence logo image view.
		presenceLogoView = (ImageView) findViewById(R.id.iv_presence_logo);
		
		signInLayout.setOnClickListener(clickListener);
		newUserButton.setOnClickListener(clickListener);
		urlSettingLayout.setOnClickListener(clickListener);	
		
		// Configuration.ORIENTATION_PORTRAIT is 1, the value resizeVideo tests for.
		orientation = getResources().getConfiguration().orientation;
		
		readScreenSize();
		
		// Start the video playback.
		setupVideo();
	}

	private void readScreenSize() {
		// Find out the screen dimensions, including hidden areas behind the 
		// navigation buttons for Android 4.2/API 17 versions.
		Point mDisplaySize = new Point();
		// getRealSize includes the area behind the navigation bar; older APIs only offer getSize,
		// which leaves it out.
		if(Build.VERSION.SDK_INT >= 17) {
			getWindowManager().getDefaultDisplay().getRealSize(mDisplaySize);
		} else {
			getWindowManager().getDefaultDisplay().getSize(mDisplaySize);
		}
		screenWidth = mDisplaySize.x;
		screenHeight = mDisplaySize.y;
	}
	
	/**
	 * The event handler for buttons and the click area.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {

			// Present the sign in screen.
			case R.id.rl_sign_in:
				Intent signInScreen = new Intent(PPRegisterOrSigninActivity.this, PPSignInActivity.class);
				// Request codes 2, 3 and 4 must match the cases in onActivityResult.
				startActivityForResult(signInScreen, 2);
				break;

				// Present the registration screen.
			case R.id.btn_new_user:
				Intent registerScreen = new Intent(
						PPRegisterOrSigninActivity.this, PPRegisterActivity.class);
				startActivityForResult(registerScreen, 3);
				break;

			case R.id.rl_url_setting:
				Intent urlSettingScreen = new Intent(PPRegisterOrSigninActivity.this, PPDynamicUrlSettingActivity.class);
				startActivityForResult(urlSettingScreen, 4);
				break;

			default:
				break;
			}  
		}
	};


	/**
	 * setupVideo - loads the background video and starts it looping once prepared.
	 */
	private void setupVideo() {

		// Load the movie for displaying a background video.
		try {
			launchVideoView.setMediaController(null);
			launchVideoView.setVideoURI(Uri.parse("android.resource://" 
					+ getPackageName() + "/" + R.raw.loading1));
		} catch(Exception e) {
			Logger.error(TAG, e.getMessage());
			e.printStackTrace();
		}
		
		launchVideoView.requestFocus();

		launchVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();
				videoAspectRatio = ((float)videoWidth) / ((float)videoHeight);
				resizeVideo();
				
				// Repeat the video infinitely.
				mp.setLooping(true);
				// Scale the video to fit the target view.
				if (Build.VERSION.SDK_INT >= 16) {
					mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
				}

				// videoPosition is 0 on first launch. After a saved state it resumes playback
				// where it stopped.
				launchVideoView.seekTo(videoPosition);
				launchVideoView.start();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Store the video position before the application is paused.
		// Pause the video playback also.
		videoPosition = launchVideoView.getCurrentPosition();
		savedInstanceState.putInt("Position", videoPosition);
		launchVideoView.pause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// After application resume, position the video where it was left.
		videoPosition = savedInstanceState.getInt("Position");
		launchVideoView.seekTo(videoPosition);
	}

	@Override  
	protected void onResume() {  
		super.onResume(); 
		
		// Taps start counting from zero each time the screen is resumed.
		lastTouchEvent = 0;
		
		// Resume the video playback.
		if(launchVideoView != null && !launchVideoView.isPlaying())
			launchVideoView.resume();
		
		// The controls follow the current server URL. The setting icon is hidden only for the app
		// URL; any other URL, or none, leaves it visible.
		if (PPApp.getServerUrl() != null && PPApp.getServerUrl().equals("https://developer.server.example")) {
			newUserButton.setVisibility(View.GONE);
			developerLogoView.setVisibility(View.VISIBLE);
			presenceLogoView.setVisibility(View.GONE);
			urlSettingLayout.setVisibility(View.VISIBLE);
		} else if (PPApp.getServerUrl() != null && PPApp.getServerUrl().equals("https://app.server.example")) {
			urlSettingLayout.setVisibility(View.INVISIBLE);
		} else {
			urlSettingLayout.setVisibility(View.VISIBLE);
		}
	}  

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
		// for any finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = (int)event.getX();
			downY = (int)event.getY();
			
			// Five taps show the URL setting icon.
			lastTouchEvent++;
			
			// The check is for exactly 5, so the icon is shown and logged once per count. Every
			// ACTION_DOWN counts, drags included, and onResume resets the count.
			if(lastTouchEvent == 5) {
				urlSettingLayout.setVisibility(View.VISIBLE);
				Logger.debug(TAG, "Setting icon VISIBLE");
			}
			
			Logger.debug(TAG, "ACTION_DOWN");
			touchMode = DRAG;
			break;

		case MotionEvent.ACTION_UP:
			Logger.debug(TAG, "ACTION_UP=" + startSpread);
		// ACTION_UP falls through to here, so lifting the last finger and lifting one of several
		// fingers both run the same mode and server URL logic.
		case MotionEvent.ACTION_POINTER_UP:
			Logger.debug(TAG, "ACTION_POINTER_UP");

			// zoomTriggered is reset at the end of this case, so one gesture toggles the developer
			// mode at most once, however many thresholds it crossed.
			if (zoomTriggered) {
				// A pinch toggles the developer mode.
				if(!PPApp.session.isDeveloperMode()) {						 
					PPApp.session.setDeveloperMode(true);
				} else {					
					PPApp.session.setDeveloperMode(false);
				} 
			}

			if (PPApp.session.isDeveloperMode()) {
				newUserButton.setVisibility(View.GONE);
				developerLogoView.setVisibility(View.VISIBLE);
				presenceLogoView.setVisibility(View.GONE);
				PPApp.setServerUrl("https://developer.server.example", PPRegisterOrSigninActivity.this);
				// The developer URL is also stored, so the choice carries over to later launches.
				PPApp.session.setStoredServerUrl(PPApp.getServerUrl());

				// Show an informative alert dialog to the user once
				// when the developer mode is activated.
				if(!PPApp.session.isDeveloperModeMessageShown()) {
					showAlert(getString(R.string.developer_mode_message), getString(R.string.developer_mode_title));
					// Remember that the message was shown.
					PPApp.session.setDeveloperModeMessageShown(true);
				}
			} else {
				newUserButton.setVisibility(View.VISIBLE);
				developerLogoView.setVisibility(View.GONE);
				presenceLogoView.setVisibility(View.VISIBLE);

				// Outside developer mode, a stored URL is restored unless it is the developer URL.
				// A missing or developer URL falls back to the app URL, so leaving developer mode
				// never keeps the developer server.
				if (PPApp.session.getStoredServerUrl() != null && !PPApp.session.getStoredServerUrl().equals("https://developer.server.example")) {
					PPApp.setServerUrl(PPApp.session.getStoredServerUrl(), PPRegisterOrSigninActivity.this);
					Logger.debug(TAG, "Current server URL == " + PPApp.getServerUrl());
				} else {
					PPApp.setServerUrl("https://app.server.example", PPRegisterOrSigninActivity.this);
					Logger.debug(TAG, "Current server URL = " + PPApp.getServerUrl());
				}
				PPApp.session.setStoredServerUrl(PPApp.getServerUrl());
			}
			Logger.debug(TAG, "Current server URL === " + PPApp.getServerUrl());

			touchMode = NONE;
			zoomTriggered = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == DRAG) {
				// Drag screen
				moveX = (int)event.getX();
				moveY = (int)event.getY();

				// A move of more than 20 px on either axis only moves the anchor point; a drag has
				// no other effect.
				if(Math.abs(moveX - downX) > 20  || Math.abs(moveY - downY) > 20) { // If new drag is big enough
					downX = moveX;
					downY = moveY;
					Logger.debug(TAG, "ACTION_MOVE DRAG");	
				}
			} else if (touchMode == ZOOM) {
				// Zoom screen
				currentSpread = pointerDistance(event);	
				// Only a pinch that brings the fingers closer counts; spreading them never
				// triggers. With startSpread 400 and currentSpread 240 the drop is 160, which is
				// more than 150, so zoomTriggered is set and 240 becomes the new baseline.
				if(startSpread - currentSpread > 150f) { // If change is big enough
					startSpread = currentSpread;
					zoomTriggered = true;								
					Logger.debug(TAG, "ACTION_MOVE ZOOM");
				}  
			} 
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			touchMode = ZOOM;
			currentSpread = pointerDistance(event);
			startSpread = pointerDistance(event);
			break;
		}

		// All touch events are consumed, so later MOVE and UP events for the gesture keep arriving
		// here.
		return true;
	}

	/**
	 * pointerDistance: measure the distance between two fingers during pinch
	 * @param event MotionEvent corresponding to current touch action
	 * @return Length of pinch as float
	 */
	private float pointerDistance(MotionEvent event)
	{
		// Pointer index 1 must exist. touchMode is ZOOM only between ACTION_POINTER_DOWN and the
		// next pointer or final up, so a second finger is present whenever this is called.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

	/**
	 * 
	 * @Title: showAlert
	 * @Description: This method shows an alert dialog to the user when the
	 * developer mode is activated.
	 * @param message: A string containing the alert message
	 * @param title: A string containing the alert title
	 */
	private void showAlert(String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		alert.setTitle(title);
		alert.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * View resizeVideo to resize the video background as a square.
	 */
	public void resizeVideo() {
		 // If portrait orientation is used...
		if(orientation == 1) { 
			DisplayMetrics dm = new DisplayMetrics();
			dm = getResources().getDisplayMetrics();
			float densityMultiplier = dm.density;

			// Calculate the side length for the video resizing: the screen
			// width in dp minus 40 dp, converted back to pixels.
			int sideLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					(int)(screenWidth / densityMultiplier - 40), dm);

			ViewGroup.LayoutParams params = launchVideoView.getLayoutParams();
			// Keep aspect ratio when scaling.
			params.height = sideLength;
			params.width = params.height;

			launchVideoView.setLayoutParams(params);
			launchVideoView.requestLayout();

		} else { // If landscape orientation is used...
			// Calculate the side length for the video resizing.
			int sideLength = Math.min(screenWidth, screenHeight);

			ViewGroup.LayoutParams params = launchVideoView.getLayoutParams();
			// Keep aspect ratio when scaling.
			params.height = sideLength;
			params.width = params.height;

			launchVideoView.setLayoutParams(params);
			launchVideoView.requestLayout();
		}	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Width and height change with orientation, so the size is read again before the square is
		// recomputed.
		orientation = newConfig.orientation;		
		readScreenSize();
		resizeVideo();
	}

	/**
	 * 
	 * @Title: onActivityResult
	 * @Description: This method handles the results of the sign in,
	 * registration and URL setting screens.
	 * @param requestCode - The request code the screen was started with.
	 * @param resultCode - The result code; 0 finishes this activity after
	 * sign in or registration.
	 * @param data - The returned intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Sign in 
		case 2:
			Logger.debug(TAG, "SIGN IN RESULT RECEIVED.");
			// 0 is Activity.RESULT_CANCELED, which a child screen also returns when it closes
			// without setting a result. In that case this screen finishes too.
			if(resultCode == 0) {
				finish();
			}
			break;

			// Registration
		case 3:
			Logger.debug(TAG, "REGISTRATION RESULT RECEIVED.");
			if(resultCode == 0) {
				finish();
			}
			break;

			// Dynamic URL setting
		case 4:
			Logger.debug(TAG, "URL SETTING RESULT RECEIVED.");
			break;

		default:
			Logger.error(TAG, "INVALID SIGN-IN/REGISTER RESULT RECEIVED.");	
			break;
		}
	}
}
